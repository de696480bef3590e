/*
 * Opens the settings screens under Robolectric and checks what they show and start: the FAQ list,
 * the about page's version with its mail and rating intents, the folder chooser that sets where
 * videos are saved, and the error report's mail. Started activities are read from the shadow's
 * next started intent, one per click, in click order.
 */
package screen.recorder.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import screen.recorder.AppStart;
import screen.recorder.R;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.storage.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void faqListsQuestionsWithAnswers() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.faq_list);
        // Four entries. The first entry's visible texts are its question followed by its answer.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(java.util.List.of("How do I start recording?", "Tap the float ball or the record button in the notification."),
                AppStart.visibleTexts(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void aboutShowsVersionAndSendsFeedbackMail() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text is looked for among all texts under the window's decor view.
        assertTrue(AppStart.visibleTexts(activity.getWindow().getDecorView()).contains("1.0"));
        activity.findViewById(R.id.email_us).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("[Screen Recorder"));
        activity.findViewById(R.id.rate_us).performClick();
        // The second started activity comes from the rate button, and its data is the store uri
        // for the app's package.
        assertEquals("market://details?id=screen.recorder", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void chosenFolderReceivesTheRecordings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("save").toFile();
        // One subfolder under the saved path, so the chooser's list has exactly one row to click.
        assertTrue(new File(root, "clips").mkdir());
        PrefsHelper.putPref(context, "save_audio_file_path", root.getAbsolutePath());
        FileManagerSDActivity activity = Robolectric.buildActivity(FileManagerSDActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row selects that subfolder, and use_this_path saves it and finishes the
        // chooser.
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.use_this_path).performClick();
        assertTrue(activity.isFinishing());
        // getVideoDir now returns the chosen subfolder with a trailing slash.
        assertEquals(new File(root, "clips").getAbsolutePath() + "/", FileUtils.getVideoDir(context));
    }

    @Test
    public void errorReportOffersTheFeedbackMail() {
        ReportErrorInfoActivity activity = Robolectric.buildActivity(ReportErrorInfoActivity.class).setup().get();
        assertTrue(AppStart.visibleTexts(activity.getWindow().getDecorView()).contains("Recording went wrong"));
        activity.findViewById(R.id.report_error_send).performClick();
        // The send button starts a mail intent with the same action as the about page's.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
