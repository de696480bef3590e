/*
 * Shared helpers for the edit tool tests: they write test PNGs to the cache, open a tool activity
 * on a picture path, replay touches and clicks with the main looper idled after each, and wait for
 * the tool's saved picture. A test calls picture first, then open with the returned path, drives
 * the tool with drag and click, and last calls result, which blocks until the activity finishes.
 * near is the colour check every test uses, since saved pictures are compressed and blended.
 */
package screen.recorder.modules.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;

/** Test pictures and the steps of driving an edit tool: open it on a picture, wait for its result. */
class EditTools {

    /** A w x h PNG: left half red, right half blue; or white (plain) or 1-px black/white stripes. */
    static String picture(String name, int w, int h, String kind) throws Exception {
        // Storage permissions are granted on each call so the tool can read the written file.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        // "halves" paints blue, then red over columns below w / 2, so for w = 200 columns 0 to 99
        // are red; "stripes" paints black over every even column of white; any other kind, such as
        // "plain", stays white.
        c.drawColor(kind.equals("halves") ? Color.BLUE : Color.WHITE);
        p.setColor(kind.equals("halves") ? Color.RED : Color.BLACK);
        for (int x = 0; x < w; x++) {
            if (kind.equals("halves") ? x < w / 2 : kind.equals("stripes") && x % 2 == 0) {
                c.drawRect(x, 0, x + 1, h, p);
            }
        }
        // Files go to the cache directory named after the name given, so two calls with the same
        // name overwrite each other.
        File f = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f.getPath();
    }

    static <T extends Activity> T open(Class<T> tool, String path) {
        // Tools read the picture from the picture_path extra; setup runs the activity through its
        // whole start, and idle lets posted loading work finish.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), tool).putExtra("picture_path", path);
        T a = Robolectric.buildActivity(tool, i).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Waits for the tool to finish; its RESULT_OK picture. */
    static Bitmap result(Activity a) throws Exception {
        // Polls for at most 300 rounds of 10 ms, about 3 seconds, idling the looper each time so
        // background saving can finish; if the tool never finishes, the asserts below still run
        // and fail.
        for (int i = 0; i < 300 && !a.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The saved picture is read from the temp_picture_path extra, and its file name must start
        // with temp_.
        String path = shadowOf(a).getResultIntent().getStringExtra("temp_picture_path");
        assertEquals(true, new File(path).getName().startsWith("temp_"));
        return BitmapFactory.decodeFile(path);
    }

    /** A finger from (x0, y0) to (x1, y1) in 10 steps. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share one down time; each later event is one millisecond after the last, so
        // the sequence stays in order.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i is at fraction i / 10 of the way; for a drag from x 20 to x 180, step 5 is at
            // x 100.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    static boolean near(int color, int expected) {
        // Two colours count as near when every red, green and blue channel differs by less than
        // 40; alpha is not compared.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }
}
