/*
 * Captures a single screenshot through a MediaProjection supplied by setMediaProjection.
 * takeScreenshot waits 400 ms and mirrors the screen into a one-image ImageReader through a
 * virtual display. It then polls for a frame 300 ms later, re-creating the display and retrying
 * while none is ready. A captured Image goes to SaveImageTask, which converts it and writes it as
 * a JPEG off the main thread, then records it in the database, shows a notification and posts
 * completion events. Failure paths post ScreenShotError. release tears down the display, reader
 * and pending callbacks, while saveBitmapToPicturesFolder separately writes a bitmap the caller
 * already has.
 */
package screen.recorder.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.event.ScreenShotCompleted;
import screen.recorder.modules.event.ScreenShotError;
import screen.recorder.notification.ScreenshotNotifier;
import screen.recorder.storage.FileUtils;
import screen.recorder.database.DaoUtil;
import screen.recorder.utils.DisplayUtils;

public class ScreenShotManager {


    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private volatile static ScreenShotManager instance;

    private Context context;


    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private int displayDensity;

    // Handlers for Taking Screenshot at Post Interval
    private Handler startHandler;
    private Handler captureHandler;
    /**
     * Limits how many times startCapture re-creates the display and retries when no frame is
     * ready; retryCount counts those retries.
     */
    private static int MAX_RETRY_COUNT = 15;

    private int retryCount = 0;

    private MediaProjection mediaProjection;

    private ScreenShotManager(Context context) {
        this.context = context;

        this.displayDensity = DisplayUtils.getDensityDpi(context);
    }

