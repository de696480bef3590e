/*
 * Keeps one process-wide set of overlay views (a ball, a panel, a status bar and two menu groups)
 * and switches them as screen recording and screenshots progress. getInstance builds the views and
 * both menus once from the application context. show attaches the panel, status bar and ball and
 * subscribes to recording events; hide detaches everything and drops the singleton. Menu actions
 * hand work to the capture recorder, usually after detaching the overlays, and the EventBus
 * handlers later reattach them, reset the pause icon and start or stop the shake listener.
 * refreshMenuVisibility picks the recording menu while a recording runs and the main menu
 * otherwise.
 */
package screen.recorder.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.FloatCountDownManager;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.config.Logger;
import screen.recorder.widget.floatwindow.menu.FloatMenuGroup;
import screen.recorder.widget.floatwindow.menu.FloatMenuItem;
import screen.recorder.widget.floatwindow.menu.MenuItemSize;
import screen.recorder.layout.DensityUtils;
import screen.recorder.modules.event.RecordingCompleted;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingPause;
import screen.recorder.modules.event.RecordingPrepareReady;
import screen.recorder.modules.event.RecordingStart;
import screen.recorder.modules.event.RecordingStop;
import screen.recorder.modules.event.ScreenShotCompleted;
import screen.recorder.modules.event.ScreenShotError;
import screen.recorder.modules.floatview.floatball.FloatBall;
import screen.recorder.modules.floatview.floatball.FloatBallCfg;
import screen.recorder.modules.floatview.floatball.FloatPanel;
import screen.recorder.modules.floatview.floatball.FloatStatusBar;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.modules.screen.ParameterSettingActivity;
import screen.recorder.modules.screen.ToolsActivity;
import screen.recorder.storage.FileUtils;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.ShakeDetector;
import screen.recorder.utils.ToastMaker;

/**
 * Description: 悬浮球全局的管理 ，
 * 此类是管理 FloatBall  ,
 * 显示初始化 FloatBall, 启动显示 FloatBall ，
 * 如何显示 FloatMenuGroup,
 * <p>
 * ①   FloatBall 的几个状态 (正常状态， 录制状态， 打开 FloatMenuGroup 状态, )
 */
