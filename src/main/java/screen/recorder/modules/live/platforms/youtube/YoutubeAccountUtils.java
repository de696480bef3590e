package screen.recorder.modules.live.platforms.youtube;

import android.content.Context;

import com.google.api.services.youtube.YouTube;

import screen.recorder.prefs.PrefsHelper;

public class YoutubeAccountUtils {

    /**
     * OAuth scopes requested for the YouTube account
     */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube",
            "https://www.googleapis.com/auth/youtube.force-ssl"};

    /**
     * Returns an empty string when no account has been stored.
     */
    public static String getAccountName(Context context) {
        return (String) PrefsHelper.getPref(context, "ytb_accountName", "");
    }

    /**
     * Store google account name to shared-preferences
     */
    public static void setAccountName(Context context, String accountName) {
        PrefsHelper.putPref(context, "ytb_accountName", accountName);
    }

    /**
     * Root url of the YouTube Data API server: YouTube's, unless the setting names another (the tests
     * point it at the stand-in server on this machine).
     */
    public static String getRootUrl(Context context) {
        return (String) PrefsHelper.getPref(context, "ytb_root_url", YouTube.DEFAULT_ROOT_URL);
    }
}
