/*
 * Logs errors through Log.e only while enabled is true, logging a null message as an empty one.
 */
package screen.recorder.utils;

import android.util.Log;

public class DebugLog {

    public static int logLevel;
    public static boolean enabled = logLevel > 0;

    public static void error(String tag, String msg) {
    	if (enabled) {
            if (msg == null) msg = "";
            Log.e(tag, msg);
    	}
    }
}
