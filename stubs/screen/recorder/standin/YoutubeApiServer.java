// Stand-in for the YouTube Data API v3 server (www.googleapis.com/youtube/v3): a small working
// replacement on 127.0.0.1 that keeps what it is sent and answers from it. It serves
// liveBroadcasts insert/list/bind/transition, liveStreams insert/list, liveChat/messages
// list/insert and channels list. A broadcast is "created", "ready" once bound, and may go "live"
// only when its stream is "active", then "complete". It starts its own RTMP ingest stand-in, hands
// out that ingest's address for every stream and listens to it: a stream is "active" while media
// arrives there. The app reaches it through its root url setting (pref "ytb_root_url", see
// YoutubeAccountUtils.getRootUrl). Both stop by themselves after ten minutes.
package screen.recorder.standin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.ChannelStatistics;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YoutubeApiServer {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private final HttpServer server;
    private final java.util.Timer stopTimer = new java.util.Timer("youtube-api-stop", true);
    private final Map<String, LiveBroadcast> broadcasts = new LinkedHashMap<>();
    private final Map<String, LiveStream> streams = new LinkedHashMap<>();
    private final Map<String, List<LiveChatMessage>> chats = new HashMap<>();
    private final RtmpIngestServer ingest;
    private String refuseReason;
    private int nextId = 1;

    public YoutubeApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/youtube/v3/", this::handle);
        server.createContext("/vi/", this::thumbnail);
        server.start();
        ingest = new RtmpIngestServer();
        ingest.setListener(this::setStreamActive);
        stopTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, 10 * 60 * 1000);
    }

    /** The root url the app's setting takes. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        stopTimer.cancel();
        server.stop(0);
        ingest.stop();
    }

    /** The RTMP ingest where created streams send their media. */
    public RtmpIngestServer getIngest() {
        return ingest;
    }

    /** Makes liveBroadcasts insert answer 403 with this reason (null: accept again). */
    public synchronized void refuseBroadcasts(String reason) {
        refuseReason = reason;
    }

    /** The ingest receives (or loses) the media of a stream key. */
    public synchronized void setStreamActive(String streamName, boolean active) {
        for (LiveStream s : streams.values()) {
            if (s.getCdn().getIngestionInfo().getStreamName().equals(streamName)) {
                s.getStatus().setStreamStatus(active ? "active" : "inactive");
            }
        }
    }

    public synchronized List<LiveBroadcast> getBroadcasts() {
        return new ArrayList<>(broadcasts.values());
    }

    public synchronized List<LiveStream> getStreams() {
        return new ArrayList<>(streams.values());
    }

    public synchronized List<LiveChatMessage> getChat(String liveChatId) {
        List<LiveChatMessage> chat = chats.get(liveChatId);
        return chat == null ? Collections.<LiveChatMessage>emptyList() : new ArrayList<>(chat);
    }

    /** A viewer writes in the chat. */
    public synchronized void addViewerMessage(String liveChatId, String author, String text) {
        LiveChatMessage m = new LiveChatMessage();
        m.setSnippet(new LiveChatMessageSnippet().setType("textMessageEvent").setLiveChatId(liveChatId)
                .setDisplayMessage(text).setTextMessageDetails(new LiveChatTextMessageDetails().setMessageText(text)));
        addChatMessage(liveChatId, m, author, false);
    }

    private void addChatMessage(String liveChatId, LiveChatMessage m, String author, boolean owner) {
        m.setId("msg" + nextId++);
        m.setAuthorDetails(new LiveChatMessageAuthorDetails().setDisplayName(author).setIsChatOwner(owner)
                .setIsChatModerator(false).setIsChatSponsor(false).setProfileImageUrl(""));
        chats.get(liveChatId).add(m);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        synchronized (this) {
            try {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // Any bearer token passes; the real API checks the OAuth token and answers 401
                // when it is invalid or expired.
                if (auth == null || !auth.startsWith("Bearer ")) {
                    throw new ApiError(401, "authError", "Invalid Credentials");
                }
                answer = answer(ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/youtube/v3/".length()),
                        query(ex.getRequestURI().getRawQuery()), body(ex));
            } catch (ApiError e) {
                code = e.code;
                answer = e.json();
            } catch (RuntimeException | IOException e) {
                code = 400;
                answer = new ApiError(400, "badRequest", String.valueOf(e)).json();
            }
        }
        byte[] body = JSON.toString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The broadcasts' thumbnail: a 1x1 red PNG. */
    private void thumbnail(HttpExchange ex) throws IOException {
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(png);
        }
    }

    private Object answer(String method, String path, Map<String, String> q, InputStream body) throws IOException, ApiError {
        boolean post = "POST".equals(method);
        // The part parameter is neither required nor applied, so every answer carries the whole
        // resource, while the real API needs part and returns only the parts named.
        switch (path) {
            case "channels": {
                // One fixed channel is returned for any filter, titled after forUsername, whereas
                // the real API looks the channel up and can return no items.
                Channel c = new Channel().setId("UC-standin").setSnippet(new ChannelSnippet().setTitle(q.get("forUsername")))
                        .setStatistics(new ChannelStatistics().setViewCount(BigInteger.ZERO));
                return new ChannelListResponse().setItems(Collections.singletonList(c));
            }
            case "liveBroadcasts":
                if (post) {
                    if (refuseReason != null) throw new ApiError(403, refuseReason, "The user is not enabled for live streaming.");
                    LiveBroadcast b = JSON.fromInputStream(body, LiveBroadcast.class);
                    String id = "bc" + nextId++;
                    b.setId(id);
                    b.getSnippet().setLiveChatId("chat-" + id);
                    b.getSnippet().setThumbnails(new ThumbnailDetails().setDefault(new Thumbnail().setUrl(getRootUrl() + "vi/" + id + "/default.png")));
                    if (b.getStatus() == null) b.setStatus(new LiveBroadcastStatus());
                    b.getStatus().setLifeCycleStatus("created");
                    if (b.getContentDetails() == null) b.setContentDetails(new LiveBroadcastContentDetails());
                    broadcasts.put(id, b);
                    chats.put("chat-" + id, new ArrayList<LiveChatMessage>());
                    return b;
                }
                // Lists every broadcast, ignoring the id, mine and broadcastStatus filters and
                // paging, which the real API applies.
                return new LiveBroadcastListResponse().setItems(new ArrayList<>(broadcasts.values()));
            case "liveBroadcasts/bind": {
                LiveBroadcast b = broadcast(q.get("id"));
                // A missing streamId gives 404 here; the real API instead unbinds the broadcast
                // from its stream in that case.
                if (!streams.containsKey(q.get("streamId"))) throw new ApiError(404, "liveStreamNotFound", "Stream not found");
                b.getContentDetails().setBoundStreamId(q.get("streamId"));
                b.getStatus().setLifeCycleStatus("ready");
                return b;
            }
            case "liveBroadcasts/transition": {
                LiveBroadcast b = broadcast(q.get("id"));
                String to = q.get("broadcastStatus");
                if ("live".equals(to)) {
                    LiveStream s = streams.get(b.getContentDetails().getBoundStreamId());
                    if (s == null || !"active".equals(s.getStatus().getStreamStatus())) {
                        throw new ApiError(403, "errorStreamInactive", "Stream is inactive");
                    }
                } else if (!"complete".equals(to)) {
                    throw new ApiError(400, "invalidTransition", "Invalid transition");
                }
                b.getStatus().setLifeCycleStatus(to);
                return b;
            }
            case "liveStreams":
                if (post) {
                    LiveStream s = JSON.fromInputStream(body, LiveStream.class);
                    String id = "st" + nextId++;
                    s.setId(id);
                    if (s.getCdn() == null) s.setCdn(new CdnSettings());
                    s.getCdn().setIngestionInfo(new IngestionInfo().setIngestionAddress(ingest.getAddress()).setStreamName("key-" + id));
                    s.setStatus(new LiveStreamStatus().setStreamStatus("ready"));
                    streams.put(id, s);
                    return s;
                }
                List<LiveStream> items = new ArrayList<>();
                for (LiveStream s : streams.values()) {
                    // Matches one id exactly, so a comma-separated id list finds nothing, although
                    // the real API accepts several ids.
                    if (q.get("id") == null || q.get("id").equals(s.getId())) items.add(s);
                }
                return new LiveStreamListResponse().setItems(items);
            case "liveChat/messages": {
                if (post) {
                    LiveChatMessage m = JSON.fromInputStream(body, LiveChatMessage.class);
                    String chatId = m.getSnippet().getLiveChatId();
                    chat(chatId);
                    m.getSnippet().setDisplayMessage(m.getSnippet().getTextMessageDetails().getMessageText());
                    // Posted messages are always authored by "owner" here, not by the account the
                    // token belongs to.
                    addChatMessage(chatId, m, "owner", true);
                    return m;
                }
                List<LiveChatMessage> chat = chat(q.get("liveChatId"));
                // Page tokens here are the count of messages already returned and the polling
                // interval is fixed, whereas the real API gives opaque tokens and varies the
                // interval.
                int from = q.get("pageToken") == null ? 0 : Integer.parseInt(q.get("pageToken"));
                return new LiveChatMessageListResponse().setItems(new ArrayList<>(chat.subList(Math.min(from, chat.size()), chat.size())))
                        .setNextPageToken(String.valueOf(chat.size())).setPollingIntervalMillis(500L);
            }
            default:
                throw new ApiError(404, "notFound", "Not Found");
        }
    }

    /** The request body; the API client sends it gzipped. */
    private static InputStream body(HttpExchange ex) throws IOException {
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        return "gzip".equals(encoding) ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
    }

    private LiveBroadcast broadcast(String id) throws ApiError {
        LiveBroadcast b = broadcasts.get(id);
        if (b == null) throw new ApiError(404, "liveBroadcastNotFound", "Broadcast not found");
        return b;
    }

    private List<LiveChatMessage> chat(String liveChatId) throws ApiError {
        List<LiveChatMessage> chat = chats.get(liveChatId);
        if (chat == null) throw new ApiError(404, "liveChatNotFound", "The live chat that you are trying to retrieve cannot be found.");
        return chat;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }

        Map<String, Object> json() {
            Map<String, Object> error = new LinkedHashMap<>();
            Map<String, Object> item = new LinkedHashMap<>();
            // Every error names the youtube.liveBroadcast domain, also for authorization failures,
            // which the real API reports under the global domain.
            item.put("domain", "youtube.liveBroadcast");
            item.put("reason", reason);
            item.put("message", getMessage());
            error.put("errors", Collections.singletonList(item));
            error.put("code", code);
            error.put("message", getMessage());
            return Collections.<String, Object>singletonMap("error", error);
        }
    }
}
