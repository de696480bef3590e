package screen.recorder.config.live.streamer.settings;

/**
 * Options of one recording: whether the microphone is recorded.
 */
public class StreamConfig {
    private boolean audioEnabled;

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }
}
