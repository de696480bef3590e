// Stand-in for the MoPub fork's com.mopub.common.MopubInitialHelper (wrapper of MoPub.initializeSdk).
// No ad network here: initialization finishes at once, on the main thread.
package com.mopub.common;

import android.os.Handler;
import android.os.Looper;

public class MopubInitialHelper {
    private static boolean initialized;

    public static void initMopubSdk(String adUnitId, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
