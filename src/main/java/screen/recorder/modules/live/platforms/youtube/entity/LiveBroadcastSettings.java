/*
 * Plain holder for the fields of a new broadcast, all strings and all null until set, filled
 * through the nested builder's chained setters.
 */
package screen.recorder.modules.live.platforms.youtube.entity;

/**
 * What the create screen asks of a new broadcast. thumbnail holds the cover url.
 */
public class LiveBroadcastSettings {

    public String title;
    public String description;
    public String privacyStatus;
    public String latency;
    public String resolution;
    public String format;
    public String thumbnail;

    @Override
    public String toString() {
        // description is left out of the string.
        return "LiveBroadcastSettings{title=" + title + ", privacyStatus=" + privacyStatus + ", latency=" + latency
                + ", resolution=" + resolution + ", format=" + format + ", thumbnail=" + thumbnail + "}";
    }

    public static class SettingsBuilder {
        /**
         * The builder fills one instance and build returns that same object each time, so setters
         * called after build change settings already handed out.
         */
        private final LiveBroadcastSettings settings = new LiveBroadcastSettings();

        public SettingsBuilder setTitle(String title) {
            settings.title = title;
            return this;
        }

        public SettingsBuilder setDescription(String description) {
            settings.description = description;
            return this;
        }

        public SettingsBuilder setPrivacyStatus(String privacyStatus) {
            settings.privacyStatus = privacyStatus;
            return this;
        }

        public SettingsBuilder setLatency(String latency) {
            settings.latency = latency;
            return this;
        }

        public SettingsBuilder setThumbnail(String thumbnail) {
            settings.thumbnail = thumbnail;
            return this;
        }

        public SettingsBuilder setResolution(String resolution) {
            settings.resolution = resolution;
            return this;
        }

        public SettingsBuilder setFormat(String format) {
            settings.format = format;
            return this;
        }

        public LiveBroadcastSettings build() {
            return settings;
        }
    }
}
