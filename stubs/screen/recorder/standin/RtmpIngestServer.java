// Stand-in for YouTube's RTMP ingest server (a.rtmp.youtube.com/live2): a small working
// replacement on 127.0.0.1 that takes one publisher at a time, answers its connect, createStream
// and publish commands, and counts the FLV video and audio tags it receives. The listener hears
// when media starts and stops arriving for a stream key, so the YouTube API stand-in can report the
// stream active. setReading(false) stops reading, so the publisher's send buffer fills (congestion).
// It uses the app's RTMP chunk and AMF0 reader (LiveEncoder.ChunkReader, LiveEncoder.Amf).
// It stops by itself after ten minutes.
package screen.recorder.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import screen.recorder.config.media.codec.video.sender.LiveEncoder;

public class RtmpIngestServer {

    public interface Listener {
        void onStreamActive(String streamKey, boolean active);
    }

    private final ServerSocket server;
    private final Timer stopTimer = new Timer("rtmp-ingest-stop", true);
    private volatile Listener listener;
    private volatile boolean reading = true;
    private volatile int videoTags;
    private volatile int audioTags;
    private volatile int keyFrames;
    private volatile boolean publisher;
    private volatile String streamKey;

    public RtmpIngestServer() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        // A second publisher is closed at once while one is being served; the real
                        // ingest takes many publishers at the same time.
                        if (publisher) {
                            s.close();
                            continue;
                        }
                        publisher = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "rtmp-ingest").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "rtmp-ingest-accept");
        accept.setDaemon(true);
        accept.start();
        stopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, 10 * 60 * 1000);
    }

    /** The ingestion address (without stream key) publishers are sent to. */
    public String getAddress() {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + "/live2";
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public int getVideoTags() {
        return videoTags;
    }

    public int getAudioTags() {
        return audioTags;
    }

    public int getKeyFrames() {
        return keyFrames;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void stop() {
        stopTimer.cancel();
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        boolean active = false;
        try {
            socket.setReceiveBufferSize(16 * 1024);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            byte[] c1 = new byte[1537];
            in.readFully(c1);
            out.write(3);
            out.write(new byte[1536]);
            out.write(c1, 1, 1536);
            out.flush();
            in.readFully(new byte[1536]);
            LiveEncoder.ChunkReader reader = new LiveEncoder.ChunkReader(in);
            while (true) {
                while (!reading) Thread.sleep(50);
                byte[] body = reader.readMessage();
                if (reader.type == LiveEncoder.TYPE_AUDIO || reader.type == LiveEncoder.TYPE_VIDEO) {
                    if (reader.type == LiveEncoder.TYPE_VIDEO) {
                        videoTags++;
                        if ((body[0] & 0xF0) == 0x10) keyFrames++;
                    } else {
                        audioTags++;
                    }
                    if (!active && streamKey != null) {
                        active = true;
                        Listener l = listener;
                        if (l != null) l.onStreamActive(streamKey, true);
                    }
                } else if (reader.type == 20) {
                    List<Object> c = LiveEncoder.Amf.readAll(body);
                    Object txn = c.get(1);
                    if ("connect".equals(c.get(0))) {
                        // Connect gets only its _result here; RTMP servers such as the real ingest
                        // also send window acknowledgement size and peer bandwidth messages with
                        // it.
                        reply(out, 0, "_result", txn, null, info("NetConnection.Connect.Success"));
                    } else if ("createStream".equals(c.get(0))) {
                        reply(out, 0, "_result", txn, null, 1d);
                    } else if ("publish".equals(c.get(0))) {
                        streamKey = (String) c.get(3);
                        reply(out, reader.streamId, "onStatus", 0d, null, info("NetStream.Publish.Start"));
                    }
                }
            }
        } catch (Exception e) {
            // the publisher went away
        } finally {
            publisher = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            Listener l = listener;
            if (active && l != null) l.onStreamActive(streamKey, false);
        }
    }

    private static Map<String, Object> info(String code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("level", "status");
        m.put("code", code);
        return m;
    }

    private static void reply(OutputStream out, int streamId, Object... values) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object v : values) LiveEncoder.Amf.write(body, v);
        LiveEncoder.writeMessage(out, 3, 20, 0, streamId, body.toByteArray());
    }
}
