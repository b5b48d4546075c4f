/*
 * Stand-in for libVLC, a renderer whose served build ships only Android native libraries. It
 * plays nothing: it opens the media it is given, reports the player events a session listens for
 * and keeps the time, length and selected tracks.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class Track {
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public int type;
        public int id;
    }

    class VideoTrack extends Track {
        public static class Orientation {
            public static final int TopLeft = 0;
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public int width;
        public int height;
        public int sarNum = 1;
        public int sarDen = 1;
        public int orientation;
    }

    class Event {
        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    interface EventListener {
        void onEvent(Event event);
    }
}
