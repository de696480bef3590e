/*
 * Static wrappers around android.util.Log that prefix every message with the caller's source file
 * and line, taken from the current thread's stack. Verbose, debug and info output is written only
 * while the shared volatile debug flag is on; warn, error and wtf always reach Log. Tags are
 * wrapped in Tag, which puts "AdSdkLog" in front of the given text. The String-plus-Throwable
 * overloads fold the exception message into the text and hand it to the plain String versions,
 * instead of passing the Throwable to Log.
 */
package com.adsdk.common;

import android.util.Log;

public final class AdSdkLog {
    /**
     * Prefix for every tag, and the tag itself for the no-argument v() and printThreadStackTrace.
     */
    private static final String TAG = "AdSdkLog";

    public static final int DEFAULT_VALUE = 0;


    /**
     * Created lazily; getCodeAddress reads this class's name through it.
     */
    private static AdSdkLog mInstance;

    /**
     * Volatile so a value set by enableDebug on a background thread is seen by logging calls on
     * other threads.
     */
    private static volatile boolean mDebug = false;

    public static void enableDebug(boolean debug) {
        mDebug = debug;
    }

    public static boolean isDebug() {
        return mDebug;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static AdSdkLog getInstance() {
        if (null == mInstance) {
            mInstance = new AdSdkLog();
        }
        return mInstance;
    }

    /**
     * Returns text like "[ Foo.java:42 ]" for the first frame that is not native, not in Thread
     * and not in AdSdkLog, which skips the logger's own frames. Returns null when no such frame
     * exists, and that then prints as "null" inside the message.
     */
    private static String getCodeAddress() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (null == traceElements) {
            return null;
        }
        // Find the first stack trace element that points to actual code (e.g.,
        // ignore any stack trace items from the Thread or LOG classes).
        for (StackTraceElement traceElement : traceElements) {
            if (!traceElement.isNativeMethod()
                    && !traceElement.getClassName().equals(Thread.class.getName())
                    && !traceElement.getClassName().equals(
                    AdSdkLog.getInstance().getClass().getName())) {
                return "[ " + traceElement.getFileName() + ":" + traceElement.getLineNumber() + " ]";
            }
        }
        return null;
    }

    public final static class Tag {
        final String mValue;

        public Tag(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            // Tag("Net") gives "AdSdkLogNet", and the empty tag used by v(String) gives just
            // "AdSdkLog".
            return TAG + mValue;
        }
    }

    public static void v(String msg) {
        v("", msg);
    }

    public static int v(String tag, String msg) {
        return v(new Tag(tag), msg);
    }

    /**
     * With debug off, returns 0 without building the message or calling getCodeAddress; otherwise
     * returns what Log.v returns.
     */
    public static int v(Tag tag, String msg) {
        if (mDebug) {
            return Log.v(tag.toString(), getCodeAddress() + " - "
                    + msg);
        }
        return 0;
    }

    public static int d(String tag, String msg) {
        return d(new Tag(tag), msg);
    }

