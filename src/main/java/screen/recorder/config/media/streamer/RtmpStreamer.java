package screen.recorder.config.media.streamer;

import android.view.Surface;

import screen.recorder.capture.stand.configuration.AudioConfiguration;
import screen.recorder.capture.stand.configuration.RecordingConfig;
import screen.recorder.capture.stand.video.gles.TextureEncoder;
import screen.recorder.config.media.codec.audio.source.AudioSource;
import screen.recorder.config.media.codec.video.sender.LiveEncoder;
import screen.recorder.config.media.streamer.capture.ScreenCapturer;
import screen.recorder.config.media.streamer.publish.StreamPublisher;

/**
 * A live stream: the screen (through the video encoder) and the microphone (through the AAC
 * encoder) are packed by the publisher and sent by the RTMP sender.
 */
public class RtmpStreamer {

    private final ScreenCapturer capturer;
    private final StreamPublisher publisher;
    private RecordingConfig videoConfig;
    private AudioConfiguration audioConfig;
    private AudioSource audioSource;
    private LiveEncoder encoder;
    private TextureEncoder videoEncoder;
    private boolean started;
    private boolean withoutSound;
    private boolean muted;

    public RtmpStreamer(ScreenCapturer capturer, StreamPublisher publisher) {
        this.capturer = capturer;
        this.publisher = publisher;
    }

    public void setVideoConfig(RecordingConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public void setAudioConfig(AudioConfiguration audioConfig) {
        this.audioConfig = audioConfig;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void setEncoder(LiveEncoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Starts capture and encoding once the sender is publishing.
     */
    public synchronized void start() {
        if (started || encoder == null || videoConfig == null || audioConfig == null) {
            return;
        }
        started = true;
        publisher.start(encoder, audioConfig);
        videoEncoder = new TextureEncoder(videoConfig);
        videoEncoder.setEncoderCallback(publisher.videoListener);
        videoEncoder.setSurfaceListener(new TextureEncoder.SurfaceCallback() {
            @Override
            public void onSurfaceReady(Surface surface) {
                capturer.start(surface, videoConfig.width, videoConfig.height, videoConfig.dpi);
            }
        });
        videoEncoder.startEncoderThread();
        withoutSound = audioSource == null || !audioSource.start(audioConfig, publisher.audioListener);
        if (!withoutSound) {
            audioSource.setMuted(muted);
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        capturer.stop();
        if (videoEncoder != null) {
            videoEncoder.stopEncoderThread();
            videoEncoder = null;
        }
        if (audioSource != null) {
            audioSource.stop();
        }
        publisher.stop();
    }

    public boolean isConnected() {
        return encoder != null && encoder.isConnected();
    }

    /**
     * True while streaming without a microphone (it could not be opened): there is no sound to mute.
     */
    public boolean isReady() {
        return started && withoutSound;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (audioSource != null) {
            audioSource.setMuted(muted);
        }
    }

    /**
     * Changes the video bitrate (kbps) of the running encoder; false when nothing is encoding.
     */
    public synchronized boolean changeBitrate(int kbps) {
        return videoEncoder != null && videoEncoder.setBitrate(kbps);
    }
}
