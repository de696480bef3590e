/*
 * Tests the billing screen and the premium gates around it. In the first test, buying the yearly
 * product fails and the billing screen stays open. aPaidPurchaseTurnsPremiumOnAndALapseTurnsItOff
 * swaps in ShadowPaidBillingClient, whose owned purchases are static and are therefore cleared
 * after every test. pick1080p shows the effect of premium: an unpaid user is sent to
 * BillingActivity, while a paid user gets no next activity and has the 1080 width saved.
 */
package screen.recorder.common.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.android.billingclient.api.ShadowPaidBillingClient;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import screen.recorder.AppStart;
import screen.recorder.R;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.modules.screen.ParameterSettingActivity;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.prefs.PremiumManager;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @After
    public void tearDown() {
        // The shadow's purchase list is static, so without this a purchase made in one test would
        // make the next test's start premium.
        ShadowPaidBillingClient.lapse();
    }

    private BillingActivity openAndBuyYearly() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup products = activity.findViewById(R.id.billing_products);
        // Three product rows, each showing name then price in the order asserted below; the yearly
        // product is the third child.
        assertEquals(3, products.getChildCount());
        assertEquals(List.of("Remove ads (one-time)", "US$4.99", "Monthly subscription", "US$1.99",
                "Yearly subscription", "US$1.99"), AppStart.visibleTexts(products));
        products.getChildAt(2).performClick();
        // Idling lets any result posted to the main looper reach the activity before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsProductsAndBuyingLeavesTheUserUnpaid() {
        BillingActivity activity = openAndBuyYearly();
        assertTrue(AppStart.visibleTexts(activity.getWindow().getDecorView())
                .contains("The purchase did not go through."));
        assertFalse(activity.isFinishing());
        assertFalse(PremiumManager.isPremium(activity));
    }

    /** Picks 1080p in the resolution dialog that opens before a recording; returns the next screen. */
    private Intent pick1080p() {
        ParameterSettingActivity activity = Robolectric.buildActivity(ParameterSettingActivity.class).setup().get();
        // The resolution dialog opens while the looper idles, so getLatestDialog finds it.
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb1080p)).setChecked(true);
        // Null when checking 1080p started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void unpaidUserIsSentToBillingFor1080p() {
        assertEquals(BillingActivity.class.getName(), pick1080p().getComponent().getClassName());
    }

    private void startMain(Context context) {
        // Passes start_mode 1 as an extra; idling after setup lets work posted during the start
        // finish before the premium asserts that follow.
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("start_mode", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = ShadowPaidBillingClient.class)
    public void aPaidPurchaseTurnsPremiumOnAndALapseTurnsItOff() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrefsHelper.putPref(context, "pref_check_mainland_ip_time", System.currentTimeMillis());
        startMain(context);
        assertFalse(PremiumManager.isPremium(context));
        // With the paying shadow the purchase succeeds and the billing screen finishes itself.
        assertTrue(openAndBuyYearly().isFinishing());
        assertTrue(PremiumManager.isSubscriber(context) && PremiumManager.shouldRemoveAds(context));
        // A premium user picking 1080p is not sent to billing, and the 1080 width is saved.
        assertEquals(null, pick1080p());
        assertEquals(1080, PrefsHelper.getPref(context, "pref_video_resolution_width_key", 720));

        // the subscription lapses: the next start turns premium off and brings back 720p
        ShadowPaidBillingClient.lapse();
        startMain(context);
        assertFalse(PremiumManager.isPremium(context));
        // 720 is also the default passed to getPref, so this holds whether the width was reset to
        // 720 or removed.
        assertEquals(720, PrefsHelper.getPref(context, "pref_video_resolution_width_key", 720));
    }
}
