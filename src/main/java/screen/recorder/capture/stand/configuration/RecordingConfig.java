/*
 * Holds the video encoder settings as immutable fields. MIME "video/avc", ifi of 1 and
 * SCALE_STRETCH are the same for every instance; everything else comes from
 * VideoConfigurationBuilder. The builder defaults to 720x1280 portrait for both the picked and the
 * encoded size, 30 fps, 400 to 1300 kbps and 320 dpi. setResolution and setSize fill separate
 * pairs, so setting only one leaves the other at 720x1280, and setEncodedSize and setBitrateRange
 * behave exactly like setSize and setBitrate.
 */
package screen.recorder.capture.stand.configuration;

/**
 * Video recording settings. width/height are the encoded size, resolutionWidth/Height the size the
 * user picked; bitrates are in kbps. Built with VideoConfigurationBuilder.
 */
public class RecordingConfig {
    /**
     * The only scale mode; scaleMode below is fixed to it.
     */
    public static final int SCALE_STRETCH = 0;

    public final String mime = "video/avc";
    public final int resolutionWidth;
    public final int resolutionHeight;
    public final int width;
    public final int height;
    public final int fps;
    public final int minBitrate;
    public final int maxBitrate;
    public final int dpi;
    /**
     * 1 portrait, 2 landscape.
     */
    public final int orientation;
    public final int ifi = 1;
    public final int scaleMode = SCALE_STRETCH;

    /**
     * Private, so instances come only from build(), which copies the builder's current values.
     */
    private RecordingConfig(VideoConfigurationBuilder builder) {
        resolutionWidth = builder.resolutionWidth;
        resolutionHeight = builder.resolutionHeight;
        width = builder.width;
        height = builder.height;
        fps = builder.fps;
        minBitrate = builder.minBitrate;
        maxBitrate = builder.maxBitrate;
        dpi = builder.dpi;
        orientation = builder.orientation;
    }

    @Override
    public String toString() {
        return "RecordingConfig{" + width + "x" + height + " (" + resolutionWidth + "x" + resolutionHeight + "), fps=" + fps
                + ", bitrate=" + minBitrate + "-" + maxBitrate + "kbps, dpi=" + dpi + ", orientation=" + orientation + "}";
    }

    public static class VideoConfigurationBuilder {
        private int resolutionWidth = 720;
        private int resolutionHeight = 1280;
        private int width = 720;
        private int height = 1280;
        private int fps = 30;
        private int minBitrate = 400;
        private int maxBitrate = 1300;
        private int dpi = 320;
        private int orientation = 1;

        /**
         * Sets only the user-picked size; the encoded width and height keep whatever setSize
         * stored or their 720x1280 default.
         */
        public VideoConfigurationBuilder setResolution(int width, int height) {
            resolutionWidth = width;
            resolutionHeight = height;
            return this;
        }

        public VideoConfigurationBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Same as setSize: fills the encoded width and height.
         */
        public VideoConfigurationBuilder setEncodedSize(int width, int height) {
            return setSize(width, height);
        }

        public VideoConfigurationBuilder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        /**
         * Both values are stored exactly as given, in kbps.
         */
        public VideoConfigurationBuilder setBitrate(int minBitrate, int maxBitrate) {
            this.minBitrate = minBitrate;
            this.maxBitrate = maxBitrate;
            return this;
        }

        public VideoConfigurationBuilder setBitrateRange(int minBitrate, int maxBitrate) {
            return setBitrate(minBitrate, maxBitrate);
        }

        public VideoConfigurationBuilder setDpi(int dpi) {
            this.dpi = dpi;
            return this;
        }

        /**
         * The int is stored as given; the field documents 1 and 2 as the meaningful values.
         */
        public VideoConfigurationBuilder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public RecordingConfig build() {
            return new RecordingConfig(this);
        }
    }
}
