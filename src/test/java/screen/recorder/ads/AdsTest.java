package screen.recorder.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import screen.recorder.AppStart;
import screen.recorder.R;
import screen.recorder.modules.main.AdSplashActivity;
import screen.recorder.modules.main.NativeAdManager;
import screen.recorder.prefs.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;

    /** A device with Play services, where ads are shown to users without premium. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private AdSplashActivity splashAfterAdRequest() {
        NativeAdManager.getInstance(app).requestAd(app);
        shadowOf(Looper.getMainLooper()).idle();
        AdSplashActivity activity = Robolectric.buildActivity(AdSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void splashShowsTheAdAndSkipClosesIt() {
        AdSplashActivity activity = splashAfterAdRequest();
        assertTrue(AppStart.visibleTexts(activity.findViewById(R.id.adContainer)).contains("Local sample ad"));
        activity.findViewById(R.id.adSkip).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void premiumShowsNoSplashAd() {
        PrefsHelper.putPref(app, "pref_messages_premium", 1);
        AdSplashActivity activity = splashAfterAdRequest();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adContainer)).getChildCount());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
