/*
 * Floating live-chat panel with a message list, header and footer rows, a text input with a send
 * button and spinner, and an expand button shown while collapsed. Its buttons start and stop
 * YoutubeChatManager polling, send messages, and call back into ChatFloatManager, which owns the
 * overlay window, to relayout it, toggle keyboard focus, or clear and collapse the panel. The
 * expanded flag decides whether setMessages accepts appended batches or clears, so the expand and
 * close handlers must set it before the manager's posted updates arrive. An EventBus subscriber on
 * YoutubeErrorReasons restores the send button, and release() must be called to unregister it and
 * drop the view references.
 */
package screen.recorder.modules.live.common.chatfloat;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.CircleProgressBar;
import screen.recorder.config.Logger;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.entity.ChatMessage;
import screen.recorder.modules.live.platforms.youtube.event.YoutubeErrorReasons;

public class ChatContentView extends FrameLayout {

    private Context context;

    private ListView listView;
    private ChatMessageAdapter adapter;

    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private TextView countText;

    private ImageView closeButton;
    private ImageView expandButton;
    private ChatEditText inputEditText;
    private ImageView sendButton;
    private CircleProgressBar sendProgress;

    /**
     * True while the panel is meant to show chat; setMessages accepts appended batches only when
     * this is true and clears only when it is false.
     */
    private boolean expanded = true;

