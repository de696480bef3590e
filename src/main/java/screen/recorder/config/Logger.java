/*
 * Thin static wrappers over android.util.Log that all share one tag-and-message signature.
 */
package screen.recorder.config;

import android.util.Log;

/**
 * Log output of the recorder; the levels are called under several names, each writes to logcat.
 */
public class Logger {

    /**
     * log, d and debug all write at debug level.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * i, info and logInfo all write at info level.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * e and error write at error level; w is the only call that writes a warning.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
