package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (not served): keeps the collection switch and writes what it
 * would report to the log.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        if (enabled) {
            Log.i("Crashlytics", key + " = " + value);
        }
    }

    public void recordException(Throwable throwable) {
        if (enabled) {
            Log.w("Crashlytics", "non-fatal", throwable);
        }
    }
}
