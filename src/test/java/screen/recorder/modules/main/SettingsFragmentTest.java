/*
 * Hosts the settings page in a plain activity and checks three things: a record mode choice is
 * saved, a frame rate picked from the dialog is saved and shown, and each of three rows starts its
 * screen. Each setting is read back through PrefsHelper with a default, so an unsaved key shows up
 * as that default rather than as an error.
 */
package screen.recorder.modules.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import screen.recorder.R;
import screen.recorder.modules.settings.AboutActivity;
import screen.recorder.modules.settings.FaqActivity;
import screen.recorder.modules.settings.FileManagerSDActivity;
import screen.recorder.prefs.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void settingsShowChangeAndOpenTheirScreens() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The arguments are the page, its title, the index 3 and null.
        SettingsFragment page = SettingsFragment.newInstance(MainFragment.CurrentPage.SETTING_PAGE, "Settings", 3, null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        Context context = activity.getApplicationContext();

        page.getView().findViewById(R.id.rb_mode_basics).performClick();
        // The default 0 means that if nothing was saved, the read returns 0 and the assertion
        // fails.
        assertEquals(1, PrefsHelper.getPref(context, "pref_record_mode", 0));

        TextView frameRate = page.getView().findViewById(R.id.frame_rate_value);
        // Before any choice is made, the label shows 30 fps.
        assertEquals("30 fps", frameRate.getText().toString());
        page.getView().findViewById(R.id.frame_rate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking list item 8 is expected to store 60. The idle call then lets the label update.
        shadowOf(dialog.getListView()).performItemClick(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, PrefsHelper.getPref(context, "pref_video_frame_key", 30));
        assertEquals("60 fps", frameRate.getText().toString());

        int[] rows = {R.id.audio_file_path, R.id.faq, R.id.about};
        Class<?>[] screens = {FileManagerSDActivity.class, FaqActivity.class, AboutActivity.class};
        // Each row is clicked in turn and matched with the screen at the same index in the array.
        for (int i = 0; i < rows.length; i++) {
            page.getView().findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
