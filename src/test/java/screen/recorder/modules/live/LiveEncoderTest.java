package screen.recorder.modules.live;

import static org.junit.Assert.assertEquals;
import static screen.recorder.modules.live.LiveTools.waitFor;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screen.recorder.config.media.codec.video.sender.LiveEncoder;
import screen.recorder.standin.RtmpIngestServer;

@RunWith(RobolectricTestRunner.class)
public class LiveEncoderTest {

    @Test
    public void publishesTagsAndReportsSendBufferPressure() throws Exception {
        RtmpIngestServer ingest = new RtmpIngestServer();
        LiveEncoder encoder = new LiveEncoder();
        final List<String> events = new CopyOnWriteArrayList<>();
        encoder.setEncoderListener((LiveEncoder.EncoderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{LiveEncoder.EncoderListener.class}, (p, m, a) -> events.add(m.getName()) ? null : null));
        try {
            encoder.setUrl(ingest.getAddress() + "/key-1");
            encoder.connect();
            waitFor("publishing", () -> events.contains("onUploading"));
            for (int i = 0; i < 5; i++) {
                encoder.send(9, i * 33, new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 1, 0x65});
                encoder.send(8, i * 23, new byte[]{(byte) 0xAF, 1, 0x21});
            }
            waitFor("5 video and 5 audio tags", () -> ingest.getVideoTags() == 5 && ingest.getAudioTags() == 5);
            assertEquals("key-1", ingest.getStreamKey());
            assertEquals(5, ingest.getKeyFrames());

            ingest.setReading(false);
            for (int i = 0; i < 400; i++) encoder.send(9, 200 + i, new byte[64 * 1024]);
            waitFor("congestion", () -> events.contains("onCongested"));
            ingest.setReading(true);
            waitFor("recovery", () -> events.contains("onUncongested"));
            assertEquals("[onConnecting, onUploading, onCongested, onUncongested]", events.toString());
        } finally {
            encoder.release();
            ingest.stop();
        }
    }

    @Test
    public void refusedConnectionFailsThePublish() throws Exception {
        RtmpIngestServer ingest = new RtmpIngestServer();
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
