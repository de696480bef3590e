/*
 * Drives the YouTube live screens under Robolectric against the API server from
 * LiveTools.youtube(), checking what the app sends and shows. The tests cover the platform choice
 * and sign-in path to a created broadcast, settings carried to the next broadcast, refusal
 * messages, a single account picker after the accounts permission, and a sign-in that waits for
 * consent. Screens are opened and followed with LiveTools.open and next. Each test ends in finally
 * with closeAll and api.stop, because the live code keeps state in singletons.
 */
package screen.recorder.modules.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static screen.recorder.modules.live.LiveTools.next;
import static screen.recorder.modules.live.LiveTools.waitFor;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.services.youtube.model.LiveBroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import screen.recorder.R;
import screen.recorder.location.LocationClientManager;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.modules.live.platforms.SelectPlatformsActivity;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeLiveEnableActivity;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeLoginActivity;
import screen.recorder.standin.YoutubeApiServer;

@RunWith(RobolectricTestRunner.class)
public class YoutubeCreateLiveTest {

    @Test
    public void platformChoiceSignInAndStartCreateTheBroadcast() throws Exception {
        YoutubeApiServer api = LiveTools.youtube();
        try {
            Activity platforms = LiveTools.open(SelectPlatformsActivity.class, null);
            platforms.findViewById(R.id.screen_recorder_live_choice_youtube).performClick();
            // Accepting the permission explanation dialog makes the platforms screen request its
            // permissions, which Robolectric records rather than shows.
            ShadowDialog.getLatestDialog().findViewById(R.id.screen_recorder_permission_ok).performClick();
            String[] asked = shadowOf(platforms).getLastRequestedPermission().requestedPermissions;
            shadowOf(platforms.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for every
            // permission. Robolectric does not call back by itself, so the result is delivered by
            // hand.
            platforms.onRequestPermissionsResult(3, asked, granted);

            Activity login = next(platforms);
            waitFor("the account picker", () -> shadowOf(login).peekNextStartedActivity() != null);
            Intent picker = shadowOf(login).getNextStartedActivity();
            // Answering the account picker with the account name under KEY_ACCOUNT_NAME, as the
            // chooser would, completes the sign-in.
            shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, LiveTools.ACCOUNT));
            // The test takes the login screen finishing as the hand-over, then opens the screen it
            // started.
            waitFor("the create screen", () -> login.isFinishing());

            Activity create = next(login);
            ((EditText) create.findViewById(R.id.capture_live_title)).setText("Speedrun");
            ((EditText) create.findViewById(R.id.capture_live_description)).setText("any%");
            create.findViewById(R.id.capture_live_privacy).performClick();
            // The second privacy option is the one the assertions below expect to produce
            // privacyStatus "unlisted".
            ShadowDialog.getLatestDialog().findViewById(R.id.live_privacy_layout_2).performClick();
            create.findViewById(R.id.capture_live_start_button).performClick();
            // Waiting for either the capture consent request or the connecting state means Start
            // has already gone past creating the broadcast and its stream.
            LiveTools.waitForCapture(create);
            LiveBroadcast made = api.getBroadcasts().get(0);
            assertEquals("Speedrun", made.getSnippet().getTitle());
            assertEquals("any%", made.getSnippet().getDescription());
            assertEquals("unlisted", made.getStatus().getPrivacyStatus());
            assertEquals("ready", made.getStatus().getLifeCycleStatus());
            // The broadcast must be bound to the stream made by the same Start, which is the first
            // one the server holds.
            assertEquals(api.getStreams().get(0).getId(), made.getContentDetails().getBoundStreamId());
        } finally {
            LiveTools.closeAll();
            api.stop();
        }
    }

    @Test
    public void settingsReachTheNextBroadcast() throws Exception {
        YoutubeApiServer api = LiveTools.youtube();
        try {
            Activity create = LiveTools.signedInCreateScreen();
            // Finishing the settings screen returns to the create screen, whose Start is then
            // expected to use the chosen values.
            create.findViewById(R.id.capture_live_setting).performClick();
            Activity settings = next(create);
            settings.findViewById(R.id.setting_latency).performClick();
            // Normal latency is expected to leave latencyPreference unset on the broadcast, as the
            // null assertion below checks.
            ShadowDialog.getLatestDialog().findViewById(R.id.rb_normal).performClick();
            settings.findViewById(R.id.setting_resolution).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.rb_videores_480p).performClick();
            settings.finish();

            create.findViewById(R.id.capture_live_start_button).performClick();
            LiveTools.waitForCapture(create);
            assertEquals("480p", api.getStreams().get(0).getCdn().getFormat());
            assertNull(api.getBroadcasts().get(0).getContentDetails().getLatencyPreference());
        } finally {
            LiveTools.closeAll();
            api.stop();
        }
    }

    @Test
    public void apiRefusalsShowTheirMessage() throws Exception {
        YoutubeApiServer api = LiveTools.youtube();
        try {
            // Each refusal reason makes the server reject broadcast creation. This first one is
            // expected to surface as the live_permission_blocked toast.
            api.refuseBroadcasts("livePermissionBlocked");
            Activity create = LiveTools.signedInCreateScreen();
            create.findViewById(R.id.capture_live_start_button).performClick();
            waitFor("the error toast", () -> ShadowToast.showedToast(create.getString(R.string.live_permission_blocked)));

            // The second reason leads instead to a dialog whose exit button opens the screen for
            // enabling live streaming.
            api.refuseBroadcasts("liveStreamingNotEnabled");
            create.findViewById(R.id.capture_live_start_button).performClick();
            waitFor("the enable dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_exit) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_exit).performClick();
            assertEquals(YoutubeLiveEnableActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
            // Neither refused request may leave a broadcast stored on the server.
            assertTrue(api.getBroadcasts().isEmpty());
        } finally {
            LiveTools.closeAll();
            api.stop();
        }
    }

    @Test
    public void grantingTheAccountsPermissionOpensOneAccountPicker() throws Exception {
        YoutubeApiServer api = LiveTools.youtube();
        try {
            Activity login = LiveTools.open(YoutubeLoginActivity.class, null);
            waitFor("the accounts permission request", () -> shadowOf(login).getLastRequestedPermission() != null);
            // Taking this intent off the queue leaves only what the grant itself starts for the
            // checks below.
            shadowOf(login).getNextStartedActivity(); // the system's permission screen
            String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
            shadowOf(login.getApplication()).grantPermissions(asked);
            login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, asked, new int[asked.length]);

            assertNotNull(shadowOf(login).getNextStartedActivity());
            // Exactly one picker must follow the grant; a second started intent fails the test.
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            LiveTools.closeAll();
            api.stop();
        }
    }

    @Test
    @Config(shadows = ConsentAuth.class)
    public void signInWaitsForTheAccountsConsentBeforeTheCreateScreen() throws Exception {
        YoutubeApiServer api = LiveTools.youtube();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The shadow's flag is static and outlives a test, so it is set here before sign-in
            // starts.
            ConsentAuth.consented = false;
            LocationClientManager.getInstance(app).connect(null);
            waitFor("sign-in", () -> LocationClientManager.getInstance(app).isConnected());
            PrefsHelper.putPref(app, "ytb_accountName", LiveTools.ACCOUNT);
            Activity login = LiveTools.open(YoutubeLoginActivity.class, null);
            waitFor("the consent screen", () -> shadowOf(login).peekNextStartedActivity() != null);
            Intent consent = shadowOf(login).getNextStartedActivity();
            // Without consent, the login screen starts the intent carried by the
            // UserRecoverableAuthException. After the main looper drains, it must still be waiting
            // rather than finishing.
            assertEquals("consent", consent.getAction());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(login.isFinishing());

            ConsentAuth.consented = true;
            // Once consent is given, returning RESULT_OK lets the login screen get a token and
            // move on to the create screen.
            shadowOf(login).receiveResult(consent, Activity.RESULT_OK, null);
            waitFor("the create screen", () -> login.isFinishing());
            assertEquals(YoutubeCreateLiveActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        } finally {
            LiveTools.closeAll();
            api.stop();
        }
    }

    /** Play services sign-in that asks for the user's consent until it is given. */
    @Implements(GoogleAuthUtil.class)
    public static class ConsentAuth {
        /**
         * Read on each getToken call; while it is false, every call fails with a recoverable
         * error.
         */
        static boolean consented;

        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
            if (!consented) throw new UserRecoverableAuthException("NeedPermission", new Intent("consent"));
            return "standin-token-" + accountName;
        }
    }
}
