// Stand-in for the in-house SDK's com.base.sdk.receiver.InstallReferrerReceiver (install channel from the
// Play install referrer). No referrer here: every install is the Play channel 10001.
package com.base.sdk.receiver;

import android.content.Context;

public class InstallReferrerReceiver {
    public static int getChannel(Context context) {
        return 10001;
    }
}
