package screen.recorder.modules.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import screen.recorder.R;
import screen.recorder.dao.entity.Picture;
import screen.recorder.database.DaoUtil;
import screen.recorder.standin.ScreenCaptureDevice;
import screen.recorder.storage.FileUtils;
import screen.recorder.testing.RecorderSingletons;
import screen.recorder.testing.ShadowCaptureDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowCaptureDevice.class)
public class ScreenshotTest {

    /** The ball's screenshot item: prepare, and on ready the shot; returns the result screen's intent. */
    private static Intent takeScreenshot(Application app) throws InterruptedException {
        // The class has no setUp, so each shot starts here from reset singletons.
        RecorderSingletons.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenRecordingTest.grantCapture(app);
        CaptureScreenRecorder recorder = CaptureScreenRecorder.getInstance(app);
        recorder.setFromFloatBall(true);
        recorder.setRecordType(1);
        recorder.prepareScreenRecord();
        recorder.startScreenShot();
        Intent next = null;
        // Each try advances the main looper's clock by 100 ms and sleeps 20 ms of real time so
        // other threads can progress. After 100 tries without a started activity the method
        // returns null.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void screenshotSavesTheShownFrameAsJpegWithRowAndResultScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A 60 by 100 frame filled with one color, so any pixel of the saved image should carry
        // that color.
        Bitmap screen = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.rgb(200, 30, 40));
        ScreenCaptureDevice.screen = screen;

        Intent shown = takeScreenshot(app);

        assertEquals(ScreenShotCompletedActivity.class.getName(), shown.getComponent().getClassName());
        Picture picture = shown.getParcelableExtra("picture");
        File file = new File(picture.url);
        assertEquals(FileUtils.getScreenshotDir(app), file.getParent() + File.separator);
        Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
        // The centre pixel, at (30, 50) for a 60 by 100 image, must be within 7 of each channel of
        // (200, 30, 40). That margin allows for JPEG's lossy encoding.
        int pixel = jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 2);
        assertTrue(Math.abs(Color.red(pixel) - 200) < 8 && Math.abs(Color.green(pixel) - 30) < 8 && Math.abs(Color.blue(pixel) - 40) < 8);
        assertEquals(picture.url, DaoUtil.getAllPictures(app).get(0).url);
        Activity page = Robolectric.buildActivity(ScreenShotCompletedActivity.class, shown).setup().get();
        assertEquals(app.getString(R.string.screenshot_success), ((TextView) page.findViewById(R.id.screenshot_title)).getText().toString());
    }

    @Test
    public void deleteOnTheResultScreenRemovesFileAndRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The pixel content does not matter here, only that a shot gets saved.
        ScreenCaptureDevice.screen = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        Intent shown = takeScreenshot(app);
        File file = new File(((Picture) shown.getParcelableExtra("picture")).url);
        Activity page = Robolectric.buildActivity(ScreenShotCompletedActivity.class, shown).setup().get();

        page.findViewById(R.id.btn_delete).performClick();
        // Delete asks for confirmation first, and the confirm button is on the most recently shown
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_confirm).performClick();

        assertFalse(file.exists());
        assertTrue(DaoUtil.getAllPictures(app).isEmpty());
        // The confirmed delete removes the file and the row and finishes the result screen.
        assertTrue(page.isFinishing());
    }
}
