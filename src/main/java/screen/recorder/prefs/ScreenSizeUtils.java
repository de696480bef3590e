package screen.recorder.prefs;

import android.content.Context;

import screen.recorder.utils.AppUtils;

/**
 * Keeps the version code of the last run, so the main screen can tell an update from a normal launch.
 */
public class ScreenSizeUtils {
    private static final String KEY_VERSION_CODE = "pref_version_code";
    // The version code stored before this process started; read once at application start.
    private static int launchVersionCode = -1;

    public static void init(Context context) {
        launchVersionCode = (Integer) PrefsHelper.getPref(context, KEY_VERSION_CODE, 0);
    }

    /** True while the running version has not been saved yet. */
    public static boolean isNewVersion(Context context) {
        return (Integer) PrefsHelper.getPref(context, KEY_VERSION_CODE, 0) != AppUtils.getVersionCode(context);
    }

    public static void saveVersionCode(Context context) {
        PrefsHelper.putPref(context, KEY_VERSION_CODE, AppUtils.getVersionCode(context));
    }

    /** True when this process started with another version's code stored (a new install or an update). */
    public static boolean isVersionChanged(Context context) {
        if (launchVersionCode < 0) {
            init(context);
        }
        return launchVersionCode != AppUtils.getVersionCode(context);
    }
}
