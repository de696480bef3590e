package screen.recorder.modules.live;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import screen.recorder.location.LocationClientManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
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
        return open(YoutubeCreateLiveActivity.class, null);
    }

    /** Starts the activity the given one started last, as Android would. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return open(classOf(intent), intent);
    }

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Starts a screen; closeAll() ends it as Android would (the live code keeps state in singletons). */
    static Activity open(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    static void closeAll() {
        for (ActivityController<? extends Activity> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        opened.clear();
    }

    /** Waits until the activity has started the given screen, and returns that intent. */
    static Intent started(Activity from, Class<?> screen) throws Exception {
        waitFor(screen.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * After Start has made the broadcast: the create screen asks for capture consent, or with a
     * grant left from an earlier capture it goes straight on to connect the stream.
     */
    static void waitForCapture(Activity create) throws Exception {
        waitFor("the capture consent or the stream", () -> {
            Intent i = shadowOf(create).peekNextStartedActivity();
            return i != null && i.getBooleanExtra("in_order_to_live", false)
                    || YoutubeManager.getInstance(create).getLiveStatus() == YoutubeManager.LiveStatus.CONNECTING;
        });
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The overlay window of the given class the app shows, or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T window(Class<T> type) {
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(v)) return (T) v;
        }
        return null;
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
