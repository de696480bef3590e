/*
 * Adds a device description to Crashlytics reports. init stores the description as a custom key,
 * and recordError records a non-fatal report: it puts the same description, an error type and a
 * message into a new Throwable. The description joins the model, API level, screen size in pixels
 * and app version name. Any failure while building it is printed and yields an empty string.
 */
package screen.recorder.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import screen.recorder.ScreenRecorderApplication;

public class CrashReporter {
    /**
     * The single instance is created eagerly. init needs this instance, while recordError is
     * static and needs none.
     */
    private static final CrashReporter INSTANCE = new CrashReporter();

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    /** Tags the reports that follow with the device they come from. */
    public void init(Context context) {
        FirebaseCrashlytics.getInstance().setCustomKey("device_info", buildDeviceInfo(context));
    }

    private static String buildDeviceInfo(Context context) {
        // Stays empty if any step below throws, so callers get an empty description instead of an
        // exception.
        String msg = "";
        try {
            int api = Build.VERSION.SDK_INT;
            String deviceModel = Build.MODEL;
            String packageVersionName = AppUtils.getVersionName(context);
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(dm);
            // Example: a display reporting 1080 by 2340 pixels gives 1080x2340.
            String deviceScreenSize = dm.widthPixels + "x" + dm.heightPixels;
            StringBuffer sb = new StringBuffer("[ScreenRecorder / Android :  / ");
            sb.append(deviceModel + " / ").append(api).append(" / ").append(deviceScreenSize);
            sb.append(" / ").append(packageVersionName);
            sb.append("]");
            msg = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }


    public static void recordError(String errorType, String msg) {
        try{
            // Takes the context from the application instance, so callers without a context can
            // still report.
            String error = "deviceInfo : " + buildDeviceInfo(ScreenRecorderApplication.getInstance()) + "  errorType : " + errorType + "  msg : " + msg;
            // The Throwable is never thrown. It only carries the text and this call's stack trace
            // into the report.
            Throwable throwable = new Throwable(error);
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
