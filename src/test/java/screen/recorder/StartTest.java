package screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import screen.recorder.floatwindow.FloatManager;
import screen.recorder.modules.floatview.floatball.FloatBall;

import screen.recorder.modules.main.GuideActivity;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.modules.main.SplashActivity;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.testing.RecorderSingletons;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // the notification and the float ball keep an earlier test's application
        RecorderSingletons.reset();
        ReflectionHelpers.setStaticField(FloatManager.class, "sInstance", null);
    }

    @Test
    public void firstLaunchShowsTheGuide() {
        Activity screen = AppStart.launch();
        assertEquals(GuideActivity.class, screen.getClass());
        assertEquals(ScreenRecorderApplication.class, RuntimeEnvironment.getApplication().getClass());
    }

    /** An app that an earlier launch set up: guide seen, permissions and the overlay granted. */
    private static Application setUpApp() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.putPref(app, "pref_app_start_first_time", false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        return app;
    }

    @Test
    public void laterLaunchOpensTheMainScreen() {
        Application app = setUpApp();
        // With notifications on, a set-up app only starts its service; with them off it opens the main screen.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main screen opens, with the day's subscription offer over it.
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(MainActivity.class.getName()));
    }

    @Test
    public void launchWhileSetUpKeepsTheFloatBall() {
        Application app = setUpApp();
        FloatManager.getInstance(app).show();
        // with notifications on, the splash starts the service and closes at once; the ball comes back 100 ms later
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().stream().anyMatch(v -> v instanceof FloatBall));
    }
}
