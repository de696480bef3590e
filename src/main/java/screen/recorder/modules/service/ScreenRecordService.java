/*
 * Runs the work that follows a recording and watches the device while a recording is in progress.
 * EventBus events arrive on the main thread and become messages for ServiceHandler, which runs on
 * its own HandlerThread started in onCreate. Clip merges go one step further, onto taskExecutor. A
 * finished file, either merged or delivered by RecordingSaved, passes through saveRecordedFile,
 * the media scanner, the database and finally the completed page, and a progress popup is shown
 * and hidden along the way. Screen-off, shutdown and low storage stop recording, while low battery
 * only warns.
 */
package screen.recorder.modules.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.utils.ToastMaker;
import screen.recorder.R;
import screen.recorder.Thirdparty.popup.ScPopupDialogManager;
import screen.recorder.common.session.track.SessionTracker;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.config.Logger;
import screen.recorder.storage.FileUtils;
import screen.recorder.dao.entity.Video;
import screen.recorder.database.DaoUtil;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.modules.event.BasicsCaptureStop;
import screen.recorder.modules.event.CheckDeviceSpaceEvent;
import screen.recorder.modules.event.RecordingCompleted;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingSaved;
import screen.recorder.modules.event.RecordingStop;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshPlayVideoPage;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.modules.screen.RecordingCompletedActivity;
import screen.recorder.modules.screen.merge.Mp4Merger;
import screen.recorder.notification.RecorderNotification;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.VideoQueryHelper;
import screen.recorder.utils.asynctask.AsyncTaskEx;
import screen.recorder.utils.asynctask.AsyncTaskQueue;

public class ScreenRecordService extends Service {

    private static final String TAG = "CaptureScreenRecorder";

    // Messages handled by ServiceHandler
    private static final int MSG_SESSION_HEARTBEAT = 0;
    private static final int MSG_COMPOSE_MP4_FILE = 2;
    private static final int MSG_CHECK_REMAINDER_SPACE = 3;
    private static final int MSG_SHOW_SAVE_DIALOG = 4;
    private static final int MSG_HIDE_SAVE_DIALOG = 5;
    private static final int MSG_SCREEN_OFF = 6;
    private static final int MSG_BATTERY_LOW = 7;

    /**
     * Runs merge tasks off the handler thread; it is created in onCreate and cancelled in
     * onDestroy.
     */
    private AsyncTaskQueue taskExecutor;
    /**
     * Kept only so onDestroy can quit the HandlerThread's looper and end that thread.
     */
    private Looper serviceLooper;
    /**
     * All posted and delayed messages go through this handler; it is null until onCreate, which is
     * why most callers check it.
     */
    private ServiceHandler serviceHandler;
    /**
     * Non-null exactly while the system receiver is registered, so it doubles as the registration
     * flag.
     */
    private BroadcastReceiver systemEventReceiver = null;

