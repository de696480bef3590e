/*
 * Lets the user rotate and flip one picture and hands the result back to the screen that started
 * it. The path comes from the "picture_path" extra, and the bitmap is decoded once the preview is
 * laid out. Each rotate or flip button replaces the single bitmap field and redraws the preview.
 * Confirming writes that bitmap to a file on a background task and returns its path as
 * "temp_picture_path" with RESULT_OK. Cancelling, a failed save or an unchanged picture returns
 * RESULT_CANCELED, and each of these exits recycles the bitmap before finishing.
 */
package screen.recorder.modules.edit.picture.operation.revolve;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import screen.recorder.utils.ToastMaker;

import java.io.File;
import java.util.List;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.ExifRotationHelper;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.utils.AppUtils;

public class RevolveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The one working copy of the picture: each rotate or flip replaces it, and the save task
     * writes whatever it holds when confirm is pressed.
     */
    private Bitmap bitmap;
    /**
     * Set by any rotate or flip; confirm only starts a save when this is true.
     */
    private boolean edited = false;
    private SaveRotatedPictureTask saveTask;

    private Dialog progressDialog;

    private ImageView previewView;
    private ImageView rotateButton;
    private ImageView flipVerticalButton;
    private ImageView flipHorizontalButton;
    private ImageView confirmButton;
    private ImageView cancelButton;

    private String picturePath;

    /**
     * Reports cancellation with an empty Intent rather than null, frees the bitmap and closes the
     * screen.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED, new Intent());
        recycleBitmap();
        finish();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void initViews() {
        previewView = findViewById(R.id.revolve_picture_preview);

        rotateButton = findViewById(R.id.rotate_left_okay);
        flipVerticalButton = findViewById(R.id.flip_vertical_btn);
        flipHorizontalButton = findViewById(R.id.flip_horizontal_btn);


        cancelButton = findViewById(R.id.rotate_cancel_btn);
        confirmButton = findViewById(R.id.rotate_okay_btn);

        rotateButton.setOnClickListener(this);
        flipVerticalButton.setOnClickListener(this);
        flipHorizontalButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void loadBitmap(final String path) {
        try {
            // Decoded after layout, once the preview is measured
            previewView.post(new Runnable() {
                @Override
                public void run() {
                    // The EXIF angle is read from the file before decoding. The bitmap is decoded
                    // at full size, since the saved picture is made from it.
                    final int exifRotation = ExifRotationHelper.readPictureDegree(path);
                    bitmap = BitmapDecoder.decodeSampledBitmap(path, 0, 0);
                    if (bitmap == null) {
                        Toast.makeText(getApplicationContext(), R.string.open_picture_failed, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    // A non-zero EXIF angle is applied to the bitmap itself, so the bitmap later
                    // edited and saved is the turned one rather than the raw decode.
                    if (exifRotation != 0) {
                        bitmap = ExifRotationHelper.rotateBitmap(bitmap, exifRotation);
                    }
                    previewView.setImageBitmap(bitmap);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastMaker.makeText(getApplicationContext(), R.string.open_picture_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Runs on the main thread from the save task. A null file is treated as a cancel; otherwise
     * the absolute path goes back under "temp_picture_path", which the editor screen reads when
     * the result is RESULT_OK.
     */
    private void onPictureSaved(File pictureFile) {
        if (pictureFile == null) {
            cancelAndFinish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("temp_picture_path", pictureFile.getAbsolutePath());
            setResult(RESULT_OK, intent);
            AnalyticsLogger.logEvent(getApplicationContext(), "ei_rotate_success");
            recycleBitmap();
            finish();
        }
    }

    /**
     * The preview lets go of the bitmap first, so a redraw before the screen goes draws no
     * recycled bitmap. The field is nulled after recycling, so a second call does nothing.
     */
    private void recycleBitmap() {
        previewView.setImageDrawable(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * The dialog is built once and reused. The user cannot dismiss it, so it stays until the save
     * task hides it in onPostExecute or onCancelled.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            View mProgressView = View.inflate(getApplicationContext(), R.layout.dialog_cutting_progress, null);
            if (mProgressView == null) {
                return;
            }
            progressDialog = AppUtils.showCenteredDialog(this, mProgressView);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rotate_left_okay:
                // Each press builds on the previous result, e.g. three presses give a 270 degree
                // turn from the loaded picture.
                bitmap = BitmapFlipper.rotate(bitmap, 90);
                if (bitmap == null) {
                    cancelAndFinish();
                }
                previewView.setImageBitmap(bitmap);
                edited = true;
                break;
            case R.id.flip_vertical_btn:
                // The two flip buttons differ only in which of the two factors passed to
                // BitmapFlipper is -1.
                bitmap = BitmapFlipper.flip(bitmap, -1, 1);
                if (bitmap == null) {
                    cancelAndFinish();
                }
                previewView.setImageBitmap(bitmap);
                edited = true;
                break;
            case R.id.flip_horizontal_btn:
                bitmap = BitmapFlipper.flip(bitmap, 1, -1);
                if (bitmap == null) {
                    cancelAndFinish();
                }
                previewView.setImageBitmap(bitmap);
                edited = true;
                break;
            case R.id.rotate_cancel_btn:
                cancelAndFinish();
                AnalyticsLogger.logEvent(getApplicationContext(), "ei_rotate_cancel");
                break;
            case R.id.rotate_okay_btn:
                // Nothing changed: confirming behaves like cancelling
                if (!edited) {
                    // Going through the cancel button reuses its whole path, so the cancel
                    // analytics event is logged as well.
                    cancelButton.performClick();
                    return;
                }
                saveTask = new SaveRotatedPictureTask();
                // The thread pool executor lets this save run alongside other AsyncTasks instead
                // of queueing behind them on the default serial executor.
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AnalyticsLogger.logEvent(getApplicationContext(), "ei_rotate_confirm");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revolve);

        // With no intent, the first picture selected in the shared repository is used instead.
        Intent intent = getIntent();
        if (intent == null) {
            PictureRepository manager = PictureRepository.getInstance();
            List<PictureItem> list = manager.getSelectedImages();
            PictureItem item = list.get(0);
            picturePath = item.path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }

        initViews();
        loadBitmap(picturePath);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rotateButton != null) {
            rotateButton.setOnClickListener(null);
        }
        if (flipVerticalButton != null) {
            flipVerticalButton.setOnClickListener(null);
        }
        if (flipHorizontalButton != null) {
            flipHorizontalButton.setOnClickListener(null);
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        // Cancelling a pending save makes the framework call onCancelled instead of onPostExecute.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back presses are ignored, so the user leaves this screen through the cancel or confirm
     * buttons.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Shows the progress dialog before starting, writes the bitmap off the main thread, then hides
     * the dialog and reports the resulting file.
     */
    private class SaveRotatedPictureTask extends AsyncTask<Void, Void, File> {
        @Override
        protected File doInBackground(Void... params) {
            try {
                return ScreenShotManager.getInstance(getApplicationContext())
                        .saveBitmapToPicturesFolder(bitmap, "temp_");
            } catch (Exception e) {
                // An exception cancels the task, so the framework calls onCancelled rather than
                // passing the null below to onPostExecute.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            hideProgressDialog();
            onPictureSaved(file);
        }

        /**
         * Shows the failure message, logs the failure event and returns RESULT_CANCELED through
         * cancelAndFinish.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            ToastMaker.makeText(getApplicationContext(), R.string.open_picture_failed, Toast.LENGTH_SHORT).show();
            AnalyticsLogger.logEvent(getApplicationContext(), "ei_rotate_failed");
            hideProgressDialog();
            cancelAndFinish();
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }
    }
}
