/*
 * Checks the helpers for storage, background tasks and permissions. One test points the save
 * folder at a chosen path and moves a clip into it, then checks the size text and a repeated move.
 * One runs tasks through AsyncTaskQueue, showing a result delivered on the main looper and a
 * cancelled task delivering nothing. One shows that readiness to record needs both the overlay
 * setting and the three permissions.
 */
package screen.recorder.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import screen.recorder.prefs.PrefsHelper;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.asynctask.AsyncTaskEx;
import screen.recorder.utils.asynctask.AsyncTaskQueue;

/** The shared pieces: save folder, moving a clip, sizes, background tasks, record readiness. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void videoGoesToTheChosenFolder() throws Exception {
        File chosen = new File(app.getFilesDir(), "Movies/mine");
        // Set before getVideoDir, which then creates that folder and returns it with a trailing
        // slash.
        PrefsHelper.put(app, "save_audio_file_path", chosen.getAbsolutePath());
        String dir = FileUtils.getVideoDir(app);
        assertEquals(chosen.getAbsolutePath() + "/", dir);
        assertTrue(chosen.isDirectory());

        File clip = new File(FileUtils.getTempDir(app), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // 1536 bytes, so the size text is 1536 / 1024 = 1.5 KB.
            out.write(new byte[1536]);
        }
        assertTrue(FileUtils.renameFile(clip, dir + "a.mp4"));
        assertFalse(clip.exists());
        assertEquals("1.5 KB", FileUtils.formatFileSize(new File(dir + "a.mp4").length()));
        // A second move of the same clip fails because the source is already gone.
        assertFalse(FileUtils.renameFile(clip, dir + "b.mp4"));
    }

    @Test
    public void taskResultArrivesOnMainThreadUnlessCancelled() throws Exception {
        // Slots written from onPostExecute: index 0 for the first task, 1 for the cancelled one.
        final String[] got = new String[2];
        AsyncTaskQueue queue = new AsyncTaskQueue();
        AsyncTaskEx<Void, Void, String> task = new AsyncTaskEx<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "worker";
            }

            @Override
            public void onPostExecute(String result) {
                // Records the result and whether delivery happened on the main looper.
                got[0] = result + "/" + (Looper.myLooper() == Looper.getMainLooper());
            }
        };
        queue.execute(task);
        // Waits up to 5 s for the background result. onPostExecute has not run yet, and the idle
        // below runs it, giving "worker/true".
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("worker/true", got[0]);

        AsyncTaskEx<Void, Void, String> slow = new AsyncTaskEx<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return "late";
            }

            @Override
            public void onPostExecute(String result) {
                got[1] = result;
            }
        };
        queue.addTask(slow);
        // Cancelled before the main looper is drained, so no onPostExecute runs and slot 1 stays
        // null.
        queue.cancelAll(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[1]);
    }

    @Test
    public void readyToRecordNeedsOverlayMicAndStorage() {
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay setting alone is not enough.
        assertFalse(PermissionHelper.isReadyToRecord(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionHelper.isReadyToRecord(app));
        ShadowSettings.setCanDrawOverlays(false);
        // The permissions alone are not enough either once overlay drawing is withdrawn.
        assertFalse(PermissionHelper.isReadyToRecord(app));
    }
}
