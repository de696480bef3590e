/*
 * Builds the shared setup for the list and preview tests. reset drops the database singletons so
 * that rows from an earlier test are no longer reachable. app grants storage access and moves
 * external storage onto the public folders. video and picture each write a placeholder file and
 * insert a matching row, calling app first so every insert runs with the grant in place. host
 * attaches a fragment to a themed activity, and waitFor polls while draining the main looper so
 * results posted from the worker thread reach the views. Callers run reset before creating any
 * rows.
 */
package screen.recorder.modules.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import screen.recorder.R;
import screen.recorder.dao.entity.Picture;
import screen.recorder.dao.entity.Video;
import screen.recorder.database.DaoUtil;
import screen.recorder.database.DatabaseManager;
import screen.recorder.database.ScreenDbHelper;
import screen.recorder.utils.PermissionHelper;

/** Test data for the list tests: files with their rows, storage permission, a plain fragment host. */
public class ListsFixtures {

    /** A fresh database for each test: the app keeps its database in static singletons. */
    public static void reset() throws Exception {
        // Clears the static field named instance on both classes by reflection. getDeclaredField
        // throws if a class has no such field, so the setup fails loudly instead of silently
        // keeping an old instance.
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, ScreenDbHelper.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call grants the permissions again, which has no effect on a grant already in place,
        // so video and picture can call app freely.
        shadowOf(app).grantPermissions(PermissionHelper.STORAGE_PERMISSIONS);
        // as on a device, the public folders lie inside the external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        return app;
    }

    /**
     * Writes 2048 zero bytes, so the file exists and length() reports 2048. mkdirs creates the
     * public folder, which may not exist yet in a fresh sandbox. FileOutputStream truncates an
     * existing file, so writing the same name twice still leaves 2048 bytes.
     */
    static File file(String dir, String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        return file;
    }

    /**
     * The caller picks the id, and the list tests rely on it for ordering. The duration is in
     * milliseconds: 65000 ms is 1 min 5 s, shown as "01:05" in the video list.
     */
    public static Video video(String name, long id) throws Exception {
        File file = file(Environment.DIRECTORY_MOVIES, name);
        Video video = new Video();
        video.id = id;
        video.url = file.getAbsolutePath();
        video.displayName = name;
        video.size = file.length();
        video.duration = 65000;
        DaoUtil.insert(app(), video);
        return video;
    }

    /**
     * No id is set here, unlike video. dateAdded is the current clock time.
     */
    public static Picture picture(String name) throws Exception {
        File file = file(Environment.DIRECTORY_PICTURES, name);
        Picture picture = new Picture();
        picture.url = file.getAbsolutePath();
        picture.displayName = name;
        picture.size = file.length();
        picture.dateAdded = System.currentTimeMillis();
        DaoUtil.insert(app(), picture);
        return picture;
    }

    public static AppCompatActivity host(Fragment fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup, because AppCompat views need an AppCompat theme when
        // the activity is created.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = controller.setup().get();
        // commitNow attaches the fragment synchronously, so its view exists when host returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** Runs the main looper until the condition holds (the lists load on a worker thread). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Makes at most 200 passes of about 10 ms each, roughly two seconds. If the condition
        // never holds, the method returns without error and the caller's assertions report the
        // failure.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