    public static int d(Tag tag, String msg) {
        if (mDebug) {
            return Log.d(tag.toString(), getCodeAddress() + " - "
                    + msg);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        return i(new Tag(tag), msg);
    }

    public static int i(Tag tag, String msg) {
        if (mDebug) {
            return Log.i(tag.toString(), getCodeAddress() + " - "
                    + msg);
        }
        return 0;
    }

    public static int w(String tag, String msg) {
        return w(new Tag(tag), msg);
    }

    /**
     * No debug check, so warnings are always written; the error and wtf overloads below behave the
     * same way.
     */
    public static int w(Tag tag, String msg) {
        return Log.w(tag.toString(), getCodeAddress() + " - "
                + msg);
    }

    public static int e(String tag, String msg) {
        return e(new Tag(tag), msg);
    }

    public static int e(Tag tag, String msg) {
        return Log.e(tag.toString(), getCodeAddress() + " - "
                + msg);
    }

    public static int wtf(String tag, String msg) {
        return wtf(new Tag(tag), msg);
    }

    public static int wtf(Tag tag, String msg) {
        return Log.wtf(tag.toString(), getCodeAddress() + " - "
                + msg);
    }

    public static int wtfStack(String tag, String msg) {
        return wtfStack(new Tag(tag), msg);
    }

    /**
     * Produces the same output as wtf(Tag, String); no stack trace is added despite the name.
     */
    public static int wtfStack(Tag tag, String msg) {
        return Log.wtf(tag.toString(), getCodeAddress() + " - " + msg);
    }

    /**
     * Unlike the String overload, passes the Throwable to Log so its stack trace is added, and
     * only when debug is on.
     */
    public static int v(Tag tag, String msg, Throwable tr) {
        if (mDebug) {
            return Log.v(tag.toString(), getCodeAddress() + " - " + msg, tr);
        }
        return 0;
    }

    /**
     * When the Throwable has no message, its stack trace goes to standard error even with debug
     * off, and placeholder text is used. The code address is computed here and again in v(Tag,
     * String), so the final line carries it twice. The d, i, w, e and wtf String overloads below
     * do the same at their own levels.
     */
    public static int v(String tag, String msg, Throwable tr) {
        String exceptionMsg = tr.getMessage();
        if (exceptionMsg == null) {
            tr.printStackTrace();
            exceptionMsg = "no exception msg!";
        }
        return v(tag, getCodeAddress() + " Excetpion: " + exceptionMsg + " msg: " + msg);
    }

    public static int d(Tag tag, String msg, Throwable tr) {
        if (mDebug) {
            return Log.d(tag.toString(), getCodeAddress() + " - " + msg, tr);
        }
        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        String exceptionMsg = tr.getMessage();
        if (exceptionMsg == null) {
            tr.printStackTrace();
            exceptionMsg = "no exception msg!";
        }
        return d(tag, getCodeAddress() + " Excetpion: " + exceptionMsg + " msg: " + msg);
    }

    public static int i(Tag tag, String msg, Throwable tr) {
        if (mDebug) {
            return Log.i(tag.toString(), getCodeAddress() + " - " + msg, tr);
        }
        return 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        String exceptionMsg = tr.getMessage();
        if (exceptionMsg == null) {
            tr.printStackTrace();
            exceptionMsg = "no exception msg!";
        }
        return i(tag, getCodeAddress() + " Excetpion: " + exceptionMsg + " msg: " + msg);
    }

    public static int w(Tag tag, String msg, Throwable tr) {
        return Log.w(tag.toString(), getCodeAddress() + " - " + msg, tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        String exceptionMsg = tr.getMessage();
        if (exceptionMsg == null) {
            tr.printStackTrace();
            exceptionMsg = "no exception msg!";
        }
        return w(tag, getCodeAddress() + " Excetpion: " + exceptionMsg + " msg: " + msg);
    }

    public static int e(Tag tag, String msg, Throwable tr) {
        return Log.e(tag.toString(), getCodeAddress() + " - " + msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        String exceptionMsg = tr.getMessage();
        if (exceptionMsg == null) {
            tr.printStackTrace();
            exceptionMsg = "no exception msg!";
        }
        return e(tag, getCodeAddress() + " Excetpion: " + exceptionMsg + " msg: " + msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        String exceptionMsg = tr.getMessage();
        if (exceptionMsg == null) {
            tr.printStackTrace();
            exceptionMsg = "no exception msg!";
        }
        return wtf(tag, getCodeAddress() + " Excetpion: " + exceptionMsg + " msg: " + msg);
    }

    /**
     * Same message folding as the overloads above, but without a caller message.
     */
    public static int wtf(String tag, Throwable tr) {
        String exceptionMsg = tr.getMessage();
        if (exceptionMsg == null) {
            tr.printStackTrace();
            exceptionMsg = "no exception msg!";
        }
        return wtf(tag, getCodeAddress() + " Excetpion: " + exceptionMsg);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Calls Log.isLoggable directly and ignores the debug flag.
     */
    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    // Log priority levels, same values as android.util.Log.
    public static final int ASSERT = 7;

    public static final int DEBUG = 3;

    public static final int ERROR = 6;

    public static final int INFO = 4;

    public static final int VERBOSE = 2;

    public static final int WARN = 5;


    public static void printThreadStackTrace() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // number starts at -3 and is incremented before each check, so the first three frames get
        // -2, -1 and 0 and are dropped, and the fourth frame is printed as 1.
        int number = -3;
        String traceInfo = "\n-------------------------------------------------------------";
        for (StackTraceElement stackTraceElement : traceElements) {
            number++;
            if (number > 0) {
                traceInfo += "\n" + number + "\t" + stackTraceElement;
            }
        }
        traceInfo += "\n-------------------------------------------------------------";
        // The text is built even when debug is off, but it is only logged when debug is on.
        if (mDebug) {
            Log.v(TAG, traceInfo);
        }

    }

    /**
     * Logs only the caller's location, with no message.
     */
    public static void v() {
        if (mDebug) {
            Log.v(TAG, getCodeAddress());
        }
    }
}
