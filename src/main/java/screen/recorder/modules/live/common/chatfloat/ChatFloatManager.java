/*
 * Owns the floating chat overlay window: a lazily created singleton that adds a ChatContentView to
 * the WindowManager, changes its layout parameters and forwards message batches to it.
 * showChatContentView builds the view, parameters and window manager if they are missing.
 * hideChatContentView removes the view and then release() drops all three, so the next show
 * creates a fresh view. Updates and clears are posted to the view's thread, and the focus methods
 * switch the window between not focusable (the default) and focusable for typing. The layout
 * methods rely on fields set by show; when those fields are null, the resulting exception is
 * caught and logged.
 */
package screen.recorder.modules.live.common.chatfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.ScreenRecorderApplication;
import screen.recorder.config.Logger;
import screen.recorder.modules.live.platforms.youtube.entity.ChatMessage;
import screen.recorder.utils.PermissionHelper;

public class ChatFloatManager {

    private Context context;

    private ChatContentView chatView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * volatile together with the double-checked lock in getInstance, so another thread never sees
     * a partly constructed instance.
     */
    private volatile static ChatFloatManager instance;

    public static ChatFloatManager getInstance() {
        if (instance == null) {
            synchronized (ChatFloatManager.class) {
                if (instance == null) {
                    instance = new ChatFloatManager();
                }
            }
        }
        return instance;
    }

    /**
     * True after a successful addView until a hide; release() clears it again.
     */
    private boolean showing = false;

    public ChatFloatManager() {
        // Uses the application context, so the overlay and its views are not tied to any activity.
        context = ScreenRecorderApplication.getInstance().getApplicationContext();
    }

    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // FLAG_WATCH_OUTSIDE_TOUCH lets ChatContentView receive ACTION_OUTSIDE,
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to what lies beneath, and
        // FLAG_NOT_FOCUSABLE keeps key input and the keyboard away until enableInputFocus clears
        // it.
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // WRAP_CONTENT means the window follows the panel's size, which is why expand, collapse
        // and message updates call updateViewLayout.
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        return params;
    }

    public void showChatContentView() {
        // Without overlay permission the user gets a toast and nothing is created.
        if (!PermissionHelper.hasOverlayPermission(context)) {
            ToastCompat.makeText(context, context.getResources().getString(R.string.floating_tips_permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (chatView == null) {
                chatView = new ChatContentView(context);
            }
            if (layoutParams == null) {
                layoutParams = createLayoutParams();
            }
            if (windowManager == null) {
                windowManager = getWindowManager();
            }
            // showing is set only after addView returns, so a failed add leaves it unchanged.
            windowManager.addView(chatView, layoutParams);
            showing = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder", "showChatContentView exception: " + e.toString());
        }
    }

    public void hideChatContentView() {

        // release() runs in finally, so the view is unregistered from EventBus and all references
        // are dropped even if removeView throws.
        try {
            if (null != windowManager)
                windowManager.removeView(chatView);
            showing = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * If the panel has not been shown, or has been hidden, chatView is null and the batch is
     * dropped.
     */
    public void updateChatMessages(final List<ChatMessage> messages) {
        if (messages == null) {
            return;
        }
        FrameLayout view = chatView;
        if (view == null) {
            return;
        }
        try {
            // view.post runs the update on the view's UI thread, so the views are touched only on
            // their own thread whatever thread calls this.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The live may have ended (window released) since the poll was posted.
                    if (chatView == null) return;
                    // clear=false makes setMessages append, which it accepts only while the panel
                    // is expanded.
                    chatView.setMessages(messages, false);
                    windowManager.updateViewLayout(chatView, layoutParams);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder", "refreshChatContent exception: " + e.toString());
        }
    }

    /**
     * Used by expand and collapse after visibility changes; after release() windowManager is null
     * and the exception is caught and logged.
     */
    public void refreshLayout() {
        try {
            windowManager.updateViewLayout(chatView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder", "refreshChatContent exception: " + e.toString());
        }
    }

    /**
     * Called from the close button after expanded became false, so the posted clear passes
     * ChatContentView's gate and the panel then collapses to its expand button.
     */
    public void clearChatMessages() {
        FrameLayout view = chatView;
        if (view == null) {
            return;
        }
        try {
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The window may have been hidden (released) since the clear was posted.
                    if (chatView == null) return;
                    chatView.setMessages(new ArrayList<ChatMessage>(), true);
                    chatView.collapse();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder", "refreshChatContent exception: " + e.toString());
        }
    }

    public void enableInputFocus() {
        try {
            // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the window take focus and
            // work with the input method; the change stays in layoutParams until resetLayoutParams
            // replaces it.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            // The gravity is replaced outright, so the LEFT|BOTTOM placement is lost until the
            // parameters are reset.
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            windowManager.updateViewLayout(chatView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder", "refreshChatContent exception: " + e.toString());
        }
    }

    public void resetLayoutParams() {
        try {
            // A fresh object returns every flag, the gravity and the size to their defaults,
            // rather than undoing each change made by enableInputFocus.
            layoutParams = null;
            layoutParams = createLayoutParams();
            windowManager.updateViewLayout(chatView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("CaptureScreenRecorder", "refreshChatContent exception: " + e.toString());
        }
    }

    /**
     * Called only from hideChatContentView; nulling the fields in finally makes the next
     * showChatContentView rebuild the view, the parameters and the window manager.
     */
    private void release() {
        try {
            if (null != chatView) {
                chatView.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            windowManager = null;
            layoutParams = null;
            chatView = null;
            showing = false;
        }
    }
}
