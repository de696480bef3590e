package screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import screen.recorder.modules.main.GuideActivity;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.modules.main.SplashActivity;
import screen.recorder.prefs.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsTheGuide() {
        Activity screen = AppStart.launch();
        assertEquals(GuideActivity.class, screen.getClass());
        assertEquals(ScreenRecorderApplication.class, RuntimeEnvironment.getApplication().getClass());
    }

    @Test
    public void laterLaunchOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.putPref(app, "pref_app_start_first_time", false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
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
}
