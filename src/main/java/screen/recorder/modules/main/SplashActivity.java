/*
 * Routes each launch to one of three outcomes, and the activity finishes itself in every case.
 * When recording is ready and the recorder notification is enabled, it starts the record service
 * and briefly hides the float window without opening any screen. When isFirstLaunchGuideNeeded
 * says so, it clears the first-time flag and opens GuideActivity. Otherwise it forwards the launch
 * intent to MainActivity, with push fields read from its extras, and launchBillingGuideAndFinish
 * may also open BillingActivity.
 */
package screen.recorder.modules.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.firebase.push.PushData;
import screen.recorder.base.BaseActivity;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.notification.RecorderNotification;
import screen.recorder.modules.service.ScreenRecordService;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;

public class SplashActivity extends BaseActivity {
    private Handler delayHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean isAlias;
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Launched through an activity alias when the component is not SplashActivity itself.
        try {
            isAlias = !getIntent().getComponent().getClassName().endsWith("SplashActivity");
        } catch (Exception e) {
            // A missing component throws here, and the launch is then treated as direct.
            isAlias = false;
            e.printStackTrace();
        }
        if (isAlias) {
            try {
                AnalyticsLogger.logEvent(getApplicationContext(), "open_from_video_edit");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When recording is ready and the notification is enabled, no UI opens. The service
        // starts, and the float window is hidden now and shown again 100 ms later, on a handler
        // of its own: this activity finishes at once and is destroyed before then.
        if (PermissionHelper.isReadyToRecord(this) && RecorderNotification.getInstance(getApplicationContext()).isEnabled()) {
            // onCreate runs on the main thread, so runOnUiThread starts the service at once,
            // before the float window is hidden.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScreenRecordService.startRecordService(SplashActivity.this.getApplicationContext(), false);
                }
            });
            FloatManager.getInstance(getApplicationContext()).hide();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FloatManager.getInstance(SplashActivity.this.getApplicationContext()).show();
                }
            }, 100);
            finish();
        } else if (isFirstLaunchGuideNeeded()) {
            // The first-time flag is cleared before the guide opens, so later launches reach the
            // guide only through the overlay and permission checks on API 23 and up.
            PrefsHelper.put(this, "pref_app_start_first_time", false);
            Intent intent = new Intent(this, GuideActivity.class);
            intent.putExtra("is_alias", isAlias);
            startActivity(intent);
            finish();
        } else {
            AnalyticsLogger.logEvent(getApplicationContext(), "launch_app");
            PushData data = buildPushData();
            // The launch intent itself is retargeted, so all its extras, push keys included,
            // travel on to MainActivity alongside the flags set here.
            Intent intent = getIntent();
            if (intent == null) {
                intent = new Intent();
            }
            intent.setClass(this, MainActivity.class);
            intent.putExtra("launch_sub", false);
            intent.putExtra("is_alias", isAlias);
            // push_data is attached only when the built object has a non-empty target.
            if (!(data == null || TextUtils.isEmpty(data.target) || data.target == "")) {
                intent.putExtra("push_data", data);
            }
            startActivity(intent);
            launchBillingGuideAndFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The finally block finishes the activity whether billing opens, is skipped, or the check
     * throws. The isFinishing check keeps it from being finished twice.
     */
    private void launchBillingGuideAndFinish() {
        try {
            if (AppUtils.isNewDayForSubscription(getApplicationContext()) && !PremiumManager.isSubscriber(getApplicationContext())) {
                Intent intent = new Intent();
                intent.setClass(this, BillingActivity.class);
                intent.putExtra("extra_from", "app_guide");
                intent.putExtra("extra_is_sub", PremiumManager.isSubscriber(getApplicationContext()));
                startActivity(intent);
                AnalyticsLogger.logEvent(getApplicationContext(), "sub_launch_guide");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Returns null only when there are no extras. Otherwise it returns a PushData holding just the
     * fields whose keys appear, each value cast to String, so a listed key with a non-string value
     * throws.
     */
    private PushData buildPushData() {
        if (getIntent().getExtras() == null) {
            return null;
        }
        PushData pushData = new PushData();
        for (String key : getIntent().getExtras().keySet()) {
            Object value = getIntent().getExtras().get(key);
            if (TextUtils.equals(PushData.KEY_ID, key)) {
                pushData.id = (String) value;
            } else if (TextUtils.equals(PushData.KEY_TITLE, key)) {
                pushData.title = (String) value;
            } else if (TextUtils.equals(PushData.KEY_CONTENT, key)) {
                pushData.content = (String) value;
            } else if (TextUtils.equals(PushData.KEY_LINK, key)) {
                pushData.link = (String) value;
            } else if (TextUtils.equals(PushData.KEY_TYPE, key)) {
                pushData.type = (String) value;
            } else if (TextUtils.equals(PushData.KEY_TARGET, key)) {
                pushData.target = (String) value;
            } else if (TextUtils.equals(PushData.KEY_IMAGE, key)) {
                pushData.imageUrl = (String) value;
            } else if (TextUtils.equals(PushData.KEY_EXTRA, key)) {
                pushData.extra = (String) value;
            }
        }
        return pushData;
    }

    /**
     * Reduces to this: true on a first launch; false on later launches below API 23; and from API
     * 23, true when overlay drawing is not allowed or the record permissions are missing. Example:
     * API 29, not a first launch, overlay allowed and record permissions missing gives true.
     */
    private boolean isFirstLaunchGuideNeeded() {
        boolean firstTime = (Boolean) PrefsHelper.get(this, "pref_app_start_first_time", true);
        if (Build.VERSION.SDK_INT < 23 && firstTime) {
            return true;
        }
        if (Build.VERSION.SDK_INT < 23 && !firstTime) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 23 && firstTime) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 23 && !firstTime && !Settings.canDrawOverlays(getApplicationContext())) {
            return true;
        }
        if (Build.VERSION.SDK_INT < 23 || firstTime || PermissionHelper.hasRecordPermissions(getApplicationContext())) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears what is pending on delayHandler. The float-window show of onCreate is not on it,
        // since it must still run after this activity is gone.
        if (this.delayHandler != null) {
            this.delayHandler.removeCallbacksAndMessages(null);
        }
    }
}
