/*
 * Sends each analytics event, with optional parameters, to both Firebase Analytics and Facebook
 * App Events, using the application context. A null context drops the event silently. logEvent
 * passes null parameters. Each sink catches its own exceptions, so a failure in one still lets the
 * other log.
 */
package screen.recorder.prefs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    public static void logEvent(Context context, String event) {
        logEventWithParams(context, event, null);
    }

    public static void logEventWithParams(Context context, String event, Bundle params) {
        if (context == null) {
            return;
        }

        Context appCtx = context.getApplicationContext();
        // Firebase is called first, but its exceptions are caught inside logFirebaseEvent, so the
        // Facebook call below still runs.
        logFirebaseEvent(appCtx, event, params);

        logFacebookEvent(appCtx, event, params);
    }

    private static void logFacebookEvent(Context context, String event, Bundle params) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            // With no parameters the one-argument overload is used instead of passing a null
            // Bundle.
            if (params != null) {
                logger.logEvent(event, params);
            } else {
                logger.logEvent(event);
            }
        } catch (Exception e) {
            Log.e(AnalyticsLogger.class.getSimpleName(), "Exception happens during add FB Event.");
        }
    }

    private static void logFirebaseEvent(Context context, String event, Bundle params) {
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            // A null Bundle is accepted here, so no branch is needed.
            analytics.logEvent(event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