    /**
     * The isRegistered checks make register and unregister idempotent, since EventBus throws when
     * one subscriber is registered twice.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The null check keeps a second call from registering a duplicate receiver.
     */
    private void registerSystemReceiver() {
        if (systemEventReceiver == null) {
            systemEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (TextUtils.isEmpty(action)) {
                        return;
                    }

                    // Screen-off and low-battery are handed to the handler thread instead of being
                    // handled on the main thread, where dynamically registered receivers run.
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        if (null != serviceHandler) {
                            serviceHandler.sendEmptyMessage(MSG_SCREEN_OFF);
                        }
                    } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                        if (null != serviceHandler) {
                            serviceHandler.sendEmptyMessage(MSG_BATTERY_LOW);
                        }
                    } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                        // Shutdown is handled inline rather than queued, so the stop is issued
                        // before onReceive returns.
                        if (CaptureScreenRecorder.getInstance(getApplicationContext()).isRecording()) {
                            CaptureScreenRecorder.getInstance(getApplicationContext()).stopRecord();
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);
            registerReceiver(systemEventReceiver, intentFilter);
        }
    }

    /**
     * Starts or cancels the periodic free-space check. Starting first removes any pending check,
     * so repeated start events leave a single 10-second chain. Stopping removes the pending
     * message, which ends the chain because each check schedules the next one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void CheckDeviceSpaceEvent(CheckDeviceSpaceEvent spaceEvent) {
        Logger.info(TAG, "---------------> CheckDeviceSpaceEvent()...");
        if (spaceEvent == null) {
            return;
        }

        if (spaceEvent.isCheck()) {
            if (null != serviceHandler && serviceHandler.hasMessages(MSG_CHECK_REMAINDER_SPACE)) {
                serviceHandler.removeMessages(MSG_CHECK_REMAINDER_SPACE);
            }

            if (null != serviceHandler) {
                serviceHandler.sendEmptyMessageDelayed(MSG_CHECK_REMAINDER_SPACE, 10000);
            }

            Logger.info(TAG, "start check   ----------> MSG_CHECK_REMAINDER_SPACE");
        } else {
            if (null != serviceHandler && serviceHandler.hasMessages(MSG_CHECK_REMAINDER_SPACE)) {
                serviceHandler.removeMessages(MSG_CHECK_REMAINDER_SPACE);
                Logger.info(TAG, "remove   ----------> MSG_CHECK_REMAINDER_SPACE");
            }
        }
    }

    /**
     * Ends a basics-mode capture by announcing RecordingStop and then packing the clip paths and
     * the output path into a MSG_COMPOSE_MP4_FILE message. serviceHandler is used without a null
     * check, so this depends on onCreate having run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BasicsCaptureStop(BasicsCaptureStop basicsCaptureStop) {
        Logger.info(TAG, "-----------> BasicsCaptureStop()...");
        if (basicsCaptureStop == null) {
            return;
        }

        EventBus.getDefault().post(new RecordingStop());
        AnalyticsLogger.logEvent(getApplicationContext(), "recorder_stop_basics");
        Message message = serviceHandler.obtainMessage();
        Bundle bundle = new Bundle();
        // The keys temp_file and out_file must match the ones read in handleMessage.
        bundle.putStringArrayList("temp_file", basicsCaptureStop.getClipLists());
        bundle.putString("out_file", basicsCaptureStop.getOutFilePath());
        message.what = MSG_COMPOSE_MP4_FILE;
        message.setData(bundle);
        serviceHandler.sendMessage(message);
    }

    /**
     * A file saved outside the merge path goes through the same saveRecordedFile steps as a merged
     * one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingSaved(RecordingSaved recordingSaved) {
        Logger.debug(TAG, "float --> RecordingSaved()...");
        saveRecordedFile(recordingSaved.getFile());
    }

    /**
     * Shows the saving popup, asks the media scanner for the file's uri, then completes a Video
     * and inserts it. The outcome is decided only in the scan callback, so this method returns
     * before the save is done.
     */
    private void saveRecordedFile(File recordedFile) {
        Logger.debug(TAG, "saveFile()...  enter  file = " + recordedFile);
        // A null or missing file ends the flow with RecordingError; no popup has been shown yet,
        // so nothing needs hiding.
        if (null == recordedFile || !recordedFile.exists()) {
            EventBus.getDefault().post(new RecordingError());
            return;
        }

        final String path = recordedFile.getAbsolutePath();
        final String fileName = recordedFile.getName();
        if (null != serviceHandler) {
            serviceHandler.sendEmptyMessage(MSG_SHOW_SAVE_DIALOG);
        }
        String[] paths = new String[]{path};
        // A null mime type lets the scanner infer the type from the file; the uri it reports is
        // how the Video is looked up.
        MediaScannerConnection.scanFile(getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Video video = VideoQueryHelper.getInstance(getApplicationContext()).findVideo(uri);
                if (null != video) {
                    // Fields the media store lacks are filled here: the recorder's orientation at
                    // save time, the file name, and zeroed play and share counters.
                    video.orientation = String.valueOf(CaptureScreenRecorder.getInstance(getApplicationContext()).getRecordOrientation());
                    video.displayName = fileName;
                    video.type = "video";
                    video.playCount = 0;
                    video.shareCount = 0;
                    boolean isInsertSuccess = DaoUtil.insert(getApplicationContext(), video);
                    if (isInsertSuccess) {
                        Bundle params = new Bundle();
                        // Integer division drops the remainder, so a duration of 95400 is logged
                        // as 95.
                        params.putInt("key_video_duration", video.duration / 1000);
                        AnalyticsLogger.logEventWithParams(getApplicationContext(), "screen_recorder_time", params);

                        // Mode 1 is logged as a basics recording; any other value, including the
                        // default 0, is logged as standard.
                        int mode = (int) PrefsHelper.getPref(getApplicationContext(), "pref_record_mode", 0);
                        if (mode == 1) {
                            AnalyticsLogger.logEvent(getApplicationContext(), "recorder_done_basics");
                        } else {
                            AnalyticsLogger.logEvent(getApplicationContext(), "recorder_done_standard");
                        }

                        EventBus.getDefault().post(new RefreshMainVideoPage());
                        EventBus.getDefault().post(new RefreshPlayVideoPage());
                    } else {
                        // On insert failure the popup is hidden here; on success openCompletedPage
                        // hides it, so each path hides it once.
                        serviceHandler.sendEmptyMessage(MSG_HIDE_SAVE_DIALOG);
                    }
                    if (isInsertSuccess) {
                        openCompletedPage(video);
                    }
                    // Posted whether or not the insert succeeded, as long as the scanner found the
                    // video.
                    EventBus.getDefault().post(new RecordingCompleted());
                } else {
                    // An unscanned file is reported, so the popup closes and the recorder resets.
                    serviceHandler.sendEmptyMessage(MSG_HIDE_SAVE_DIALOG);
                    EventBus.getDefault().post(new RecordingError());
                }
            }
        });

        Logger.debug(TAG, "saveFile()...  exit");
    }

    private void openCompletedPage(Video video) {
        if (null != serviceHandler) {
            serviceHandler.sendEmptyMessage(MSG_HIDE_SAVE_DIALOG);
        }

        Intent intent = new Intent();
        intent.setClass(ScreenRecordService.this, RecordingCompletedActivity.class);
        // A Service is not an activity context, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("video", video);
        startActivity(intent);
    }

    /**
     * Every start promotes the service to the foreground with notification id 1000, which
     * startForegroundService in startRecordService requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "service   onStartCommand()...");

        startForeground(1000, RecorderNotification.getInstance(getApplicationContext()).getRecordingNotification());
        AppUtils.scheduleWakeUpAlarm(getApplicationContext());
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * The order is: notification, EventBus subscription, handler thread with its first heartbeat,
     * system receiver, then the task queue.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug(TAG, "service   onCreate()...");

        RecorderNotification.getInstance(getApplicationContext()).showRecordingNotification();
        registerEventBus();

        // All ServiceHandler work runs on this background-priority thread, including popup changes
        // and recorder stops.
        HandlerThread thread = new HandlerThread("service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        if (null != serviceHandler) {
            // The first heartbeat fires at once, and each heartbeat schedules the next one an hour
            // later.
            serviceHandler.sendEmptyMessage(MSG_SESSION_HEARTBEAT);
        }

        registerSystemReceiver();

        taskExecutor = new AsyncTaskQueue(1, 5, 10);
    }

    /**
     * Rotation is passed to the recorder only while recording; otherwise configuration changes are
     * ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (CaptureScreenRecorder.getInstance(getApplicationContext()).isRecording()) {
            CaptureScreenRecorder.getInstance(getApplicationContext()).updateRotation();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    /**
     * The receiver and EventBus are detached first so no new work arrives. Then the pending
     * messages, the looper thread and the queued merge tasks are dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (systemEventReceiver != null) {
            unregisterReceiver(systemEventReceiver);
        }
        unregisterEventBus();

        systemEventReceiver = null;
        if (null != serviceHandler) {
            serviceHandler.removeCallbacksAndMessages(null);
        }

        if (null != serviceLooper) {
            // Quitting ends the HandlerThread, so anything posted to the handler afterwards does
            // not run.
            serviceLooper.quit();
        }

        if (taskExecutor != null) {
            taskExecutor.cancelAll(true);
        }

        if (null != serviceHandler && serviceHandler.hasMessages(MSG_CHECK_REMAINDER_SPACE)) {
            serviceHandler.removeMessages(MSG_CHECK_REMAINDER_SPACE);
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);

        Logger.debug(TAG, "service   onDestroy()...");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.debug(TAG, "onTrimMemory()  level = " + level);

        // Only the most severe trim level stops recording; lower levels are just logged.
        if (level == TRIM_MEMORY_COMPLETE) {
            CaptureScreenRecorder.getInstance(getApplicationContext()).stopRecord();
        }
    }

    /**
     * Dispatches on msg.what on the service's HandlerThread. The heartbeat and the space check
     * keep their chains alive by posting again to this same handler.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SESSION_HEARTBEAT:
                    SessionTracker.getInstance().heartbeat();
                    // 1000 * 3600 ms is one hour.
                    ScreenRecordService.this.serviceHandler.sendEmptyMessageDelayed(MSG_SESSION_HEARTBEAT, 1000 * 3600);
                    break;

                case MSG_SCREEN_OFF:
                    if (CaptureScreenRecorder.getInstance(getApplicationContext()).isRecording()) {
                        CaptureScreenRecorder.getInstance(getApplicationContext()).stopRecord();
                    }
                    break;

                case MSG_CHECK_REMAINDER_SPACE:

                    final int REMAINDER_SPACE = 50;
                    // Free space is measured in whole MB. For example, 52,428,800 bytes /
                    // 1,048,576 = 50, which is <= 50, so the user is warned, recording stops and
                    // the chain ends; at 60 MB the next check is scheduled in 10 s.
                    long remainderSpace = FileUtils.getAvailableExternalSize() / (1024 * 1024);
                    if (remainderSpace <= REMAINDER_SPACE) {

                        CaptureScreenRecorder.getInstance(getApplicationContext()).showStorageLowToast(getApplicationContext());
                        CaptureScreenRecorder.getInstance(getApplicationContext()).stopRecord();
                        serviceHandler.removeMessages(MSG_CHECK_REMAINDER_SPACE);
                        break;
                    }


                    // Removing first leaves exactly one pending check, even if a start event
                    // queued another one in the meantime.
                    ScreenRecordService.this.serviceHandler.removeMessages(MSG_CHECK_REMAINDER_SPACE);
                    ScreenRecordService.this.serviceHandler.sendEmptyMessageDelayed(MSG_CHECK_REMAINDER_SPACE, 10000);
                    break;

                case MSG_BATTERY_LOW:
                    // Low battery only shows a warning; recording continues.
                    ToastMaker.makeText(getApplicationContext(), getString(R.string.battery_not_enough_notice), Toast.LENGTH_LONG).show();
                    break;

                case MSG_SHOW_SAVE_DIALOG:
                    ScPopupDialogManager.getInstance(getApplicationContext()).showCircleProgressBarPopup();
                    break;

                case MSG_HIDE_SAVE_DIALOG:
                    ScPopupDialogManager.getInstance(getApplicationContext()).dismissCircleProgressBarPopup();
                    break;

                // Runs the merge on taskExecutor. A non-empty result path continues into
                // saveRecordedFile, and anything else becomes RecordingError.
                case MSG_COMPOSE_MP4_FILE: {
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        return;
                    }

                    final ArrayList<String> clipLists = bundle.getStringArrayList("temp_file");
                    final String outFilePath = bundle.getString("out_file");

                    AsyncTaskEx<Void, Void, String> task = new AsyncTaskEx<Void, Void, String>() {
                        @Override
                        public String doInBackground(Void... voids) {
                            // Returning the path only on success lets onPostExecute tell the
                            // outcome from the path alone.
                            boolean isSuccess = Mp4Merger.mergeFiles(clipLists, outFilePath);
                            if (isSuccess) {
                                return outFilePath;
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(String path) {
                            // A null or empty path means the merge failed: it is reported as an
                            // error.
                            if (!TextUtils.isEmpty(path)) {
                                saveRecordedFile(new File(path));
                            } else {
                                EventBus.getDefault().post(new RecordingError());
                            }
                        }
                    };

                    // Without an executor the merge is skipped and no event is posted.
                    if (null != taskExecutor) {
                        taskExecutor.execute(task);
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts the service unless it is already running. In that case it returns early, so the
     * floating window is not shown even when forceStart is set.
     */
    public static void startRecordService(Context context, boolean forceStart) {
        try {
            if (AppUtils.isServiceRunning(context, ScreenRecordService.class)) {
                return;
            }

            // From API 26 the service must be started with startForegroundService, and
            // onStartCommand's startForeground call completes that step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ScreenRecordService.class));
            } else {
                context.startService(new Intent(context, ScreenRecordService.class));
            }

            // The floating window appears only when overlay permission is held, nothing is
            // recording, no live stream is running and forceStart is true.
            if (PermissionHelper.hasOverlayPermission(context) && !CaptureScreenRecorder.getInstance(context).isRecording() && !YoutubeManager.getInstance(context).isLive() && forceStart) {
                FloatManager.getInstance(context).show();
            }
        } catch (Exception e) {
            // Any failure to start is only printed; the caller is not told.
            e.printStackTrace();
        }
    }
}