    /**
     * Only the first call's context is used, and only its application context is kept, so the
     * singleton holds no Activity.
     */
    public static ScreenShotManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenShotManager.class) {
                if (instance == null) {
                    instance = new ScreenShotManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    /**
     * Builds a path of the form folder + prefix + ddMMyyyy_HHmmss + .jpg but does not create the
     * file on disk. The folder string is concatenated as is, so it must end with a separator.
     * Returns null when the folder is empty or anything throws.
     */
    private File createOutputFile(String prefix) {
        Log.d("ScreenShot", "getOutputMediaFile() enter...");
        try {
            String destFolder = FileUtils.getScreenshotDir(context);
            if (TextUtils.isEmpty(destFolder)) {
                return null;
            }

            // The timestamp has one-second resolution, so two saves with the same prefix in one
            // second get the same path, and the later write replaces the earlier file.
            String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
            String fileName = prefix + timeStamp + ".jpg";
            String filePath = destFolder + fileName;
            File mediaFile = new File(filePath);
            Log.d("ScreenShot", "getOutputMediaFile() exit...   mediaFile = " + mediaFile.getAbsolutePath());

            return mediaFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Failures are only logged, so a missing projection or display leaves startCapture to find no
     * image and retry.
     */
    private void initVirtualDisplay() {
        try {
            int w = DisplayUtils.getScreenWidth(context);
            int h = DisplayUtils.getScreenHeight(context);
            if (imageReader == null) {
                // The reader holds at most one image and cannot hand out another until
                // SaveImageTask closes the current one. It survives retries and is only rebuilt
                // after release.
                imageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1);
            }
            Surface surface = imageReader.getSurface();
            // A retry replaces the display rather than leaving the old one mirroring.
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder", w, h, displayDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("ScreenShot", "initScreenShot()  Exception : " + e.toString());
        }
    }

    // Take Screenshot at Post Interval
    private void startCapture() {
        try {
            Image image = null;
            if (null != imageReader) {
                // acquireLatestImage gives null when no new frame is queued.
                image = imageReader.acquireLatestImage();
            }
            if (image != null) {
                // The task takes over the Image and closes it after copying its pixels.
                new SaveImageTask().execute(image);
            } else {
                // When First Time Opening MediaProjection Image is null while we Save after MediaProjection Opened
                if (retryCount < MAX_RETRY_COUNT) {
                    // Timing: the first read happens at 400 + 300 ms. After 15 retries spaced 300
                    // ms apart, the last read happens at 5,200 ms, and a further miss reports
                    // failure.
                    retryCount++;
                    // Each retry reads 300 ms after re-creating the display, as the first read does,
                    // and it stops after MAX_RETRY_COUNT attempts.
                    initVirtualDisplay();
                    captureHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCapture();
                        }
                    }, 300);
                } else {
                    Toast.makeText(context, context.getString(R.string.failed_to_take_screenshot), Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new ScreenShotError());
                    AnalyticsLogger.logEvent(context, "screenshot_failed");
                }
            }
        } catch (Exception e) {
            // Unlike the branch taken when retries run out, an exception shows no toast.
            Log.w("ScreenShot", "startCapture() Exception : " + e.toString());
            EventBus.getDefault().post(new ScreenShotError());

            AnalyticsLogger.logEvent(context, "screenshot_failed");
        }
    }

    /**
     * doInBackground converts and saves on a worker thread and returns the bitmap only when the
     * file was written. onPostExecute runs on the main thread and uses filePath, set in the
     * background, to build the database record.
     */
    private class SaveImageTask extends AsyncTask<Image, Void, Bitmap> {
        String filePath;

        @Override
        protected Bitmap doInBackground(Image... images) {
            if (images == null || images.length < 1 || images[0] == null) {
                return null;
            }

            Image image = images[0];

            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            //总的间距
            int rowStride = planes[0].getRowStride();
            // Rows may be padded beyond the image width, so the bitmap is first made rowStride /
            // pixelStride pixels wide to match the buffer byte for byte. Example: width 1080,
            // pixelStride 4 and rowStride 4352 give a 1088-wide bitmap, which is then cropped
            // below to 1080.
            Bitmap bitmap = Bitmap.createBitmap(rowStride / pixelStride, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            if (pixelStride * width != rowStride) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            }
            // Closing here frees the reader's single slot before the slower file write.
            image.close();
            File file = null;
            if (bitmap != null) {
                try {
                    String destFolder = FileUtils.getScreenshotDir(context);

                    // This path uses yyyyMMdd_HHmmss with no prefix, unlike createOutputFile.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    filePath = destFolder + timeStamp + ".jpg";
                    file = new File(filePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    try {
                        // Quality 100 is the highest JPEG setting; saveBitmapToPicturesFolder uses
                        // 90.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        bos.close();
                        fos.flush();
                    } finally {
                        // A failed write still closes the file.
                        fos.close();
                    }

                    // Asks the media scanner to index the new file so that galleries can show it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Setting file to null makes the task return null, which sends onPostExecute
                    // into the failure branch.
                    file = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    file = null;
                }
            }
            if (null != file) {
                return bitmap;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            File file = new File(filePath);
            // Success needs both the bitmap and the file to exist on disk at this point.
            if (bitmap != null && file.exists()) {
                Picture picture = new Picture();
                picture.url = filePath;
                picture.displayName = file.getName();
                picture.size = file.length();
                picture.dateAdded = System.currentTimeMillis();

                DaoUtil.insert(context, picture);

                ScreenshotNotifier.getInstance(context).showScreenshot(bitmap, picture);

                EventBus.getDefault().post(new ScreenShotCompleted());

                EventBus.getDefault().post(new RefreshMainPicturePage());
            } else {
                Toast.makeText(context, context.getString(R.string.failed_to_take_screenshot), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new ScreenShotError());

                AnalyticsLogger.logEvent(context, "screenshot_failed");
            }
        }
    }


    /**
     * Each member is null-checked and cleared, so repeated calls do nothing more. Removing
     * callbacks cancels a pending display set-up, read or retry. The MediaProjection is kept, and
     * the next takeScreenshot builds a new reader and display.
     */
    public void release() {
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }

            if (null != startHandler) {
                startHandler.removeCallbacksAndMessages(null);
                startHandler = null;
            }

            if (null != captureHandler) {
                captureHandler.removeCallbacksAndMessages(null);
                captureHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs synchronously on the caller's thread and, unlike SaveImageTask, neither scans the file
     * nor stores a database record. The path is returned whenever createOutputFile produced one,
     * even if the write threw. The toast appears only when no path could be built.
     */
    public File saveBitmapToPicturesFolder(Bitmap bitmap, String prefix) {
        Log.d("ScreenShot", "saveScreenshotToPicturesFolder() enter...");

        File pictureFile = createOutputFile(prefix);

        if (pictureFile == null) {
            Toast.makeText(context, "Error creating media file, check storage permissions!", Toast.LENGTH_SHORT).show();
            return null;
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ScreenShot", "e : " + e.toString());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("ScreenShot", "saveScreenshotToPicturesFolder() exit...");
        return pictureFile;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    /**
     * Both Handlers are created with no Looper argument, so this must be called on a thread that
     * has one, such as the main thread. Their runnables then run on that same thread.
     */
    public void takeScreenshot() {
        if (null == mediaProjection) {
            EventBus.getDefault().post(new ScreenShotError());
            return;
        }
        // Each screenshot starts with the full retry budget.
        retryCount = 0;
        startHandler = new Handler();
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initVirtualDisplay();

                captureHandler = new Handler();
                captureHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startCapture();
                    }
                }, 300);
            }
        }, 400);
    }

}
