/*
 * Fetches a YouTube live chat page by page and sends chat text, running both network jobs on one
 * HandlerThread through ChatHandler. A what 0 message fetches a page, hands it to ChatFloatManager
 * and queues the next fetch after the delay in pollingTime, while a what 1 message inserts the
 * text it carries. The live chat id is read from the current event held by YoutubeManager on every
 * call. startPolling queues the first fetch, stopPolling quits the thread and resets the page
 * token and interval, and release drops the cached YouTube client so the next call builds a new
 * one.
 */
package screen.recorder.modules.live.platforms.youtube;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import screen.recorder.R;
import screen.recorder.ScreenRecorderApplication;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.config.Logger;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorReasons;
import screen.recorder.modules.live.platforms.youtube.entity.ChatMessage;

/**
 * Singleton that polls and sends live chat on one background HandlerThread. Start, stop, send and
 * release are synchronized, and so is a fetch's update of nextPageToken and pollingTime.
 */
public class YoutubeChatManager {

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private volatile static YoutubeChatManager instance = null;
    private YouTube service;
    private HandlerThread chatThread;
    /**
     * Written by startPolling on the caller's thread and read on the chat thread. A fetch compares
     * it against itself, or its looper against the current one, to tell whether it still belongs
     * to the current polling.
     */
    private volatile ChatHandler handler;
    private Context context = ScreenRecorderApplication.getInstance();
    private volatile boolean running = false;
    /**
     * Page token for the next fetch. Null asks for the first page. Stop, release and a failed
     * fetch all reset it to null.
     */
    private String nextPageToken = null;
    /**
     * Delay in ms before the next fetch. It holds the server's pollingIntervalMillis, 5000 after a
     * failed fetch, or 0 after a reset.
     */
    private long pollingTime = 0;

    /**
     * Built lazily and cached until release clears it. The account name is read only at build
     * time, so a changed account takes effect after release.
     */
    private YouTube buildService() {
        if (service == null) {
            // Google Account Credential
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(context,
                            Arrays.asList(YoutubeAccountUtils.SCOPES));
            // Back-off applied when getting the OAuth token fails with an I/O error.
            credential.setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(YoutubeAccountUtils.getAccountName(context));
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            service = new YouTube.Builder(transport,
                    JacksonFactory.getDefaultInstance(), credential)
                    .setRootUrl(YoutubeAccountUtils.getRootUrl(context))
                    .setApplicationName(context.getString(R.string.app_name))
                    .build();
        }
        return service;
    }

    public static YoutubeChatManager getInstance() {
        if (instance == null) {
            synchronized (YoutubeChatManager.class) {
                if (instance == null)
                    instance = new YoutubeChatManager();
            }
        }
        return instance;
    }

