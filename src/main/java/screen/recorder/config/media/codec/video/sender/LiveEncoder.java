/*
 * Publishes a live stream over RTMP from its own thread. connect starts session, which parses the
 * URL, opens the socket, performs the handshake, negotiates connect, createStream and publish,
 * sends metadata, then loops in pump writing queued frames. send only appends to the queue, and
 * release closes the socket and stops the thread. Outgoing messages go through writeMessage with
 * AMF0 bodies built by Amf, and replies are read back by ChunkReader. Status changes travel as
 * integer codes through report, which posts them to the main thread.
 */
package screen.recorder.config.media.codec.video.sender;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import screen.recorder.config.Logger;

/**
 * RTMP publisher: connects to rtmp://host[:port]/app/streamKey (handshake, connect, createStream,
 * publish), then sends the FLV video and audio tags it is given. Frames wait in a queue; when the
 * queue backs up (the network can't keep up) the listener hears onCongested, and onUncongested once
 * it has drained. Listener callbacks arrive on the main thread.
 */
public class LiveEncoder {

    public interface EncoderListener {
        void onConnecting();

        void onUploading();

        void onPublishFailed();

        void onDisconnected();

        void onCongested();

        void onUncongested();
    }

    /**
     * RTMP message type ids: 8 audio, 9 video, 18 AMF0 data, 20 AMF0 command.
     */
    public static final int TYPE_AUDIO = 8;
    public static final int TYPE_VIDEO = 9;
    private static final int TYPE_DATA = 18;
    private static final int TYPE_COMMAND = 20;
    /**
     * The chunk size announced to the server and used for every message sent after the
     * set-chunk-size message.
     */
    private static final int CHUNK_SIZE = 4096;
    /**
     * Hysteresis on the queue length. Congestion is reported at 60 waiting frames and cleared only
     * at 10 or fewer, so a queue hovering near one threshold does not flip the state on every
     * frame.
     */
    private static final int CONGESTED_FRAMES = 60;
    private static final int UNCONGESTED_FRAMES = 10;
    /**
     * Hard cap on the queue: past it, send drops new frames instead of growing memory.
     */
    private static final int MAX_QUEUED_FRAMES = 600;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>();
    private EncoderListener listener;
    private String url;
    private int width;
    private int height;
    private int sampleRate;
    private int sampleBits;
    private boolean stereo;
    private volatile boolean publishing;
    private volatile boolean released;
    private boolean congested;
    private Socket socket;
    private Thread thread;

    private static class Frame {
        final int type;
        final int timestamp;
        final byte[] body;

        Frame(int type, int timestamp, byte[] body) {
            this.type = type;
            this.timestamp = timestamp;
            this.body = body;
        }
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAudioFormat(int sampleRate, int sampleBits, boolean stereo) {
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.stereo = stereo;
    }

