/*
 * Process-wide entry point that wires the SDK together. initialize(Context) stores the context,
 * starts Firebase, creates the config manager, initializes AdSdkAdManager, and then starts a
 * background read of the "boolean_debug_log" setting. Activity registration is forwarded to
 * AdSdkAdManager, and low-memory handling is forwarded to the config manager.
 */
package com.adsdk.common;

import android.app.Activity;
import android.content.Context;

import com.adsdk.ads.AdSdkAdManager;
import com.adsdk.common.config.AdSdkConfigErrorCode;
import com.adsdk.common.config.AdSdkConfigManager;
import com.google.firebase.FirebaseApp;

public class AdSdkManager {
	private static final String TAG = "AdSdkManager";

	private Context mContext;

	private AdSdkConfigManager mAdSdkConfigManager;

	/**
	 * Holder class gives lazy creation, and the JVM's class initialization makes it happen only
	 * once.
	 */
	private static class AdSdkManagerHolder {
		private static final AdSdkManager INSTANCE = new AdSdkManager();
	}

	AdSdkManager() {

	}

	public static final AdSdkManager getInstance() {
		return AdSdkManagerHolder.INSTANCE;
	}

	public AdSdkConfigManager getConfigManager() {
		return mAdSdkConfigManager;
	}

	public Context getContext() {
		return mContext;
	}

	public void handleLowMemory() {
		if (mAdSdkConfigManager != null) {
			mAdSdkConfigManager.clean();
		}
	}

	public void initLogConfig() {
			// The lookup runs on a new thread. The listener can only turn debug logging on: false,
			// null or a failed fetch leaves the current flag as it was.
			Thread initLogConfigThread = new Thread() {
				@Override
				public void run() {
					super.run();
					if (mAdSdkConfigManager != null) {
						mAdSdkConfigManager.getBoolean("boolean_debug_log",
								new AdSdkConfigManager.AdSdkConfigListener<Boolean>() {
									@Override
									public void onUpdateSuccess(AdSdkConfigManager.ConfigType type, String key, Boolean value) {
										if(value != null && value) {
											AdSdkLog.enableDebug(value);
										}
									}
									@Override
									public void onUpdateFailed(AdSdkConfigManager.ConfigType type, String key,
											AdSdkConfigErrorCode error) {

									}

									@Override
									public void onCacheSuccess(AdSdkConfigManager.ConfigType type, String key, Boolean value) {

									}
								});
					}
				}
			};
			initLogConfigThread.start();
	}

	public void initialize(Context context) {
		// Reference comparison: a repeat call with the same context does nothing. A different
		// context reruns the Firebase and ad-manager setup but keeps the first config manager.
		if (mContext != context) {
			mContext = context;
			FirebaseApp.initializeApp(mContext);
			if (mAdSdkConfigManager == null) {
				mAdSdkConfigManager = new AdSdkConfigManager(mContext);
			}
			AdSdkAdManager.init(mContext);
			// Must come after the config manager is created, because the thread does nothing while
			// it is still null.
			initLogConfig();
		}
	}

	public void registerActivity(Activity activity) {
		AdSdkAdManager.getInstance().registerActivity(activity);
	}

	public void unRegisterActivity(Activity activity) {
		AdSdkAdManager.getInstance().unregisterActivity(activity);
	}


	/**
	 * Only forwards to AdSdkAdManager; it does not set mContext or create the config manager.
	 */
	public void initialize(Activity activity) {
		AdSdkAdManager.getInstance().initialActivitySdk(activity);
	}

}
