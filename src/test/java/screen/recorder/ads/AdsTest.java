/*
 * Checks the app's ad placements in Robolectric: the splash ad and its skip button, the cached
 * result native ad, the low-memory purge, the float ad screen, the ad row in the video list, and
 * the premium cases with no ads. Tests look for the rendered text "Local sample ad" in the views
 * and advance time through the main looper so posted ad work runs.
 */
package screen.recorder.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.adsdk.ads.AdLoadHelper;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.NativeAd;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import screen.recorder.AppStart;
import screen.recorder.R;
import screen.recorder.modules.floatwindow.FloatAdActivity;
import screen.recorder.modules.main.AdSplashActivity;
import screen.recorder.modules.main.ListsFixtures;
import screen.recorder.modules.main.MainFragment;
import screen.recorder.modules.main.VideoNativeAdLoader;
import screen.recorder.modules.main.VideoListFragment;
import screen.recorder.modules.main.NativeAdManager;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.utils.LocalAdConfig;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;

    /** A device with Play services, where ads are shown to users without premium. */
    @Before
    public void setUp() {
        // Installing a package named com.google.android.gms makes the device look like it has Play
        // services to any code that checks.
        app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private AdSplashActivity splashAfterAdRequest() {
        // The request and the idle run before the splash is built, so an ad is already loaded when
        // the splash looks for one.
        NativeAdManager.getInstance(app).requestAd(app);
        shadowOf(Looper.getMainLooper()).idle();
        AdSplashActivity activity = Robolectric.buildActivity(AdSplashActivity.class).setup().get();
        // One second of main-looper time lets the splash put the ad into its container.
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
    public void resultNativeAdIsCachedShownAndDestroyed() {
        // The slot is filled and the looper idled first; getAd on an empty slot returns null, as
        // the end of this test shows.
        AdLoadHelper.loadCacheAd(LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAd ad = (NativeAd) AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE, page);
        View view = ad.createAdView(page, null);
        ad.renderAdView(view);
        assertEquals("Local sample ad", ((TextView) view.findViewById(R.id.native_ads_title)).getText().toString());
        // destroyAd both destroys the ad and empties its slot, which the next two asserts check.
        AdLoadHelper.destroyAd(LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE);
        assertTrue(ad.isDestroyed());
        assertNull(AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE, page));
    }

    @Test
    public void lowMemoryDropsTheCachedAds() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Every slot is loaded, so the purge can be seen on both an interstitial slot and a native
        // slot.
        for (LocalAdConfig slot : LocalAdConfig.values()) {
            AdLoadHelper.loadCacheAd(slot);
        }
        shadowOf(Looper.getMainLooper()).idle();
        MoPubInterstitial interstitial = (MoPubInterstitial) AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_PLAY_VIDEO, page);
        assertTrue(interstitial.isReady());
        // onLowMemory is called directly on the application. Afterwards the interstitial is no
        // longer ready and the native slot is empty.
        app.onLowMemory();
        assertFalse(interstitial.isReady());
        assertNull(AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE, page));
    }

    @Test
    public void floatAdScreenShowsTheAdAndCloses() {
        FloatAdActivity activity = Robolectric.buildActivity(FloatAdActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStart.visibleTexts(activity.findViewById(R.id.native_half_ad_layout)).contains("Local sample ad"));
        activity.findViewById(R.id.native_half_close).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The video list with one recording, after its ad had time to load: its adapter rows. */
    private ListView videoList() throws Exception {
        // The loader is held in a static field; setting it to null gives each test a fresh loader
        // instead of one still holding an earlier test's ads.
        Field loader = VideoNativeAdLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
        ListsFixtures.reset();
        // Saves one recording, with id 1, for the list to show.
        ListsFixtures.video("clip.mp4", 1);
        ListView list = ListsFixtures.host(VideoListFragment.newInstance(MainFragment.CurrentPage.VIDEO_PAGE, "Videos", 0, null))
                .findViewById(R.id.video_listview);
        // The three rows are the recording at position 0, the ad at position 1 and one more row;
        // with premium the count is 2.
        ListsFixtures.waitFor(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    @Test
    public void videoListShowsItsAdRow() throws Exception {
        ListView list = videoList();
        // Builds the ad row's view first, then lets a second of looper time pass so its ad can
        // render into it.
        View adRow = list.getAdapter().getView(1, null, list);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(AppStart.visibleTexts(adRow).contains("Local sample ad"));
    }

    @Test
    public void longPressOnTheAdRowSelectsNothing() throws Exception {
        ListView list = videoList();
        AdapterView.OnItemLongClickListener press = list.getOnItemLongClickListener();
        // the ad row starts no selection; the recording's row does
        assertFalse(press.onItemLongClick(list, null, 1, 1));
        assertTrue(press.onItemLongClick(list, null, 0, 0));
    }

    @Test
    public void closedRecommendationCardStaysClosed() throws Exception {
        View card = videoList().getRootView().findViewById(R.id.video_list_music_tip);
        // The tip card sits outside the list, so it is looked up from the list's root view.
        assertEquals(View.VISIBLE, card.getVisibility());
        card.findViewById(R.id.view_close).performClick();
        // the video page, built again, keeps it closed
        View again = ListsFixtures.host(VideoListFragment.newInstance(MainFragment.CurrentPage.VIDEO_PAGE, "Videos", 0, null))
                .findViewById(R.id.video_list_music_tip);
        // A new fragment instance still hides the card, so the closed state outlives the fragment
        // that closed it.
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void premiumShowsNoAdRow() throws Exception {
        // The subscriber flag is set before the list is built, which removes the ad row and leaves
        // 2 rows.
        PrefsHelper.putPref(app, "pref_subs_user", true);
        assertEquals(2, videoList().getAdapter().getCount());
    }

    @Test
    public void premiumShowsNoSplashAdAndTheSplashCloses() {
        // A value of 1 under pref_messages_premium is enough for the splash to skip its ad.
        PrefsHelper.putPref(app, "pref_messages_premium", 1);
        AdSplashActivity activity = splashAfterAdRequest();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // After 4 seconds in all, the container is still empty; after 7 seconds, the splash has
        // finished on its own.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adContainer)).getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