    public void setEncoderListener(EncoderListener listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isConnected() {
        return publishing;
    }

    /**
     * Starts the connection on its own thread; the outcome comes as onUploading or onPublishFailed.
     */
    public synchronized void connect() {
        // A running or finished session keeps thread set, so further calls do nothing until
        // release clears it.
        if (thread != null) {
            return;
        }
        released = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                session();
            }
        }, "LiveEncoder");
        thread.start();
    }

    /**
     * Queues one FLV tag body (video: frame type/codec byte onwards; audio: sound format byte
     * onwards) with its timestamp in milliseconds. Frames are dropped while not publishing.
     */
    public void send(int type, int timestamp, byte[] body) {
        // publishing turns true only after the server accepts publish and the metadata is sent, so
        // frames from before that point are lost rather than queued.
        if (!publishing) {
            return;
        }
        if (queue.size() >= MAX_QUEUED_FRAMES) {
            return;
        }
        queue.offer(new Frame(type, timestamp, body));
    }

    public synchronized void release() {
        released = true;
        publishing = false;
        // Closing the socket breaks any blocked write, and the interrupt breaks the poll in pump.
        // session's catch then sees released and reports nothing.
        closeSocket();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        queue.clear();
    }

    private void session() {
        report(0);
        try {
            Target target = new Target(url);
            socket = new Socket();
            // The 10-second connect and read timeouts cover only the setup exchange; the read
            // timeout is lifted to 0 once publishing starts.
            socket.connect(new InetSocketAddress(target.host, target.port), 10000);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            handshake(in, out);
            ChunkReader reader = new ChunkReader(in);
            // The Set Chunk Size body is a 4-byte big-endian value: 4096 >> 8 is 16, giving bytes
            // 0,0,16,0, which is 0x00001000, or 4096.
            writeMessage(out, 2, TYPE_SET_CHUNK_SIZE, 0, 0, new byte[]{0, 0, (byte) (CHUNK_SIZE >> 8), 0});
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("app", target.app);
            app.put("type", "nonprivate");
            app.put("flashVer", "FMLE/3.0 (compatible; screen.recorder)");
            app.put("tcUrl", target.tcUrl);
            // connect uses transaction 1, createStream 2 and publish 3, and expectResult matches
            // replies by those numbers.
            command(out, 0, "connect", 1, app);
            expectResult(reader, 1);
            command(out, 0, "createStream", 2, null);
            // The _result for createStream carries the new stream id as its fourth value, an AMF0
            // number and therefore a Double.
            double streamId = (Double) expectResult(reader, 2).get(3);
            command(out, (int) streamId, "publish", 3, null, target.streamKey, "live");
            // Commands other than onStatus are skipped. Any status code other than
            // NetStream.Publish.Start aborts the session.
            while (true) {
                List<Object> status = reader.readCommand();
                if ("onStatus".equals(status.get(0))) {
                    Object code = ((Map<?, ?>) status.get(3)).get("code");
                    if (!"NetStream.Publish.Start".equals(code)) throw new IOException("publish refused: " + code);
                    break;
                }
            }
            sendMetaData(out, (int) streamId);
            socket.setSoTimeout(0);
            publishing = true;
            report(1);
            pump(out, (int) streamId);
        } catch (Exception e) {
            Logger.log("CaptureScreenRecorder", "LiveEncoder: " + e);
            // A failure after publishing began is reported as a disconnect (3), and one before
            // that as a failed publish (2). Nothing is reported when release caused the failure.
            boolean wasPublishing = publishing;
            publishing = false;
            closeSocket();
            if (!released) {
                report(wasPublishing ? 3 : 2);
            }
        }
    }

    private void pump(OutputStream out, int streamId) throws IOException, InterruptedException {
        while (!released) {
            // The 500 ms poll lets the loop check released regularly even when no frames arrive.
            Frame frame = queue.poll(500, TimeUnit.MILLISECONDS);
            if (frame == null) continue;
            // Video goes on chunk stream 6 and everything else on 4.
            writeMessage(out, frame.type == TYPE_VIDEO ? 6 : 4, frame.type, frame.timestamp, streamId, frame.body);
            int waiting = queue.size();
            if (!congested && waiting >= CONGESTED_FRAMES) {
                congested = true;
                report(4);
            } else if (congested && waiting <= UNCONGESTED_FRAMES) {
                congested = false;
                report(5);
            }
        }
    }

    /**
     * Codes: 0 connecting, 1 uploading, 2 publish failed, 3 disconnected, 4 congested, anything
     * else uncongested. After release, only 3 still reaches the listener. The listener is read on
     * the main thread when the post runs, not when report is called.
     */
    private void report(final int what) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EncoderListener l = listener;
                if (l == null || (released && what != 3)) return;
                switch (what) {
                    case 0: l.onConnecting(); break;
                    case 1: l.onUploading(); break;
                    case 2: l.onPublishFailed(); break;
                    case 3: l.onDisconnected(); break;
                    case 4: l.onCongested(); break;
                    default: l.onUncongested(); break;
                }
            }
        });
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * C0 is version 3 and C1 is 1536 random bytes whose first 8 (the time and zero fields) are
     * zeroed. S0 and S1 are then read, S1 is echoed back as C2, and S2 is read and discarded. Any
     * version byte other than 3 ends the session.
     */
    private static void handshake(DataInputStream in, OutputStream out) throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) c1[i] = 0;
        out.write(3);
        out.write(c1);
        out.flush();
        byte[] s = new byte[1 + 1536];
        in.readFully(s);
        if (s[0] != 3) throw new IOException("bad RTMP version " + s[0]);
        out.write(s, 1, 1536);
        out.flush();
        in.readFully(new byte[1536]);
    }

    private void sendMetaData(OutputStream out, int streamId) throws IOException {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("width", (double) width);
        meta.put("height", (double) height);
        // FLV codec ids: 7 is AVC (H.264) and 10 is AAC.
        meta.put("videocodecid", 7d);
        meta.put("audiocodecid", 10d);
        meta.put("audiosamplerate", (double) sampleRate);
        meta.put("audiosamplesize", (double) sampleBits);
        meta.put("stereo", stereo);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Amf.write(body, "@setDataFrame");
        Amf.write(body, "onMetaData");
        Amf.write(body, meta);
        writeMessage(out, 4, TYPE_DATA, 0, streamId, body.toByteArray());
    }

    /**
     * The body is the command name, the transaction id, the command object (AMF0 null when null)
     * and any extra arguments, sent on chunk stream 3.
     */
    private static void command(OutputStream out, int streamId, String name, double txn, Map<String, Object> object, Object... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Amf.write(body, name);
        Amf.write(body, txn);
        Amf.write(body, object);
        for (Object a : args) Amf.write(body, a);
        writeMessage(out, 3, TYPE_COMMAND, 0, streamId, body.toByteArray());
    }

    private static List<Object> expectResult(ChunkReader reader, double txn) throws IOException {
        while (true) {
            List<Object> c = reader.readCommand();
            // Replies to other transactions and server-initiated commands are skipped. An _error,
            // or any other name, for the awaited transaction aborts.
            if (c.size() > 1 && Double.valueOf(txn).equals(c.get(1))) {
                if (!"_result".equals(c.get(0))) throw new IOException("RTMP " + c.get(0) + " " + c);
                return c;
            }
        }
    }

    private static final int TYPE_SET_CHUNK_SIZE = 1;

    /**
     * Writes one message as a type-0 chunk followed by type-3 continuation chunks.
     */
    public static void writeMessage(OutputStream out, int csid, int type, int timestamp, int streamId, byte[] body) throws IOException {
        // The Set Chunk Size message itself must go out in the default 128-byte chunks, because
        // the server switches sizes only after reading it.
        int chunkSize = type == TYPE_SET_CHUNK_SIZE ? 128 : CHUNK_SIZE;
        // Timestamps of 0xFFFFFF or more put that marker value in the header and the full 32-bit
        // value after every chunk header.
        boolean extended = timestamp >= 0xFFFFFF;
        ByteArrayOutputStream b = new ByteArrayOutputStream(body.length + 32);
        // The chunk stream id goes into the 6 low bits of a one-byte basic header, so only ids 2
        // to 63 fit this form.
        b.write(csid);
        int ts = extended ? 0xFFFFFF : timestamp;
        b.write(ts >> 16);
        b.write(ts >> 8);
        b.write(ts);
        b.write(body.length >> 16);
        b.write(body.length >> 8);
        b.write(body.length);
        b.write(type);
        // The message stream id is the one little-endian field in the header.
        b.write(streamId);
        b.write(streamId >> 8);
        b.write(streamId >> 16);
        b.write(streamId >> 24);
        // For example, a 10000-byte body at chunk size 4096 goes out as 4096, 4096 and 1808 bytes,
        // the last two each behind a one-byte type-3 header 0xC0|csid. An empty body still gets
        // its header once, and then the break ends the loop.
        for (int pos = 0; pos < body.length || pos == 0; pos += chunkSize) {
            if (pos > 0) b.write(0xC0 | csid);
            if (extended) {
                b.write(timestamp >> 24);
                b.write(timestamp >> 16);
                b.write(timestamp >> 8);
                b.write(timestamp);
            }
            b.write(body, pos, Math.min(chunkSize, body.length - pos));
            if (body.length == 0) break;
        }
        // The whole message is built in memory and sent with a single write and flush.
        out.write(b.toByteArray());
        out.flush();
    }

    /**
     * rtmp://host[:port]/app/streamKey
     */
    private static class Target {
        final String host;
        final int port;
        final String app;
        final String streamKey;
        final String tcUrl;

        Target(String url) throws IOException {
            if (url == null || !url.startsWith("rtmp://")) throw new IOException("not an rtmp url: " + url);
            String rest = url.substring(7);
            int slash = rest.indexOf('/');
            int last = rest.lastIndexOf('/');
            // A URL with only one slash after the host part has no stream key and is refused.
            if (slash < 0 || last == slash) throw new IOException("no stream key in " + url);
            String hostPort = rest.substring(0, slash);
            int colon = hostPort.indexOf(':');
            host = colon < 0 ? hostPort : hostPort.substring(0, colon);
            port = colon < 0 ? 1935 : Integer.parseInt(hostPort.substring(colon + 1));
            app = rest.substring(slash + 1, last);
            streamKey = rest.substring(last + 1);
            tcUrl = url.substring(0, url.lastIndexOf('/'));
        }
    }

    /**
     * Reads RTMP chunks back into whole messages (all four header formats), and the AMF0 commands
     * among them.
     */
    public static class ChunkReader {
        private final DataInputStream in;
        private int chunkSize = 128;
        /**
         * Holds, per chunk stream, the last header as timestamp, message length, message type and
         * stream id, which type 1, 2 and 3 chunks reuse.
         */
        private final Map<Integer, int[]> headers = new HashMap<>();
        /**
         * Holds the bytes of the message still being assembled on each chunk stream, because
         * chunks of different streams may interleave.
         */
        private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
        public int type;
        public int streamId;
        public int timestamp;

        public ChunkReader(InputStream in) {
            this.in = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
        }

        /** Returns the next whole message body; its type, stream id and timestamp are in the fields. */
        public byte[] readMessage() throws IOException {
            while (true) {
                int b0 = in.readUnsignedByte();
                int fmt = b0 >> 6;
                int csid = b0 & 0x3F;
                // Longer basic headers: csid 0 means one more byte plus 64, and csid 1 means two
                // more bytes, low byte first, plus 64.
                if (csid == 0) csid = 64 + in.readUnsignedByte();
                else if (csid == 1) csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
                int[] h = headers.get(csid);
                if (h == null) h = new int[4];
                // fmt 0 carries a full header, 1 omits the stream id, 2 carries only a timestamp
                // delta, and 3 carries nothing. Types 1 and 2 add their delta to the stored
                // timestamp.
                if (fmt <= 2) {
                    int ts = read24();
                    if (fmt <= 1) {
                        h[1] = read24();
                        h[2] = in.readUnsignedByte();
                        if (fmt == 0) {
                            // The message stream id is little-endian on the wire, hence the byte
                            // reversal of readInt.
                            h[3] = Integer.reverseBytes(in.readInt());
                        }
                    }
                    if (ts == 0xFFFFFF) ts = in.readInt();
                    h[0] = fmt == 0 ? ts : h[0] + ts;
                }
                headers.put(csid, h);
                ByteArrayOutputStream buf = partial.get(csid);
                if (buf == null) {
                    buf = new ByteArrayOutputStream();
                    partial.put(csid, buf);
                }
                // Each chunk carries at most chunkSize bytes of what the message still lacks. For
                // example, a 300-byte message at size 128 arrives as 128, 128 and 44 bytes.
                byte[] data = new byte[Math.min(chunkSize, h[1] - buf.size())];
                in.readFully(data);
                buf.write(data);
                if (buf.size() >= h[1]) {
                    partial.remove(csid);
                    byte[] body = buf.toByteArray();
                    timestamp = h[0];
                    type = h[2];
                    streamId = h[3];
                    // The peer's Set Chunk Size applies to every chunk read after this message.
                    // The top bit is masked off because it must be zero.
                    if (type == TYPE_SET_CHUNK_SIZE) {
                        chunkSize = ((body[0] & 0x7F) << 24) | ((body[1] & 0xFF) << 16) | ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
                    }
                    return body;
                }
            }
        }

        /** Skips to the next AMF0 command and returns its values. */
        public List<Object> readCommand() throws IOException {
            while (true) {
                byte[] body = readMessage();
                // Messages of any type other than 20 are read whole and dropped.
                if (type == TYPE_COMMAND) {
                    return Amf.readAll(body);
                }
            }
        }

        private int read24() throws IOException {
            return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }
    }

    /**
     * AMF0 values: Double, Boolean, String, Map (object or ECMA array), null.
     */
    public static class Amf {
        public static void write(ByteArrayOutputStream out, Object value) {
            if (value == null) {
                out.write(5);
            } else if (value instanceof Number) {
                out.write(0);
                // Numbers are written as AMF0 doubles, 8 bytes big-endian, whatever their Java
                // type.
                long bits = Double.doubleToLongBits(((Number) value).doubleValue());
                for (int i = 7; i >= 0; i--) out.write((int) (bits >> (8 * i)));
            } else if (value instanceof Boolean) {
                out.write(1);
                out.write((Boolean) value ? 1 : 0);
            } else if (value instanceof String) {
                out.write(2);
                writeName(out, (String) value);
            } else {
                out.write(3);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    writeName(out, (String) e.getKey());
                    write(out, e.getValue());
                }
                out.write(0);
                out.write(0);
                out.write(9);
            }
        }

        /**
         * Writes a two-byte big-endian length and then the UTF-8 bytes; strings and object keys
         * both use this form.
         */
        private static void writeName(ByteArrayOutputStream out, String s) {
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.write(b.length >> 8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }

        public static List<Object> readAll(byte[] body) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            List<Object> values = new ArrayList<>();
            while (in.available() > 0) values.add(read(in));
            return values;
        }

        private static Object read(DataInputStream in) throws IOException {
            int marker = in.readUnsignedByte();
            switch (marker) {
                case 0: return in.readDouble();
                case 1: return in.readUnsignedByte() != 0;
                case 2: return in.readUTF();
                case 5: case 6: return null;
                // An ECMA array's 4-byte count is skipped and the case falls through to the object
                // reader, because both end with an empty key and marker 9.
                case 8: in.readInt();
                case 3: {
                    Map<String, Object> map = new LinkedHashMap<>();
                    while (true) {
                        String key = in.readUTF();
                        if (key.isEmpty() && in.readUnsignedByte() == 9) return map;
                        map.put(key, read(in));
                    }
                }
                default: throw new IOException("AMF0 marker " + marker);
            }
        }
    }
}
