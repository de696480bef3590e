/*
 * Turns raw PCM chunks into encoded audio through a MediaCodec that startCodec builds from the
 * AudioConfiguration. startCodec must run before either input method, which otherwise find no
 * codec. Each call queues at most one chunk, stamped with System.nanoTime()/1000 in microseconds,
 * and then drains every ready output buffer to the EncodedFrameListener. setMuted and
 * encodeAndDrain share the muting fields and timestamp bookkeeping. stop clears them together with
 * the codec, so a later startCodec begins a fresh timeline.
 */
package screen.recorder.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.capture.stand.configuration.AudioConfiguration;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorCodes;
import screen.recorder.config.Logger;
import screen.recorder.recording.encoder.codec.AudioCodecFactory;

/**
 * Wraps a MediaCodec audio encoder that takes PCM input. enqueuePcm is the plain path.
 * encodeAndDrain also handles muting, rewriting timestamps and end of stream. The methods are
 * synchronized so that stop cannot release the codec in the middle of a call.
 */
@TargetApi(18)
public class AudioEncoder {

    private AudioConfiguration config;
    private MediaCodec codec;
    private EncodedFrameListener listener;

    private boolean muted;
    private boolean stopped;

    /**
     * Reused for every dequeue, so the listener sees the same object each time and must copy
     * anything it keeps after the callback returns.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private boolean skipNextFrame;
    /**
     * Accumulated gap subtracted from every forwarded timestamp. lastInputPts is the raw time of
     * the last forwarded frame, lastOutputPts is its adjusted time, and frameCount counts unmute
     * resyncs.
     */
    private long ptsOffset;
    private long lastInputPts;
    private long lastOutputPts;
    private int frameCount = 0;

    public AudioEncoder(AudioConfiguration config) {
        this.config = config;
    }

    synchronized void enqueuePcm(byte[] data) {
        if (codec == null) {
            YoutubeErrorCodes youtubeErrorCodes = new YoutubeErrorCodes();
            youtubeErrorCodes.handleErrorCode(youtubeErrorCodes.errorCodeOne);
            EventBus.getDefault().post(youtubeErrorCodes);
            return;
        }
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        // Waits up to 12 ms for an input buffer. When none frees up, the chunk is dropped, but
        // ready output is still drained.
        int inputBufferIndex = codec.dequeueInputBuffer(12000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data);
            codec.queueInputBuffer(inputBufferIndex, 0, data.length, System.nanoTime() / 1000, 0);
        }
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            if (listener != null) {
                listener.onEncodedData(outputBuffer, bufferInfo);
            }
            codec.releaseOutputBuffer(outputBufferIndex, false);

            // Only the first dequeue waits; this one does not, so the loop ends at the first
            // negative index. A format change also ends it and is never reported on this path.
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    synchronized void encodeAndDrain(byte[] data, boolean isEos) {
        if (codec == null) {
            return;
        }
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        int inputBufferIndex = codec.dequeueInputBuffer(10000);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data);
            int flags = isEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
            codec.queueInputBuffer(inputBufferIndex, 0, data.length, System.nanoTime() / 1000, flags);
        }
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (listener != null) {
                listener.onOutputFormatChanged(codec.getOutputFormat());
            }
        }
        while (outputBufferIndex >= 0) {
            // Breaking here leaves any further ready outputs in the codec until the next call.
            if (stopped) {
                codec.releaseOutputBuffer(outputBufferIndex, false);
                break;
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
            }
            // Muted frames are released without being forwarded, and they leave lastInputPts at
            // the last frame sent before muting.
            if (muted) {
                bufferInfo.size = 0;
            }
            if (bufferInfo.size != 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // first frame after unmuting: shift the timestamp offset and flush the codec
                if (skipNextFrame) {
                    skipNextFrame = false;
                    // Example, with no earlier offset: muting after a forwarded frame at 5,000,000
                    // µs and getting this frame at 8,000,000 µs adds 2,990,000, so later frames
                    // continue about 10 ms after the pre-mute frame. flush hands every buffer back
                    // to the codec, including this one, so the method returns instead of releasing
                    // it, and this frame is never forwarded.
                    ptsOffset += bufferInfo.presentationTimeUs - lastInputPts - 10_000;
                    frameCount++;
                    codec.flush();
                    return;
                }
                lastInputPts = bufferInfo.presentationTimeUs;
                bufferInfo.presentationTimeUs -= ptsOffset;
                // Example: with lastOutputPts at 5,000,000 and frameCount at 2, a late frame is
                // restamped to 5,020,000.
                if (bufferInfo.presentationTimeUs < lastOutputPts) {
                    // ensure that the frame timestamps are sequential
                    bufferInfo.presentationTimeUs = lastOutputPts + (10_000 * frameCount);
                }
                if (listener != null) {
                    listener.onEncodedData(outputBuffer, bufferInfo);
                }
                lastOutputPts = bufferInfo.presentationTimeUs;
            }
            codec.releaseOutputBuffer(outputBufferIndex, false);

            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    void startCodec() {
        codec = AudioCodecFactory.create(config);
        codec.start();
    }

    public void setListener(EncodedFrameListener listener) {
        this.listener = listener;
    }

    /**
     * Any call with false arms the resync, even if the encoder was not muted.
     */
    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
        if (!muted) {
            skipNextFrame = true;
        }
    }

    public synchronized void stop() {
        Logger.log("CaptureScreenRecorder", "AudioEncoder stop() start...");
        muted = false;
        skipNextFrame = false;
        ptsOffset = 0;
        lastInputPts = 0;
        lastOutputPts = 0;
        frameCount = 0;
        try {
            if (codec != null) {
                // The inner finally releases and clears the codec even when stop throws; the outer
                // catch then only logs. Later input calls hit their null-codec branches.
                try {
                    codec.stop();
                } finally {
                    codec.release();
                    codec = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.log("CaptureScreenRecorder", "AudioEncoder stop() exception = " + ex.toString());
        }
    }

    /**
     * While this is true, the drain loop exits at its first output buffer, releasing it without
     * forwarding it.
     */
    public synchronized void setStopped(boolean val) {
        stopped = val;
    }
}
