/*
 * Publishes through LiveEncoder to an RTMP ingest server and checks what its listener reports. The
 * first test connects and waits for onUploading. It feeds a StreamPublisher a video format change
 * and five video and five audio frames, and counts the tags the ingest receives. It then floods
 * the encoder while the ingest is not reading, until onCongested. The second test points the
 * encoder at an address nothing listens on and waits for onPublishFailed.
 */
package screen.recorder.modules.live;

import static org.junit.Assert.assertEquals;
import static screen.recorder.modules.live.LiveTools.waitFor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screen.recorder.capture.stand.configuration.AudioConfiguration;
import screen.recorder.config.media.codec.video.sender.LiveEncoder;
import screen.recorder.config.media.streamer.publish.StreamPublisher;
import screen.recorder.standin.RtmpIngestServer;

@RunWith(RobolectricTestRunner.class)
public class LiveEncoderTest {

    @Test
    public void publishesTagsAndReportsSendBufferPressure() throws Exception {
        RtmpIngestServer ingest = new RtmpIngestServer();
        LiveEncoder encoder = new LiveEncoder();
        final List<String> events = new CopyOnWriteArrayList<>();
        // The proxy appends the name of every listener method called, in call order, and returns
        // null. The list is copy-on-write because calls may arrive on other threads while waitFor
        // reads it.
        encoder.setEncoderListener((LiveEncoder.EncoderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{LiveEncoder.EncoderListener.class}, (p, m, a) -> events.add(m.getName()) ? null : null));
        try {
            encoder.setUrl(ingest.getAddress() + "/key-1");
            encoder.connect();
            waitFor("publishing", () -> events.contains("onUploading"));
            StreamPublisher publisher = new StreamPublisher();
            publisher.start(encoder, new AudioConfiguration.AudioConfigurationBuilder().build());
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 720, 1280);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 1}));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, 1, 2}));
            publisher.videoListener.onOutputFormatChanged(format);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < 5; i++) {
                // Sizes 7 and 3 match the byte arrays passed. Timestamps are in microseconds, 33
                // ms apart for video and 23 ms apart for audio. Only frame 0 is flagged as a key
                // frame, and the one BufferInfo is reset before each use.
                info.set(0, 7, i * 33000L, i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                publisher.videoListener.onEncodedData(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x41, 1, 2}), info);
                info.set(0, 3, i * 23000L, 0);
                publisher.audioListener.onEncodedData(ByteBuffer.wrap(new byte[]{0x21, 0x10, 4}), info);
            }
            // each stream starts with its sequence header (AVC configuration, AAC configuration)
            waitFor("6 video and 6 audio tags", () -> ingest.getVideoTags() == 6 && ingest.getAudioTags() == 6);
            assertEquals("key-1", ingest.getStreamKey());
            // Only frame 0 carries the key-frame flag, so the second key frame counted is expected
            // to be the video sequence header tag.
            assertEquals(2, ingest.getKeyFrames());

            ingest.setReading(false);
            // 300 sends of 32 KiB each, 9600 KiB in all, with timestamps 200 to 499. They are
            // meant to back up while the ingest does not read.
            for (int i = 0; i < 300; i++) encoder.send(LiveEncoder.TYPE_VIDEO, 200 + i, new byte[32 * 1024]);
            waitFor("congestion", () -> events.contains("onCongested"));
            // Matching the exact list also checks that no other listener call, such as
            // onPublishFailed, came in between.
            assertEquals("[onConnecting, onUploading, onCongested]", events.toString());
        } finally {
            encoder.release();
            ingest.stop();
        }
    }

    @Test
    public void refusedConnectionFailsThePublish() throws Exception {
        RtmpIngestServer ingest = new RtmpIngestServer();
        // Taking the address of a running server and then stopping it leaves a URL whose
        // connection is refused.
        String address = ingest.getAddress();
        ingest.stop();
        LiveEncoder encoder = new LiveEncoder();
        final List<String> events = new CopyOnWriteArrayList<>();
        encoder.setEncoderListener((LiveEncoder.EncoderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{LiveEncoder.EncoderListener.class}, (p, m, a) -> events.add(m.getName()) ? null : null));
        encoder.setUrl(address + "/key-1");
        encoder.connect();
        waitFor("failure", () -> events.contains("onPublishFailed"));
        encoder.release();
    }
}
