package screen.recorder.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import screen.recorder.prefs.PrefsHelper;

/**
 * Where recordings, screenshots and clips are kept, and the file chores around them. The folder
 * getters that end in "Dir" return a path ending in "/", made on the way, since callers append the
 * file name directly.
 */
public class FileUtils {

    /** The folder for recordings: the one chosen in settings, else Movies on the external storage. */
    public static String getSaveDirPath(Context context) {
        String defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        return (String) PrefsHelper.getPref(context, "save_audio_file_path", defaultPath);
    }

    public static String getVideoDir(Context context) {
        return makeDir(new File(getSaveDirPath(context)));
    }

    public static String getScreenshotDir(Context context) {
        return makeDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /** Clips of a recording in progress; they are merged into the video folder when it stops. */
    public static String getTempDir(Context context) {
        return makeDir(new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "clips"));
    }

    private static String makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableExternalSize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static long getTotalExternalSize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    /** A byte count as "512 B", "1.5 KB", "20.3 MB", "1.2 GB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String formatSize(long size) {
        return formatFileSize(size);
    }

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static boolean deleteFileByPath(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    /** Moves the file to the target path; copies and deletes when a plain rename fails (another volume). */
    public static boolean renameFile(File source, String targetPath) {
        if (source == null || !source.exists() || TextUtils.isEmpty(targetPath)) {
            return false;
        }
        File target = new File(targetPath);
        if (source.renameTo(target)) {
            return true;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            target.delete();
            return false;
        }
        return source.delete();
    }
}
