/*
 * Immutable bundle of playback options, filled in through the nested Builder's chained setters and
 * then frozen by build(). Every field is final and exposed only through a getter. create() returns
 * an instance holding only the builder's defaults.
 */
package org.ixritra.engine.player;

public class PlaybackParams {
    private final boolean skipTuneDelay;
    private final int streamIndex;
    private final String videoStreamName;
    private final String audioStreamName;
    private final long startFrom;

    /**
     * Values are copied when build() runs, so later setter calls on the same Builder do not change
     * an instance already built.
     */
    private PlaybackParams(Builder builder) {
        this.skipTuneDelay = builder.skipTuneDelay;
        this.streamIndex = builder.streamIndex;
        this.videoStreamName = builder.videoStreamName;
        this.audioStreamName = builder.audioStreamName;
        this.startFrom = builder.startFrom;
    }

    public boolean isSkipTuneDelay() {
        return skipTuneDelay;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public String getVideoStreamName() {
        return videoStreamName;
    }

    public String getAudioStreamName() {
        return audioStreamName;
    }

    public long getStartFrom() {
        return startFrom;
    }

    public static PlaybackParams create() {
        return new Builder().build();
    }

    public static class Builder {
        /**
         * Defaults apply to any setter not called: false here, -1 for streamIndex and startFrom,
         * and null for both stream names.
         */
        private boolean skipTuneDelay = false;
        private int streamIndex = -1;
        private long startFrom = -1;
        private String videoStreamName = null;
        private String audioStreamName = null;

        public Builder skipTuneDelay(boolean val) {
            skipTuneDelay = val;
            return this;
        }

        public Builder streamIndex(int val) {
            streamIndex = val;
            return this;
        }

        public Builder videoStreamName(String val) {
            videoStreamName = val;
            return this;
        }

        public Builder audioStreamName(String val) {
            audioStreamName = val;
            return this;
        }

        public Builder startFrom(long val) {
            startFrom = val;
            return this;
        }

        /**
         * Can be called more than once, and each call returns a new instance reflecting the
         * builder's current values.
         */
        public PlaybackParams build() {
            return new PlaybackParams(this);
        }
    }
}