    public ChatContentView(Context context) {
        super(context);

        this.context = context;

        // Inflated without a parent and added as the only child; removeAllViews makes sure no
        // earlier content stays in this frame.
        View rootView = View.inflate(context, R.layout.layout_chat_content_view, null);
        this.removeAllViews();
        this.addView(rootView);

        // Registered before the views are looked up; the bus keeps a reference to this view until
        // release() unregisters it.
        registerEventBus();

        listView = rootView.findViewById(R.id.chat_list_view);
        adapter = new ChatMessageAdapter();
        listView.setAdapter(adapter);
        listView.setClickable(false);

        headerLayout = rootView.findViewById(R.id.chat_header_layout);
        footerLayout = rootView.findViewById(R.id.chat_footer_layout);

        countText = rootView.findViewById(R.id.chat_live_user_count_text);
        closeButton = rootView.findViewById(R.id.chat_close_button);
        sendButton = rootView.findViewById(R.id.chat_send_button);
        inputEditText = rootView.findViewById(R.id.chat_input_edit_text);
        expandButton = rootView.findViewById(R.id.chat_expand_button);

        sendProgress = rootView.findViewById(R.id.chat_send_progress);

        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopening the panel resumes polling if close had stopped it; expanded is set
                // first so the appended batches that follow pass the setMessages gate.
                Logger.log("CaptureScreenRecorder", "show...");
                expanded = true;
                expand();
                YoutubeChatManager chatManager = YoutubeChatManager.getInstance();
                if (!chatManager.isRunning()) {
                    chatManager.startPolling();
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("CaptureScreenRecorder", "close...");
                // Set before the clear is posted, so the posted setMessages(empty, true) passes
                // the gate and collapse() then hides the panel.
                expanded = false;
                YoutubeChatManager chatManager = YoutubeChatManager.getInstance();
                if (chatManager.isRunning())
                    chatManager.stopPolling();
                ChatFloatManager.getInstance().clearChatMessages();
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("CaptureScreenRecorder", "send...");
                if (inputEditText != null) {
                    Editable editable = inputEditText.getText();
                    // Null or empty input does nothing; whitespace-only text is not empty by
                    // TextUtils.isEmpty and is sent.
                    if (editable != null && !TextUtils.isEmpty(editable.toString())) {
                        // The spinner replaces the send button until hideSendProgress runs, which
                        // in this class happens only from the YoutubeErrorReasons subscriber.
                        sendButton.setVisibility(View.INVISIBLE);
                        sendProgress.setVisibility(View.VISIBLE);
                        sendProgress.onAnimationStart();
                        YoutubeChatManager chatManager = YoutubeChatManager.getInstance();
                        if (!chatManager.isRunning()) {
                            chatManager.startPolling();
                        }
                        chatManager.sendMessage(editable.toString());
                        // The text was already passed to sendMessage as a String, so clearing the
                        // field here does not affect what is sent.
                        inputEditText.setText("");
                        AnalyticsLogger.logEvent(context, "live_comment_send");
                    }
                }
            }
        });

        // The adapter is still empty here, so the count text starts at 0; setMessages updates it
        // afterwards.
        countText.setText(countText.getResources().getString(R.string.chat_live_user_count_text, adapter.getCount()));

        inputEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is created not focusable, so it is first made focusable; the keyboard
                // request is delayed 200 ms so it runs after that layout update.
                ChatFloatManager.getInstance().enableInputFocus();
                inputEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager methodManager = (InputMethodManager) inputEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        methodManager.showSoftInput(inputEditText, 16);
                    }
                }, 200);
            }
        });

        // Back from the keyboard, or the simulated back from an outside touch, restores the
        // default not-focusable, bottom-left window parameters.
        inputEditText.setBackListener(new ChatEditText.BackListener() {
            @Override
            public void onBackPressed() {
                ChatFloatManager.getInstance().resetLayoutParams();
            }
        });
    }

    /**
     * Receives posted batches from ChatFloatManager: clear=false appends the messages and shows
     * the list, and clear=true empties the list and hides it. After release() adapter and listView
     * are null, so the method returns at once.
     */
    public void setMessages(List<ChatMessage> messages, boolean clear) {
        if (null == messages || null == adapter || null == listView) {
            return;
        }
        // Appends are accepted only while expanded and clears only while collapsed; e.g.
        // expanded=false with clear=false, a poll arriving after close, returns here, as does
        // expanded=true with clear=true.
        if ((expanded && clear) || (!expanded && !clear)) {
            return;
        }
        adapter.updateMessages(messages, clear);
        if (clear) {
            listView.setVisibility(GONE);
        } else {
            listView.setVisibility(VISIBLE);
        }
        scrollToBottom();

        // The displayed count is the number of messages held in the adapter: batches of 3 then 2
        // appended give 5, and a clear gives 0.
        int count = adapter.getMessageCount();
        if (countText != null) {
            countText.setText(countText.getResources().getString(R.string.chat_live_user_count_text, count));
        }

        // Only appends are persisted, so after a clear the stored chat_count still holds the last
        // appended total.
        if (!clear) {
            PrefsHelper.putPref(context, "chat_count", count);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives because the window uses FLAG_WATCH_OUTSIDE_TOUCH; a touch outside
        // is treated like a released back key, which through ChatEditText's listener makes the
        // window not focusable again.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (inputEditText != null) {
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                inputEditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, key);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Undoes the send state set in the send click handler: the button becomes visible again and
     * the spinner is hidden with its animation stopped.
     */
    private void hideSendProgress() {
        if (sendButton != null) {
            sendButton.setVisibility(VISIBLE);
        }
        if (sendProgress != null) {
            sendProgress.setVisibility(INVISIBLE);
            sendProgress.onAnimationEnd();
        }
    }

    /**
     * Posted so the selection runs after the list has handled notifyDataSetChanged and knows the
     * new item count; the checks inside cover a release() that happens before the post runs.
     */
    private void scrollToBottom() {
        if (null == listView) {
            return;
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView != null && adapter != null) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        });
    }

    private void registerEventBus() {
        // EventBus rejects registering the same subscriber twice, so this check keeps a repeated
        // call from throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the full panel and hides the expand button, then asks ChatFloatManager to relayout the
     * window, whose size is WRAP_CONTENT.
     */
    private void expand() {
        if (listView != null) {
            listView.setVisibility(VISIBLE);
        }

        if (headerLayout != null) {
            headerLayout.setVisibility(VISIBLE);
        }

        if (footerLayout != null) {
            footerLayout.setVisibility(VISIBLE);
        }

        if (expandButton != null) {
            expandButton.setVisibility(GONE);
        }

        ChatFloatManager.getInstance().refreshLayout();
    }

    /**
     * Public because ChatFloatManager calls it after a posted clear; the reverse of expand(),
     * leaving only the expand button visible.
     */
    public void collapse() {
        if (listView != null) {
            listView.setVisibility(GONE);
        }

        if (headerLayout != null) {
            headerLayout.setVisibility(GONE);
        }

        if (footerLayout != null) {
            footerLayout.setVisibility(GONE);
        }

        if (expandButton != null) {
            expandButton.setVisibility(VISIBLE);
        }

        ChatFloatManager.getInstance().refreshLayout();
    }

    /**
     * Called by ChatFloatManager when the window is hidden. Afterwards setMessages returns early
     * and the null checks elsewhere skip their work; the manager creates a new instance on its
     * next show.
     */
    public void release() {
        unregisterEventBus();

        if (expandButton != null) {
            expandButton.setOnClickListener(null);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }

        if (sendButton != null) {
            sendButton.setOnClickListener(null);
        }

        if (sendProgress != null) {
            // Stops a spinner that is still running because no error event arrived.
            sendProgress.onAnimationEnd();
        }

        if (inputEditText != null) {
            inputEditText.setBackListener(null);
            inputEditText.setOnClickListener(null);
        }

        headerLayout = null;
        footerLayout = null;
        countText = null;
        closeButton = null;
        expandButton = null;
        sendButton = null;
        listView = null;
        adapter = null;
        sendProgress = null;
    }

    /**
     * Any YoutubeErrorReasons event posted on the default bus is delivered on the main thread and
     * hides the spinner, restoring the send button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveChatInsertEvent(YoutubeErrorReasons errorReasons) {
        hideSendProgress();
    }

    /**
     * Inner (non-static) so getView can use the outer context for inflation and colours.
     */
    private class ChatMessageAdapter extends BaseAdapter {

        private List<ChatMessage> messages;

        public ChatMessageAdapter() {
            messages = new ArrayList<>();
        }

        public int getMessageCount() {
            return messages != null ? messages.size() : 0;
        }

        /**
         * clear=true empties the list first and then adds the batch; a null batch empties the list
         * whatever clear is. E.g. 4 held plus an append of 2 gives 6, and a clear with an empty
         * list gives 0.
         */
        public void updateMessages(List<ChatMessage> messageList, boolean clear) {
            if (clear) {
                messages.clear();
            }
            if (null != messageList) {
                messages.addAll(messageList);
            } else {
                messages.clear();
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages != null ? messages.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null only for an empty list; otherwise position must be within range.
            return messages.size() > 0 ? messages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is passed in; the holder is always read
            // back from the tag, which is set on every inflated row.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.layout_chat_message_list_item, null);
                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(R.id.chat_message_item_name_text);
                holder.messageText = convertView.findViewById(R.id.chat_message_item_content_text);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            ChatMessage message = messages.get(position);
            holder.nameText.setText(message.authorName + " :");
            holder.messageText.setText(message.content);
            // Names with ownerFlag 1 use the primary colour, and all others are white.
            if (message.ownerFlag == 1) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView nameText;
            public TextView messageText;
        }
    }
}