public class FloatManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built manager;
     * hide sets it back to null so the next getInstance builds fresh views.
     */
    private static volatile FloatManager sInstance;

    /**
     * Invoked by refreshMenuVisibility only when neither menu list has items.
     */
    private FloatCallback callback;

    private Activity activity;
    private Context appContext;
    private WindowManager windowManager;
    private FloatBall floatBall;
    private FloatPanel panelLayout;
    private FloatMenuGroup topMenu;
    private FloatMenuGroup bottomMenu;
    private FloatStatusBar statusBar;
    /**
     * Guards show and hide so each attaches or detaches at most once per cycle, and makes
     * updateVisibility(true) do nothing while hidden.
     */
    private boolean isShowing = false;

    /**
     * 主屏幕的宽高  竖屏时 screenWidth = screenShortSize , screenHeight = screenLongSize  ， 横屏时反之
     **/
    public int screenWidth;
    /**
     * Both sizes are rewritten by updateScreenSize, which the constructor and
     * onConfigurationChanged call.
     */
    public int screenHeight;

    public int layoutMode;
    public int lastMode;

    /**
     * Items queued by addPrimaryItem; buildPrimaryMenu copies them, in insertion order, into
     * topMenu.
     */
    private List<FloatMenuItem> primaryMenuItems = new ArrayList<>();
    /**
     * Items for the menu shown while recording; refreshMenuVisibility prefers this list whenever
     * the recorder reports recording and the list is non-empty.
     */
    private List<FloatMenuItem> secondaryMenuItems = new ArrayList<>();

    /**
     * Consulted by show only when there is no activity and overlay permission is missing; while it
     * is null, show gives up in that case.
     */
    private FloatShowChecker showChecker;

    public interface FloatCallback {
        void onFinished();
    }

    /**
     * Decides whether show may proceed when overlay permission is missing. The return value of
     * isBlocked() is not used.
     */
    public interface FloatShowChecker {
        boolean canShow(Context context);

        boolean isBlocked();
    }

    /**
     * 根据配置初始化 FloatBall , 主菜单（FloatMenuGroup ）初始化
     *
     * @param context
     */
    private FloatManager(Context context) {
        // The application context outlives any activity, so the views added through WindowManager
        // can stay on screen across activities.
        this.appContext = context.getApplicationContext();
        // getApplicationContext() ： 返回当前进程的 application 对象上下文， 此对象是单例的  ， 此处满足悬浮球在多个活动中都显示 ，实现方式通过 WindowManager.addView 的实现，
        //appContext  对象通过 getSystemService(WINDOW_SERVICE) 来获取对象，  把appContext 设置给 FloatBall ,在FloatBall 中可以直接拿到 appContext
        // 可以直接使用 appContext.getSystemService(WINDOW_SERVICE) 可以直接获取 WindowManager 对象
        int ballSize = DensityUtils.dpToPx(appContext, 44);


        // Both ball configs use the same drawable and differ only in gravity; auto-hide is turned
        // off for each.
        Drawable ballRightBg = appContext.getDrawable(R.drawable.float_ball_bg);
        FloatBallCfg ballRightCfg = new FloatBallCfg(ballSize, ballRightBg, FloatBallCfg.Gravity.RIGHT_CENTER);
        ballRightCfg.setAutoHide(false);

        FloatBallCfg ballLeftCfg = new FloatBallCfg(ballSize, ballRightBg, FloatBallCfg.Gravity.LEFT_CENTER);
        ballLeftCfg.setAutoHide(false);


        // The panel uses a 100 dp config, while the ball uses 44 dp and each menu item is 180 by
        // 36 dp.
        int panelSize = DensityUtils.dpToPx(appContext, 100);
        Drawable ballBg = appContext.getDrawable(R.drawable.float_ball_bg);
        FloatBallCfg panelCfg = new FloatBallCfg(panelSize, ballBg);
        panelCfg.setAutoHide(false);


        int menuItemWidth = DensityUtils.dpToPx(appContext, 180);
        int menuItemHeight = DensityUtils.dpToPx(appContext, 36);
        MenuItemSize itemSize = new MenuItemSize(menuItemWidth, menuItemHeight);

        // Must be assigned before updateScreenSize below, which reads the default display through
        // it; swapping the two lines would throw a NullPointerException.
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        /**首次获取屏幕显示尺寸 （屏幕大小）， 注意当屏幕旋转的时候需要重新获取 **/
        updateScreenSize();

        // Each view gets this manager, and the screen size is already filled in by the time they
        // are built.
        floatBall = new FloatBall(appContext, this, ballRightCfg);


        panelLayout = new FloatPanel(appContext, this, panelCfg);
        topMenu = new FloatMenuGroup(appContext, this, itemSize);
        bottomMenu = new FloatMenuGroup(appContext, this, itemSize);
        statusBar = new FloatStatusBar(appContext, this);


        // Both menus are built last, after topMenu and bottomMenu exist, because building them
        // fills those groups.
        setupPrimaryMenu(); //解析主菜单
        setupSecondaryMenu();//解析录屏菜单
    }

    /**
     * 释放事件
     */
    private void unregisterEventBus() {
        // Checking first keeps unregister from being called on a subscriber that was never
        // registered, so hide can run without a prior show.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 主菜单
     */
    private void setupPrimaryMenu() {
        // Id 1000 identifies this item inside the main menu; the item starts a video capture
        // (record type 0) only if background start is allowed, storage is mounted and roomy
        // enough, and no live stream is active or created.
        FloatMenuItem btnRecorder = new FloatMenuItem(1000, R.drawable.icon_float_ball_recording) {
            @Override
            public void onAction() {
                if(!checkBackgroundPermission(appContext.getString(R.string.toast_limit_recorder))) return ;
                // 打开录屏功能时，检查是否还有录屏冗余空间
                if (FileUtils.isExternalStorageMounted() && FileUtils.getAvailableExternalSize() / 1048576L > 50) {
                    // A live stream that is running or merely created blocks recording, with a
                    // toast and no other change.
                    if (YoutubeManager.getInstance(appContext).isLive() || YoutubeManager.getInstance(appContext).isCreated()) {
                        Toast.makeText(appContext,appContext.getString(R.string.video_stop_live), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // If a recording is already running, the tap is ignored.
                    if (CaptureScreenRecorder.getInstance(appContext).isRecording()) {
                        // do nothing
                    } else {
                        // Overlays are detached before prepareScreenRecord, and the recording or
                        // screenshot event handlers reattach them later.
                        updateVisibility(false);
                        CaptureScreenRecorder.getInstance(appContext).setRecordType(0);
                        CaptureScreenRecorder.getInstance(appContext).setFromFloatBall(true);
                        CaptureScreenRecorder.getInstance(appContext).prepareScreenRecord();
                        AnalyticsLogger.logEvent(appContext,"floating_window_recorder");
                    }
                }else{
                    CaptureScreenRecorder.getInstance(appContext).showStorageLowDialog(appContext);
                }
            }
        };

        // Id 1001 takes a screenshot; during a recording it shoots at once, and otherwise it
        // prepares a capture with record type 1, which RecordingPrepareReady turns into
        // startScreenShot.
        FloatMenuItem btnCamera = new FloatMenuItem(1001, R.drawable.icon_float_ball_screenshot) {
            @Override
            public void onAction() {
                if(!checkBackgroundPermission(appContext.getString(R.string.toast_limit_recorder))) return ;
                // setFromFloatBall(true) below is what lets RecordingPrepareReady and the
                // screenshot handlers act on this request.
                updateVisibility(false);
                CaptureScreenRecorder.getInstance(appContext).setFromFloatBall(true);
                if (CaptureScreenRecorder.getInstance(appContext).isRecording()) {
                    CaptureScreenRecorder.getInstance(appContext).startScreenShot();
                } else {
                    if (FileUtils.isExternalStorageMounted()) {
                        CaptureScreenRecorder.getInstance(appContext).setRecordType(1);
                        CaptureScreenRecorder.getInstance(appContext).prepareScreenRecord();
                    } else {
                        // No capture follows, so no handler brings the detached views back.
                        updateVisibility(true);
                        Toast.makeText(appContext,appContext.getString(R.string.toast_unmounted_sdcard_notice), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                AnalyticsLogger.logEvent(appContext,"floating_window_camera");
            }
        };

        // The menu is closed before the permission check, so it closes even when the check fails
        // and nothing opens.
        FloatMenuItem btnTools = new FloatMenuItem(1002, R.drawable.icon_float_ball_tools) {
            @Override
            public void onAction() {
                dismissPrimaryMenu();
                if(!checkBackgroundPermission(appContext.getString(R.string.toast_limit_recorder))) return ;
                try {
                    Intent intent = new Intent();
                    intent.setClass(appContext, ToolsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AnalyticsLogger.logEvent(appContext,"floating_window_tools");
            }
        };

        // Opens the main screen in a new task with the launch_sub and start_mode extras set; the
        // analytics event is logged only if startActivity does not throw.
        FloatMenuItem btnApp = new FloatMenuItem(1003, R.drawable.icon_float_ball_app) {
            @Override
            public void onAction() {
                dismissPrimaryMenu();
                if(!checkBackgroundPermission(appContext.getString(R.string.toast_limit_recorder))) return ;
                try {
                    Intent intent = new Intent();
                    intent.setClass(appContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("launch_sub", true);
                    intent.putExtra("start_mode", 1);
                    appContext.startActivity(intent);
                    AnalyticsLogger.logEvent(appContext,"floating_window_app");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Adding in this order sets the item order of the main menu: record, screenshot, tools,
        // app.
        addPrimaryItem(btnRecorder)
                .addPrimaryItem(btnCamera)
                .addPrimaryItem(btnTools)
                .addPrimaryItem(btnApp).buildPrimaryMenu();
    }

    /**
     * 录屏菜单
     */
    private void setupSecondaryMenu() {
        // Id 1004 must stay on this item: RecordingCompleted, RecordingError and RecordingPause
        // look up its icon by that id in bottomMenu's map.
        FloatMenuItem btnPause = new FloatMenuItem(1004, R.drawable.icon_float_ball_pause) {
            @Override
            public void onAction() {
                dismissSecondaryMenu();
                // One tap toggles: a paused recording resumes, a running one pauses; with no
                // recording only the menu closes.
                if(!CaptureScreenRecorder.getInstance(appContext).isRecording()) return ;
                if (CaptureScreenRecorder.getInstance(appContext).isPaused()) {
                    CaptureScreenRecorder.getInstance(appContext).resumeRecord();
                } else {
                    CaptureScreenRecorder.getInstance(appContext).pauseRecord();
                }
                AnalyticsLogger.logEvent(appContext,"floating_window_recorder_pause");
            }
        };

        // Stopping goes ahead even if the background check fails; the ball is put into its stopped
        // state before stopRecord is asked for.
        FloatMenuItem btnStop = new FloatMenuItem(1005, R.drawable.icon_float_ball_stop) {
            @Override
            public void onAction() {
                //停止
                dismissSecondaryMenu();
                // 结果不影响停止录屏
                checkBackgroundPermission(appContext.getString(R.string.toast_limit_recording));
                if (floatBall != null) {
                    floatBall.onRecordingStopped();
                }
                if (CaptureScreenRecorder.getInstance(appContext).isRecording()) {
                    CaptureScreenRecorder.getInstance(appContext).stopRecord();
                }
            }
        };

        // Same id as the main menu's screenshot item, which is allowed because the two menus are
        // separate groups.
        FloatMenuItem btnCamera = new FloatMenuItem(1001, R.drawable.icon_float_ball_screenshot) {
            @Override
            public void onAction() {
                //截图
                if(!checkBackgroundPermission(appContext.getString(R.string.toast_limit_screenshot))) return ;
                updateVisibility(false);
                CaptureScreenRecorder.getInstance(appContext).setFromFloatBall(true);
                if (CaptureScreenRecorder.getInstance(appContext).isRecording()) {
                    CaptureScreenRecorder.getInstance(appContext).startScreenShot();
                } else {
                    if (FileUtils.isExternalStorageMounted()) {
                        CaptureScreenRecorder.getInstance(appContext).setRecordType(1);
                        CaptureScreenRecorder.getInstance(appContext).prepareScreenRecord();
                    } else {
                        Toast.makeText(appContext,  appContext.getString(R.string.toast_unmounted_sdcard_notice), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                AnalyticsLogger.logEvent(appContext,"floating_window_camera");
            }
        };

        // Same tools screen as the main menu, but with extra_recording_state set to true and a
        // separate analytics event.
        FloatMenuItem btnTools = new FloatMenuItem(1002, R.drawable.icon_float_ball_tools) {
            @Override
            public void onAction() {
                dismissSecondaryMenu();
                if(!checkBackgroundPermission(appContext.getString(R.string.toast_limit_recorder))) return ;
                try {
                    Intent intent = new Intent();
                    intent.setClass(appContext, ToolsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("extra_recording_state",true);
                    appContext.startActivity(intent);
                    AnalyticsLogger.logEvent(appContext,"floating_window_inrec_tools");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Sets the recording menu's order: pause, stop, screenshot, tools.
        addSecondaryItem(btnPause)
                .addSecondaryItem(btnStop)
                .addSecondaryItem(btnCamera)
                .addSecondaryItem(btnTools).buildSecondaryMenu();
    }


    /**
     * 检查后台限制
     *
     * @return
     */
    private boolean checkBackgroundPermission(String toast) {
        // Returns false only when auto-start is not allowed, after showing the given message as a
        // long toast and logging an event.
        if(!PermissionHelper.isAutoStartAllowed(appContext) ){
            ToastMaker.makeText(appContext,toast, android.widget.Toast.LENGTH_LONG).show();
            AnalyticsLogger.logEvent(appContext,"background_permission_limit");
            return false;
        }
        return true;
    }

    /**
     * 提供了单例实现
     *
     * @param context
     * @return
     */
    public static FloatManager getInstance(Context context) {
        // Double-checked locking: only the first caller, under the class lock, runs the
        // constructor; later calls return the cached instance.
        if (sInstance == null) {
            synchronized (FloatManager.class) {
                if (sInstance == null) {
                    sInstance = new FloatManager(context.getApplicationContext());// 提高了外面调用单例的时候使用 applicationContext ，防止内存泄漏的问题
                }
            }
        }
        return sInstance;
    }


    /**
     * Clearing first means repeated builds do not duplicate items in the group, although an item
     * added twice to the list still appears twice.
     */
    private void refreshPrimaryMenu() {
        topMenu.clearItems();

        for (FloatMenuItem item : primaryMenuItems) {
            topMenu.addItem(item);
        }
    }

    private void refreshSecondaryMenu() {
        bottomMenu.clearItems();
        for (FloatMenuItem item : secondaryMenuItems) {
            bottomMenu.addItem(item);
        }

    }

    /*自定义事件实现使用， 监听录屏相关*/
    private void registerEventBus() {
        // The check makes show safe to reach while already registered, since EventBus rejects a
        // second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /*设置面板的显示和隐藏*/
    public void setPanelVisibility(int visibility) {
        //正在录屏时直接不设置
        if (CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            return;
        }

        //正在直播时无需设置
        if (YoutubeManager.getInstance(appContext).isLive()) {
            return;
        }

        // The recording and live checks run first, so the panel keeps its current visibility while
        // either is active.
        if (panelLayout == null) {
            return;
        }

        // Setting an unchanged visibility is skipped.
        if (panelLayout.getVisibility() == visibility) {
            return;
        }
        panelLayout.setVisibility(visibility);
    }

    /**
     * 悬浮球显示  ，先初始化各个FLoatMenuView  , 状态恢复默认状态
     */
    public void show() {
        // The permission branch below is taken only with no activity and no overlay permission.
        Logger.d("floatView", "float -------> show() start...  isShowing = " + isShowing);
        // The overlay-permission check runs only when activity is null. If no showChecker is set,
        // show returns without showing anything. isBlocked() is called only for its side effect;
        // its return value is ignored.
        if (activity == null && !PermissionHelper.hasOverlayPermission(appContext)) {
            if (null == showChecker) return;
            if (!showChecker.canShow(appContext)) {
                showChecker.isBlocked();
                return;
            }
        }
        // Placed after the permission checks, so a refused show leaves isShowing false and a later
        // show can try again.
        if (isShowing) return;


        // isShowing is set before anything is attached, and it is checked above. A second show
        // call is therefore a no-op until hide resets the flag.
        isShowing = true;
        // The panel is made invisible before it is attached, so only the ball and status bar
        // appear.
        panelLayout.setVisibility(View.GONE);
        panelLayout.attachToWindow(windowManager);
        floatBall.setVisibility(View.VISIBLE);
        statusBar.attachToWindow(windowManager);
        floatBall.attachToWindow(windowManager);
        // Detaching both menus returns to the closed state in case a menu was left open.
        topMenu.detachFromWindow(windowManager);
        bottomMenu.detachFromWindow(windowManager);

        // The manager receives recording events only between show and hide. A recording that
        // starts or stops while hidden is not reflected in the ball.
        registerEventBus();
        Logger.d("floatView", "float -------> show() end...");
    }

    /*设置悬浮球是否正在动画*/
    public void setBallAnimating(boolean isAnimating) {
        floatBall.setAnimating(isAnimating);
    }

    /**
     * 根据是否处于录屏来更新显示一些FloatView的显示
     */
    public void updateVisibility(boolean isShowMode) {
        // Without overlay permission neither branch runs, so nothing is attached or detached.
        if (!PermissionHelper.hasOverlayPermission(appContext)) {
            return;
        }
        // true reattaches the status bar and ball with both menus closed, but only while shown;
        // false detaches all four views, whether or not the manager is shown, and leaves the panel
        // alone.
        if (isShowMode) {
            if (!isShowing) return;
            floatBall.setVisibility(View.VISIBLE);
            statusBar.attachToWindow(windowManager);
            floatBall.attachToWindow(windowManager);
            topMenu.detachFromWindow(windowManager);
            bottomMenu.detachFromWindow(windowManager);

        } else {
            floatBall.detachFromWindow(windowManager);
            topMenu.detachFromWindow(windowManager);
            bottomMenu.detachFromWindow(windowManager);
            statusBar.detachFromWindow(windowManager);
        }
    }

    /**
     * 录屏完成之后
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingCompleted(RecordingCompleted event) {
        Logger.i("CaptureScreenRecorder", "float --> RecordingCompleted()...");
        // A late completion event that arrives after the recorder has left the recording state
        // changes nothing.
        if (!CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            Logger.e("CaptureScreenRecorder", "float --> RecordingCompleted()  current is not recording");
            return;
        }
        // Restores the pause icon on item 1004, so the next recording starts with the pause image
        // even if it ended while paused.
        LinkedHashMap<Integer, ImageView> btns = bottomMenu.getMenuMap();
        if (btns != null && !btns.isEmpty()) {
            ImageView imageView = btns.get(1004);//根据 menuMap 来设置暂停按钮的图标
            if (imageView != null) {
                imageView.setImageResource(R.drawable.icon_float_ball_pause);
            }
        }
        updateVisibility(true);
        // destroyControllers runs only for recordings started from the float ball.
        if (CaptureScreenRecorder.getInstance(appContext).isFromFloatBall()) {
            CaptureScreenRecorder.getInstance(appContext).destroyControllers();
        }
    }

    /**
     * 录屏出错
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingError(RecordingError event) {
        Logger.e("CaptureScreenRecorder", "float --> RecordingError()...");
        // Unlike completion, this runs whether or not the recorder still reports recording.
        LinkedHashMap<Integer, ImageView> btns = bottomMenu.getMenuMap();
        if (btns != null && !btns.isEmpty()) {
            ImageView imageView = btns.get(1004);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.icon_float_ball_pause);
            }
        }
        updateVisibility(true);
        if (floatBall != null) {
            floatBall.onRecordingStopped();
        }
        if (CaptureScreenRecorder.getInstance(appContext).isFromFloatBall()) {
            boolean enableShakeKey = (boolean) PrefsHelper.getPref(appContext, "pref_enable_shake_key", false);
            // The shake listener is stopped only when the preference is on and it is listening,
            // and only for float-ball recordings.
            if (enableShakeKey && ShakeDetector.getInstance(appContext).isListening()) {
                ShakeDetector.getInstance(appContext).stopListening();
            }
            CaptureScreenRecorder.getInstance(appContext).destroyControllers();
        }
    }

    /**
     * 录屏暂停
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPause(RecordingPause event) {
        Logger.i("CaptureScreenRecorder", "float --> RecordingPause()...");
        // Pause events are ignored unless a recording is running, and also when the user has
        // chosen to hide the overlay.
        if (!CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            Logger.e("CaptureScreenRecorder", "float --> RecordingPause()  current is not recording");
            return;
        }

        //如果用户设置了隐藏，则不显示
        boolean isHidden = (boolean) PrefsHelper.getPref(appContext, "pref_hide_suspension_key", false);
        if (isHidden) {
            return;
        }

        LinkedHashMap<Integer, ImageView> btns = bottomMenu.getMenuMap();
        if (btns == null || btns.isEmpty()) {
            // An empty recording menu is treated as a failure: posting RecordingError lets the
            // error handler reset the views and controllers.
            EventBus.getDefault().post(new RecordingError());
            return;
        }
        ImageView imageView = btns.get(1004);
        if (imageView != null) {
            // getIsPause() true shows the resume icon, false shows the pause icon.
            if (event.getIsPause()) {
                imageView.setImageResource(R.drawable.icon_float_ball_resume);
            } else {
                imageView.setImageResource(R.drawable.icon_float_ball_pause);
            }
        }
    }

    /**
     * 准备工作完成
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPrepareReady(RecordingPrepareReady event) {
        Logger.i("CaptureScreenRecorder", "float --> RecordingPrepareReady()...");
        // Requests that did not come from the float ball are left to whoever started them.
        if (null == event) {
            return;
        }
        if (!CaptureScreenRecorder.getInstance(appContext).isFromFloatBall()) {
            return;
        }
        // Type 1 is a screenshot and type 0 is a video, matching setRecordType. Any other type is
        // ignored.
        switch (event.getType()) {
            case 1:
                CaptureScreenRecorder.getInstance(appContext).startScreenShot();
                break;

            case 0:
                // On the first video request of a new day for a user who is not premium, the
                // settings screen opens instead of the recording; otherwise a countdown runs when
                // overlay permission is granted, or recording starts at once without it.
                if (AppUtils.isNewDaySinceLastTime( appContext) && !PremiumManager.isPremium(appContext)) {
                    ParameterSettingActivity.launch(appContext);
                } else {
                    if (PermissionHelper.hasOverlayPermission(appContext)) {
                        //显示倒计时
                        FloatCountDownManager.getInstance(appContext).showCountDownView();
                    } else {
                        CaptureScreenRecorder.getInstance(appContext).startRecord();
                    }
                }
                break;
        }
    }

    /**
     * 录屏开始
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStart(RecordingStart event) {
        Logger.i("CaptureScreenRecorder", "float --> RecordingStart()...");
        Logger.e("floatView", "float --> RecordingStart()...");
        // Only a start the recorder confirms is acted on; with the hide preference on, the
        // overlays stay detached while the ball still switches to its recording state.
        if (!CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            Logger.e("CaptureScreenRecorder", "float --> RecordingStart()  current is not recording");
            return;
        }
        boolean isHidden = (boolean) PrefsHelper.getPref(appContext, "pref_hide_suspension_key", false);
        if (!isHidden) {
            updateVisibility(true);
        }

        if (floatBall != null) {
            floatBall.onRecordingStarted();
        }

        // Shake listening starts only for float-ball recordings with the preference on, and is not
        // started twice.
        if (CaptureScreenRecorder.getInstance(appContext).isFromFloatBall()) {
            boolean enableShakeKey = (boolean) PrefsHelper.getPref(appContext, "pref_enable_shake_key", false);
            if (enableShakeKey && !ShakeDetector.getInstance(appContext).isListening()) {
                ShakeDetector.getInstance(appContext).startListening();
            }
        }
    }

    /**
     * 录屏结束
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStop(RecordingStop event) {
        Logger.i("CaptureScreenRecorder", "float --> RecordingStop()...");
        // A stop event is acted on only while the recorder still reports recording.
        if (!CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            Logger.e("CaptureScreenRecorder", "float --> RecordingStop()  current is not recording");
            return;
        }
        if (floatBall != null) {
            floatBall.onRecordingStopped();
        }
        if (CaptureScreenRecorder.getInstance(appContext).isFromFloatBall()) {
            boolean enableShakeKey = (boolean) PrefsHelper.getPref(appContext, "pref_enable_shake_key", false);
            if (enableShakeKey && ShakeDetector.getInstance(appContext).isListening()) {
                ShakeDetector.getInstance(appContext).stopListening();
            }
        }
    }

    /**
     * 截图完成
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotCompleted(ScreenShotCompleted event) {
        Logger.i("CaptureScreenRecorder", "float --> ScreenShotCompleted()...  isRecording = " +
                CaptureScreenRecorder.getInstance(appContext).isRecording());
        boolean isHidden = (boolean) PrefsHelper.getPref(appContext, "pref_hide_suspension_key", false);
        // Overlays come back unless the hide preference is on and a recording is running; for
        // example hidden=true with no recording still reattaches, while hidden=true during a
        // recording keeps them detached.
        if (!isHidden || !CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            updateVisibility(true);
        }
        // releaseScreenShot runs only for stand-alone float-ball screenshots, not for shots
        // taken during a recording.
        if (CaptureScreenRecorder.getInstance(appContext).isFromFloatBall() && !CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            // Releasing here ends a stand-alone float-ball screenshot; during a recording the
            // capture keeps going.
            CaptureScreenRecorder.getInstance(appContext).releaseScreenShot();
        }
    }

    /**
     * 截图错误
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotError(ScreenShotError event) {
        Logger.e("CaptureScreenRecorder", "float --> ScreenShotError()...");
        boolean isHidden = (boolean) PrefsHelper.getPref(appContext, "pref_hide_suspension_key", false);
        if (!isHidden || !CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            // Same rule as ScreenShotCompleted, so a failed shot restores the overlays in the same
            // cases a successful one does.
            updateVisibility(true);
        }
        if (CaptureScreenRecorder.getInstance(appContext).isFromFloatBall() && !CaptureScreenRecorder.getInstance(appContext).isRecording()) {
            CaptureScreenRecorder.getInstance(appContext).releaseScreenShot();
        }
    }

    /**
     * Returns this so items can be chained; the menu is unchanged until buildPrimaryMenu runs.
     */
    public FloatManager addPrimaryItem(FloatMenuItem menu) {
        primaryMenuItems.add(menu);
        return this;
    }

    public FloatManager addSecondaryItem(FloatMenuItem menu) {
        secondaryMenuItems.add(menu);
        return this;// builder pattern
    }

    /**
     * Rebuilds topMenu from the whole list; items added after this call show only after another
     * build.
     */
    public void buildPrimaryMenu() {
        refreshPrimaryMenu();
    }

    public void buildSecondaryMenu() {
        refreshSecondaryMenu();
    }

    /**
     * Closing is left to the menu group itself; the group stays attached until a detach call.
     */
    public void dismissPrimaryMenu() {
        topMenu.closeMenu(); // 由 FloatMenuGroup 管理他的隐藏
    }

    public void dismissSecondaryMenu() {
        bottomMenu.closeMenu();
    }

    public void updateScreenSize() {
        // On older APIs the display's deprecated width and height getters give the same two
        // values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        } else {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        }

    }

    /*小球的大小*/
    public int getBallSize() {
        return floatBall.getSize();
    }

    /*面板的点位置 (0,0) 为左上角*/
    public Point getPanelPoint() {
        return panelLayout.getPoint();
    }

    /*面板的大小*/
    public int getPanelSize() {
        return panelLayout.getSize();
    }

    public int getStatusBarHeight() {
        return statusBar.getStatusBarHeight();
    }


    /**
     * A second call, or a call before show, returns at once.
     */
    public void hide() {
        Logger.d("floatView", "float ------> hide() start  isShowing = " + isShowing);
        if (!isShowing) {
            return;
        }
        isShowing = false;
        // Unsubscribing first stops recording events from reaching views that are about to be
        // detached.
        unregisterEventBus();
        floatBall.detachFromWindow(windowManager);
        topMenu.detachFromWindow(windowManager);
        bottomMenu.detachFromWindow(windowManager);
        statusBar.detachFromWindow(windowManager);
        panelLayout.detachFromWindow(windowManager);
        // Both menu groups are released, so this instance should not be shown again; a later
        // getInstance builds a fresh one.
        topMenu.release();
        bottomMenu.release();
        // Also resets the live-enabled preference to false on every hide.
        PrefsHelper.putPref(appContext, "pref_enable_live_key", false);
        // Drops the singleton, so the next getInstance builds a new manager with new views and
        // menus.
        sInstance = null;
        Logger.d("floatView", "float -----> hide()  end...");
    }

    /**
     * Re-reads the display size after rotation and then repositions the ball against the new size.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        updateScreenSize();
        showBall();
    }

    public void refreshMenuVisibility() {
        if (!PermissionHelper.hasOverlayPermission(appContext)) {
            return;
        }
        // While recording, the recording menu wins if it has items; otherwise the main menu opens;
        // with both lists empty only the callback fires.
        if (CaptureScreenRecorder.getInstance(appContext).isRecording() && secondaryMenuItems != null && secondaryMenuItems.size() > 0) {
            topMenu.detachFromWindow(windowManager);
            bottomMenu.attachToWindow(windowManager);
        } else if (primaryMenuItems != null && primaryMenuItems.size() > 0) {
            bottomMenu.detachFromWindow(windowManager);
            topMenu.attachToWindow(windowManager);
        } else {
            if (callback != null) callback.onFinished();
        }
    }

    /*重置球的位置*/
    public void resetBallPosition() {
        floatBall.resetPosition();
    }

    /**
     * 显示小球, 重新定位小球 , 并隐藏顶部和底部的 FloatMenuGroup
     */
    public void showBall() {
        // Does nothing without overlay permission; otherwise makes the ball visible, moves it with
        // relocate and closes both menus.
        if (!PermissionHelper.hasOverlayPermission(appContext)) {
            return;
        }
        floatBall.setVisibility(View.VISIBLE);
        floatBall.relocate();
        topMenu.detachFromWindow(windowManager);
        bottomMenu.detachFromWindow(windowManager);
    }

}
