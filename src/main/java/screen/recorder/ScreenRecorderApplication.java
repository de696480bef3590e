/*
 * Application class that sets up process-wide services once per process. attachBaseContext
 * installs multidex. onCreate then publishes the static instance and starts, in order: app
 * settings, the ad SDKs, crash reporting, Facebook event logging, screen-size data and device
 * info. It then records the first subscription-related timestamp and starts the job through
 * JobServiceHelper. On low memory it notifies the ad SDK and destroys the ad for every
 * LocalAdConfig constant.
 */
package screen.recorder;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import android.content.Context;

import com.adsdk.ads.AdLoadHelper;
import com.adsdk.common.AdSdkLog;
import com.adsdk.common.AdSdkManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mopub.common.MopubInitialHelper;

import screen.recorder.prefs.AppInitializer;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.prefs.ScreenSizeUtils;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.CrashReporter;
import screen.recorder.utils.JobServiceHelper;
import screen.recorder.utils.LocalAdConfig;

public class ScreenRecorderApplication extends MultiDexApplication {

    /**
     * Null until onCreate runs, so code reached from attachBaseContext or earlier gets null from
     * getInstance.
     */
    private static ScreenRecorderApplication instance;

    public static ScreenRecorderApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex files are loaded before onCreate touches
        // classes that may live in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the setup calls below because the preference step reads it back through
        // getInstance().
        instance = this;

        AppInitializer.getInstance().init(this);
        AdSdkManager.getInstance().initialize(getApplicationContext());

        MopubInitialHelper.initMopubSdk("YOUR_MOPUB_AD_UNIT_ID",
                () -> AdSdkLog.v("onInitializationFinished"));

        CrashReporter.getInstance().init(getApplicationContext());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Facebook setup errors are printed and swallowed, so they don't stop the later startup
        // steps.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ScreenSizeUtils.init(getApplicationContext());
        // Caches the device info that error reports read.
        AppUtils.getDeviceInfo(getApplicationContext());
        try {
            // Writes only while the stored value is still the default 0, so the first recorded
            // time survives later launches: stored 0 becomes the current millis, and a nonzero
            // value is kept. Any exception, such as a stored value that is not a Long, is printed
            // and ignored.
            if (((Long) PrefsHelper.getPref(ScreenRecorderApplication.getInstance(), "pref_long_first_time_for_sub", Long.valueOf(0L))).longValue() == 0L) {
                PrefsHelper.putPref(ScreenRecorderApplication.getInstance(), "pref_long_first_time_for_sub", System.currentTimeMillis());
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        JobServiceHelper.startPermanentJob(this);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        AdSdkManager.getInstance().handleLowMemory();

        LocalAdConfig[] values = LocalAdConfig.values();
        // Every LocalAdConfig constant is passed to AdLoadHelper.destroyAd in turn.
        for (LocalAdConfig value : values) {
            AdLoadHelper.destroyAd(value);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


}
