// Stand-in for MoPub's com.mopub.common.SdkInitializationListener (MoPub SDK not used: no ad network here).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
