/*
 * Drives the main screen end to end under Robolectric: tab switching, the tool page's permission
 * gate, restarting through the event bus, the first-run dialogs, push messages and the storage
 * rationale. setUp seeds the preferences of a later launch, and launch builds MainActivity and
 * drains the main looper so posted work has run before any assertion. Each test grants or
 * withholds the two storage permissions itself before launching, and that choice decides whether a
 * request with code 6 is made.
 */
package screen.recorder.modules.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import screen.recorder.R;
import screen.recorder.common.firebase.push.PushData;
import screen.recorder.modules.edit.picture.picker.ui.ImagesGridActivity;
import screen.recorder.modules.event.RestartAppEvent;
import screen.recorder.modules.service.ScreenRecordService;
import screen.recorder.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The order matters: the denial test passes one result per entry, in this same order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        // a later launch: the float guide and the "what's new" note were seen; the IP check ran just now
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_guide_float", false).putBoolean("pref_show_update_summary", false)
                .putLong("pref_check_mainland_ip_time", System.currentTimeMillis()).commit();
    }

    private MainActivity launch() {
        // The start_mode extra is passed through as the value 1. setup runs create, start and
        // resume, and the idle call then runs anything the activity posted while starting.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start_mode", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void fourTabsEachShowsItsPage() {
        // Granted before launch, so the activity has no reason to ask for storage when it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = launch();
        // The tab views are the children of sliding_tab's first child, not of sliding_tab itself.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tab)).getChildAt(0);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(4, strip.getChildCount());
        String[] titles = {"Video", "Picture", "Tool", "Settings"};
        Class<?>[] pages = {VideoListFragment.class, PictureListFragment.class, ToolFragment.class, SettingsFragment.class};
        // Walks from the last tab down to the first. Since the pager starts on page 0, every click
        // changes the page, and the loop ends back on Video, which the check after the loop relies
        // on.
        for (int i = 3; i >= 0; i--) {
            TextView title = strip.getChildAt(i).findViewById(R.id.tab_title);
            assertEquals(titles[i], title.getText().toString());
            strip.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // instantiateItem hands back the fragment the adapter already holds for that position,
            // so this inspects the page that is actually showing.
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertTrue(pages[i].isInstance(page) && page.isResumed() && page.getView().isShown());
        }
        // After the loop the last tab clicked was index 0, so MainFragment must report the video
        // page.
        assertEquals(MainFragment.CurrentPage.VIDEO_PAGE, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainFragment).map(f -> ((MainFragment) f).getCurrentPage()).findFirst().get());
    }

    @Test
    public void toolsImageEditAsksForStorageThenOpensPicker() {
        // Storage is not granted here, so launching already makes one permission request.
        MainActivity activity = launch();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains any activity started so far, so the null check below only sees what the tap
        // itself starts.
        shadowOf(activity).getNextStartedActivity();
        // Keeps the request made at launch, so that the next check proves the tap made a separate
        // request.
        Object launchRequest = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.df).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // without storage the tap asks for it (a new request, code 6) and opens nothing
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertNotSame(launchRequest, shadowOf(activity).getLastRequestedPermission());
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant takes effect without relaunching. startActivity is recorded at once, so no
        // looper idle is needed before reading it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.findViewById(R.id.df).performClick();
        assertEquals(ImagesGridActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restartOpensTheMainScreenInAFreshTask() {
        MainActivity activity = launch();
        // Clears the activities started at launch, so the next read returns the restart intent.
        shadowOf(activity).clearNextStartedActivities();
        // No idle call sits between posting and reading, so the restart has to be started while
        // the event is being posted.
        EventBus.getDefault().post(new RestartAppEvent());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int freshTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags requires each of them to be set, while any other flags on the
        // intent are ignored.
        assertEquals(freshTask, restart.getFlags() & freshTask);
    }

    @Test
    public void firstRunAfterUpdateShowsWhatsNewAndFloatGuide() throws Exception {
        // Wipes the preferences setUp wrote, so the launch sees neither flag set and no recent IP
        // check time, as on a first run after an update.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Overlay drawing is allowed, which the float guide path needs.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        // The newest dialog at this point is the release notes dialog.
        TextView notes = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        assertEquals(AppUtils.readAssetFile(activity, "release.log"), notes.getText().toString());
        // Guards against the equality above passing because both texts are empty.
        assertTrue(notes.getText().toString().length() > 0);

        ViewPager guide = activity.findViewById(R.id.float_guide_container);
        // The guide has three pages, and the start button is tapped after moving to the last one,
        // index 2.
        assertEquals(3, guide.getAdapter().getCount());
        guide.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.tv_guide_start).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.guide_float_layout).getVisibility());
        // the recording service is kept running
        assertEquals(ScreenRecordService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushMessageShowsInAWindow() {
        // Overlay drawing is allowed so the push window can be shown.
        ShadowSettings.setCanDrawOverlays(true);
        PushData push = new PushData();
        push.title = "Hello";
        push.content = "New stickers";
        push.link = "https://localhost/stickers";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push_data", push);
        // The push_data extra is the only extra here, and the dialog is read straight after setup
        // without idling the looper.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message view carries the push content, not its title.
        assertEquals("New stickers", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void storageRationaleShowsWhenPermissionIsRefused() {
        // No storage grant, so launch must ask for it.
        MainActivity activity = launch();
        // without the permission the system request is made first
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Delivers the denial by calling the callback directly, with code 6 and one denied result
        // for each permission.
        activity.onRequestPermissionsResult(6, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.content_text);
        // The rationale dialog's content_text shows the storage_permission_title string.
        assertEquals(activity.getString(R.string.storage_permission_title), content.getText().toString());
    }
}
