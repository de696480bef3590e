/*
 * Builds a floating live-stream menu. It inflates a path-style layout and fills it with four
 * icon-and-label items: finish, chat, camera and tools. Every item click first passes through one
 * shared 300 ms debounce before it acts on the live session, the chat overlay, the camera overlay
 * or the tools dialog. The owner calls addDefaultMenuItems to build the items, then
 * updateMenuPosition and setMenuState to place and animate them, and register/unregister so that
 * ConnectionFlags events can refresh the camera icon. The icon fields are filled while the items
 * are built and are read later by the click handlers and the event subscriber; release drops them
 * together with the layout.
 */
package screen.recorder.modules.live.common.livemenu;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.dialog.CustomSystemDialogManager;
import screen.recorder.camera.overlay.CameraWindowManager;
import screen.recorder.config.Logger;
import screen.recorder.modules.event.RefreshCameraPreviewUI;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.play.constants.ConnectionCodes;
import screen.recorder.play.constants.ConnectionFlags;
import screen.recorder.play.constants.ConnectionState;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.ToastMaker;

/**
 * A FrameLayout that owns the path menu and keeps references to the per-item icons so that their
 * drawables can be switched after a toggle.
 */
public class LiveFloatMenuView extends FrameLayout {
    private static String TAG = "LiveFloatMenuView";

    /**
     * Preference key for the time of the last accepted click; because it lives in preferences, the
     * debounce spans every item and every instance of this view.
     */
    private static String LAST_CLICK_TIME_KEY = "pre_live_click_time";

    /**
     * Set to null by release, which is why every public method checks it before use and becomes a
     * no-op afterwards.
     */
    private PathMenuLayout menuLayout;

    private ImageView cameraIcon;
    private ImageView commentIcon;
    private ImageView finishIcon;
    private ImageView toolsIcon;

    private Context context;

    /**
     * An item's index here decides its action in the click switch and its field in storeIconView,
     * so this order must match menuWordIds and those switches.
     */
    private static final int[] menuIconIds = {
            R.drawable.live_ic_finish,
            R.drawable.live_comments_on,
            R.drawable.live_ic_camera_on,
            R.drawable.live_ic_more,
    };

    /** The word on each icon, in the same order. */
    private static final int[] menuWordIds = {
            R.string.re_noti_stop_recording,
            R.string.live_chat,
            R.string.is_enable_camera,
            R.string.re_noti_tools,
    };