    private void insertChatMessage(String text) {
        Logger.log("CaptureScreenRecorder", "insertLiveChatMessage()...");
        try {
            // Any null along this chain ends in the generic catch below, so the send is only
            // logged as failed.
            String liveChatId = YoutubeManager.getInstance(context).getEventData().getEvent().getSnippet().getLiveChatId();

            LiveChatMessage newChatMessage = new LiveChatMessage();

            LiveChatMessageSnippet messageBody = new LiveChatMessageSnippet();
            messageBody.setType("textMessageEvent");
            messageBody.setLiveChatId(liveChatId);

            LiveChatTextMessageDetails messageDetails = new LiveChatTextMessageDetails();
            messageDetails.setMessageText(text);

            messageBody.setTextMessageDetails(messageDetails);
            newChatMessage.setSnippet(messageBody);

            // Blocking network call. It runs on the chat thread because it is reached only through
            // a what 1 message.
            LiveChatMessage returnedMessage = buildService().liveChatMessages().insert("snippet", newChatMessage).execute();
            AnalyticsLogger.logEvent(context, "live_comment_done");
            Logger.log("CaptureScreenRecorder", "insert chat message success : " + returnedMessage.toString());
        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder", "insert chat error : " + e.getDetails());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder", "insert chat error : " + e.toString());
        } finally {
            // Posted in finally, so subscribers hear that the send ended whether it succeeded or
            // failed.
            org.greenrobot.eventbus.EventBus.getDefault().post(new YoutubeErrorReasons());
        }
    }

    /**
     * pollingInterval is unused. Returns null, not an empty list, when the page has no items or
     * the call fails. The token and interval fields are updated before the empty check, so an
     * empty page still advances the token. A fetch whose polling has stopped or started again
     * returns null and updates nothing.
     */
    private List<ChatMessage> listChatMessages(String nextPageToken, long pollingInterval) {
        Logger.log("CaptureScreenRecorder", "listChatMessages()...");
        List<ChatMessage> comments = null;
        try {
            String liveChatId = YoutubeManager.getInstance(context).getEventData().getEvent().getSnippet().getLiveChatId();
            Logger.log("CaptureScreenRecorder", "listChatMessages : liveChatId = " + liveChatId);
            YouTube.LiveChatMessages.List liveChatMessages =
                    buildService().liveChatMessages().list(liveChatId, "snippet, authorDetails");
            // A null token on the first fetch asks for the first page.
            liveChatMessages.setPageToken(nextPageToken);
            // The field mask limits the response to the author and snippet fields read below, plus
            // the token and interval that drive the next fetch.
            LiveChatMessageListResponse returnedList =
                    liveChatMessages.setFields("items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,textMessageDetails,superChatDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
                            .execute();
            List<LiveChatMessage> items = returnedList.getItems();

            synchronized (this) {
                // A fetch that outlived stopPolling, release or a new startPolling leaves their
                // tokens alone.
                if (!running || handler.getLooper() != Looper.myLooper()) {
                    return null;
                }
                this.nextPageToken = returnedList.getNextPageToken();
                // The server's interval becomes the delay ChatHandler uses when it queues the next
                // fetch.
                pollingTime = returnedList.getPollingIntervalMillis();
            }
            // For example, a page with zero items returns null, but the token and interval have
            // already advanced, so the next fetch asks for the following page.
            if (items == null || items.size() <= 0) {
                return comments;
            }

            comments = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                LiveChatMessage item = items.get(i);
                if (item != null) {
                    // Snippet
                    LiveChatMessageSnippet snippet = item.getSnippet();
                    // Author details
                    LiveChatMessageAuthorDetails authorDetail = item.getAuthorDetails();
                    if (snippet != null) {
                        ChatMessage comment = new ChatMessage();

                        comment.content = snippet.getDisplayMessage();

                        // Only messages with author details are added
                        if (authorDetail != null) {
                            // The Boolean flags from the response become the ints 1 or 0.
                            if (authorDetail.getIsChatModerator())
                                comment.moderatorFlag = 1;
                            else
                                comment.moderatorFlag = 0;

                            if (authorDetail.getIsChatOwner())
                                comment.ownerFlag = 1;
                            else
                                comment.ownerFlag = 0;

                            if (authorDetail.getIsChatSponsor())
                                comment.sponsorFlag = 1;
                            else
                                comment.sponsorFlag = 0;

                            comment.authorName = authorDetail.getDisplayName();
                            comment.avatarUrl = authorDetail.getProfileImageUrl();

                            comments.add(comment);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Pending polls are removed here, and the handler then queues a new poll after a pause.
            // Polling restarts from the first page. A fetch that outlived its polling leaves the
            // new one alone.
            synchronized (this) {
                if (running && handler.getLooper() == Looper.myLooper()) {
                    this.nextPageToken = null;
                    // After this, ChatHandler waits 5000 ms and then fetches the first page again.
                    pollingTime = 5000;
                    handler.removeMessages(0);
                }
            }
            Logger.log("CaptureScreenRecorder", "listChatMessages exception : " + e.toString());
        }

        return comments;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void startPolling() {
        Logger.log("CaptureScreenRecorder", "pollChatMessage()...");
        if (chatThread == null)
            chatThread = new HandlerThread("liveChat_thread");

        // Starts the looper thread that getLooper on the next line waits for.
        chatThread.start();
        handler = null;
        handler = new ChatHandler(chatThread.getLooper());
        handler.sendEmptyMessage(0);
        // Set last, but inside the lock. The first fetch's synchronized check cannot run until
        // this method returns, so it sees running as true.
        running = true;
    }

    public synchronized void release() {
        Logger.log("CaptureScreenRecorder", "chat manager release()...");
        // Dropping the client makes the next buildService read the account name and root url
        // again.
        service = null;
        running = false;
        nextPageToken = null;
        pollingTime = 0;
    }

    public synchronized void sendMessage(String message) {
        Logger.log("CaptureScreenRecorder", "sendMessage()...");
        // The handler is null until the first startPolling, and a message sent before then is
        // dropped.
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        // A what 1 message is routed to insertChatMessage on the chat thread, queued in order with
        // the fetches.
        msg.what = 1;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    public synchronized void stopPolling() {
        Logger.log("CaptureScreenRecorder", "stopChatMessage()...");

        // quitSafely still delivers messages that are already due but discards delayed ones, such
        // as the next queued fetch.
        if (chatThread != null)
            chatThread.quitSafely();
        if (handler != null) {
            // Also removes a fetch queued after the thread's quit was requested.
            handler.removeMessages(0);
        }
        chatThread = null;
        running = false;
        nextPageToken = null;
        pollingTime = 0;
    }

    // what 0 polls chat messages, what 1 sends the message in obj
    private class ChatHandler extends Handler {

        public ChatHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.log("CaptureScreenRecorder", "MyHandler-->handleMessage-->threadid = " + Thread.currentThread().getId());
            switch (msg.what) {
                case 0:
                    // Reads the shared token and interval on the chat thread.
                    List<ChatMessage> messages = listChatMessages(nextPageToken, pollingTime);
                    // Checked after the fetch, so a stop during the network call shows nothing and
                    // schedules nothing, even when polling was started again on a new handler.
                    if (!running || handler != this) {
                        return;
                    }
                    // Messages can be null when the page was empty or the fetch failed, and they
                    // are passed on as they are.
                    ChatFloatManager.getInstance().updateChatMessages(messages);
                    Logger.log("CaptureScreenRecorder", "mNextPageToken = " + nextPageToken + "   mPollingTime = " + pollingTime);
                    if (handler != null) {
                        // The delay is the server's polling interval, or a pause after an error.
                        handler.sendEmptyMessageDelayed(0, pollingTime);
                    }
                    break;
                case 1:
                    String message = (String) msg.obj;
                    insertChatMessage(message);
                    break;
                default:
                    break;
            }
        }
    }
}
