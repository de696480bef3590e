package screen.recorder.modules.live;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import screen.recorder.location.LocationClientManager;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.standin.YoutubeApiServer;

/** The live screens' outside world (the YouTube API stand-in, a Google account) and waiting for their threads. */
class LiveTools {

    static final String ACCOUNT = "me@gmail.com";

    /** Starts the YouTube API stand-in, points the app at it and puts a Google account on the device. */
    static YoutubeApiServer youtube() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YoutubeApiServer api = new YoutubeApiServer();
        PrefsHelper.putPref(app, "ytb_root_url", api.getRootUrl());
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        return api;
    }

    /** The create screen of a signed-in user (as the sign-in screen leaves it). */
    static Activity signedInCreateScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationClientManager.getInstance(app).connect(null);
        waitFor("sign-in", () -> LocationClientManager.getInstance(app).isConnected());
        PrefsHelper.putPref(app, "ytb_accountName", ACCOUNT);
        return Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
    }

    /** Starts the activity the given one started last, as Android would. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