    public LiveFloatMenuView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflates into this view with it as parent, so the layout's children become this view's
        // children.
        LayoutInflater.from(context).inflate(R.layout.layout_live_menu, this);
        menuLayout = findViewById(R.id.linear_layout_smileys);
        menuLayout.setOnListenerAllAnimationsEnd(new PathMenuLayout.OnAnimationsEndListener() {
            @Override
            public void onAllAnimationsEnd() {
                // This runs after every animation batch, but only a collapsed menu hides its
                // layout and its window. An expanding menu stays visible.
                if (!isExpanded()) {
                    menuLayout.setVisibility(View.INVISIBLE);
                    FloatWindowController controller = FloatWindowController.getInstance(context);
                    FrameLayout v = controller.getMenuLayout();
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the menu from scratch; removeAllViews keeps a second call from duplicating items.
     */
    private void addMenuItems(int[] iconIds) {
        if (menuLayout != null) {
            menuLayout.removeAllViews();
        }
        int size = iconIds.length;
        for (int index = 0; index < size; index++) {
            // Final copy of the loop index, captured by the click listener to pick the action.
            final int position = index;
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconIds[index]);

            // The chat and camera icons show the opposite state when their overlay is already up;
            // for example, with the camera window showing, item 2 starts as live_ic_camera_off.
            switch (index) {
                case 2:
                    if (CameraWindowManager.getInstance(context).isShowing()) {
                        icon.setImageResource(R.drawable.live_ic_camera_off);
                    }
                    break;

                case 1:
                    if (ChatFloatManager.getInstance().isShowing()) {
                        icon.setImageResource(R.drawable.live_comments_off);
                    }
                    break;

                default:
                    break;
            }
            // Stored before the listener is attached, because the click handlers and
            // LivingCameraEvent write to these fields later.
            storeIconView(icon, index);
            FrameLayout item = new FrameLayout(context);
            item.addView(icon);
            TextView word = new TextView(context);
            word.setText(menuWordIds[index]);
            word.setTextColor(Color.BLACK);
            // Semi-transparent white behind the label, so the text stays readable over the icon.
            word.setBackgroundColor(0xCCFFFFFF);
            word.setTextSize(9);
            item.addView(word, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            // addMenuItem wraps this listener in the debounce, so these cases run only for
            // accepted clicks.
            addMenuItem(item, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("CaptureScreenRecorder", "onClick()  index = " + position);
                    switch (position) {
                        case 0:
                            YoutubeManager.getInstance(context).endLive();
                            AnalyticsLogger.logEvent(context, "live_bubble_finish_click");
                            break;

                        case 1:
                            if (!PermissionHelper.hasOverlayPermission(context)) {
                                ToastMaker.makeText(context, cameraIcon.getResources().getString(R.string.overly_permission), Toast.LENGTH_SHORT).show();
                                break;
                            }
                            // Posted after the toggle, with enabled matching the chat overlay's
                            // new visibility.
                            ConnectionState connectionState = new ConnectionState();
                            ChatFloatManager chatFloatManager = ChatFloatManager.getInstance();
                            final YoutubeChatManager youtubeChatManager = YoutubeChatManager.getInstance();

                            // On hide, polling stops before the view is hidden; on show, the view
                            // appears before polling starts.
                            if (chatFloatManager.isShowing()) {
                                commentIcon.setImageResource(R.drawable.live_comments_on);
                                youtubeChatManager.stopPolling();
                                chatFloatManager.hideChatContentView();
                                connectionState.enabled = false;
                                AnalyticsLogger.logEvent(context, "live_bubble_comment_close");
                            } else {
                                commentIcon.setImageResource(R.drawable.live_comments_off);
                                chatFloatManager.showChatContentView();
                                youtubeChatManager.startPolling();
                                connectionState.enabled = true;
                                AnalyticsLogger.logEvent(context, "live_bubble_comment_open");
                            }
                            EventBus.getDefault().post(connectionState);
                            break;

                        case 2:
                            Logger.log("CaptureScreenRecorder", "EVENT_LIVING_CAMERA_ID");
                            if (!PermissionHelper.hasOverlayPermission(context)) {
                                ToastMaker.makeText(context, cameraIcon.getResources().getString(R.string.overly_permission), Toast.LENGTH_SHORT).show();
                                break;
                            } else if (!PermissionHelper.hasAllPermissions(context, Manifest.permission.CAMERA)) {
                                ToastMaker.makeText(context, cameraIcon.getResources().getString(R.string.camera_permission), Toast.LENGTH_SHORT).show();
                                break;
                            }
                            CameraWindowManager cameraManager = CameraWindowManager.getInstance(context);
                            if (cameraManager.isShowing()) {
                                cameraManager.dismiss();
                                AnalyticsLogger.logEvent(context, "live_bubble_camera_close");
                            } else {
                                cameraManager.show();
                                AnalyticsLogger.logEvent(context, "live_bubble_camera_open");
                            }
                            // The camera icon is not changed here; this view's own
                            // LivingCameraEvent receives this event and swaps it, which happens
                            // only while the view is registered.
                            EventBus.getDefault().post(new ConnectionFlags());
                            EventBus.getDefault().post(new RefreshCameraPreviewUI());
                            break;

                        case 3:
                            if (!PermissionHelper.hasOverlayPermission(context)) {
                                ToastMaker.makeText(context, cameraIcon.getResources().getString(R.string.overly_permission), Toast.LENGTH_SHORT).show();
                            } else {
                                CustomSystemDialogManager.getInstance(context).showLivingToolsDialog();
                                AnalyticsLogger.logEvent(context, "live_bubble_tool_click");
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Maps an item index to its icon field; any index above 3 is ignored.
     */
    private void storeIconView(ImageView icon, int index) {
        switch (index) {
            case 0:
                finishIcon = icon;
                break;

            case 1:
                commentIcon = icon;
                break;

            case 2:
                cameraIcon = icon;
                break;

            case 3:
                toolsIcon = icon;
                break;

            default:
                break;
        }
    }

    /**
     * Example: with a stored time of 10,000 ms, a click at 10,200 gives dur 200, so it is dropped
     * and the stored time is left as it is; a click at 10,350 gives 350, so it is accepted and
     * stored. The stored default of 0 makes the first click pass, and a dur of exactly 0 is also
     * let through.
     */
    private OnClickListener wrapClickListener(final OnClickListener l) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                long lastTime = (long) PrefsHelper.getPref(context, LAST_CLICK_TIME_KEY, 0L);
                long curTime = System.currentTimeMillis();
                long dur = curTime - lastTime;
                // Ignore clicks that follow the previous one within 300 ms
                if (dur != 0 && dur < 300L) {
                    Log.d(TAG, "------ click duration...");
                    return;
                }
                // The time is recorded before the wrapped listener runs, so a click that arrives
                // while that listener is still working falls inside the window.
                PrefsHelper.putPref(context, LAST_CLICK_TIME_KEY, System.currentTimeMillis());
                if (l != null) {
                    l.onClick(v);
                }
            }
        };
    }

    public void release() {
        if (menuLayout != null) {
            // Removing the listener stops a pending collapse animation from hiding the window
            // after release.
            menuLayout.setOnListenerAllAnimationsEnd(null);
            menuLayout = null;
        }
        commentIcon = null;
        cameraIcon = null;
    }

    /**
     * Runs on the main thread and sets the camera icon to match the window's current state; after
     * release, cameraIcon is null and the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LivingCameraEvent(ConnectionFlags event) {
        Log.d(TAG, "LivingCameraEvent...");
        if (cameraIcon == null) {
            return;
        }
        if (CameraWindowManager.getInstance(context).isShowing()) {
            cameraIcon.setImageResource(R.drawable.live_ic_camera_off);
        } else {
            cameraIcon.setImageResource(R.drawable.live_ic_camera_on);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveStreamCompleteEvent(ConnectionCodes event) {
        Log.d(TAG, "float --> LiveStreamCompleteEvent()...");
    }

    public void register() {
        // Must be called for the camera icon to follow the camera window, and paired with
        // unregister so that EventBus drops its reference to this view.
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Forwards the arc's start and end angles and the item index to the path layout; nothing
     * happens after release.
     */
    public void updateMenuPosition(float begin, float end, int menuIconIndex) {
        if (menuLayout != null) {
            menuLayout.setAngleRange(begin, end, menuIconIndex);
        }
    }

    public void addDefaultMenuItems() {
        addMenuItems(menuIconIds);
    }

    /**
     * A closing toggle ends with the listener set in initViews, which hides the layout and the
     * controller's menu window.
     */
    public void setMenuState(boolean open, int animType) {
        if (menuLayout != null) {
            menuLayout.toggle(open, animType);
        }
    }

    public void setMenuVisibility(int visibility) {
        if (menuLayout != null) {
            menuLayout.setVisibility(visibility);
        }
    }

    /**
     * Reports false once the layout has been released.
     */
    public boolean isExpanded() {
        if (menuLayout != null) {
            return menuLayout.isExpanded();
        }
        return false;
    }

    /**
     * The item is made clickable and gets the debounced listener; after release, the view is
     * neither added nor wired.
     */
    public void addMenuItem(View view, OnClickListener l) {
        if (menuLayout != null) {
            menuLayout.addView(view);
            view.setClickable(true);
            view.setOnClickListener(wrapClickListener(l));
        }
    }
}
