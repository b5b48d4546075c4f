/*
 * Holds the files array, where each MediaFile carries an index, a filename, an infohash, a
 * transport type, a type and a mime string.
 */
package org.ixritra.sdk.controller.api.response;

public class MediaFilesResponse {
    public MediaFile[] files;

    public static class MediaFile {
        public int index;
        public String filename;
        public String infohash;
        public String transport_type;
        /**
         * "live" or "vod".
         */
        public String type;
        public String mime;

        /**
         * Only an exact, case-sensitive "live" counts; a null type is not live.
         */
        public boolean isLive() {
            return "live".equals(type);
        }
    }
}
