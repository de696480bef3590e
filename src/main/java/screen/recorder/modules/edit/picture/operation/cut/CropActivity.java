/*
 * Shows one picture in a crop view and lets the user confirm or cancel the crop. The path comes
 * from the launching intent's "picture_path" extra, or from the first selected image in
 * PictureRepository when there is no intent. The picture is decoded once the view has been laid
 * out, rotated by its EXIF degree and handed to the view. Confirming runs SaveCropTask, which
 * writes the cropped bitmap on a pool thread while a modal loading dialog is shown. The normal
 * exits go through finishWithFile or exitWithCancel, which set the result, release the bitmap and
 * finish.
 */
package screen.recorder.modules.edit.picture.operation.cut;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.ExifRotationHelper;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.utils.AppUtils;

/**
 * 描述：  图片裁剪Activity
 */

public class CropActivity extends BaseActivity implements View.OnClickListener {

    private CropImageView cropImageView;
    private Bitmap bitmap;
    private ImageView cancelButton;
    private ImageView confirmButton;
    private String picturePath;
    private Dialog loadingDialog;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private SaveCropTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        // 此Activity外部传递过来的数据
        Intent extraIntent = getIntent();
        if (extraIntent == null) {
            // 没有传入数据时，使用PictureRepository中的第一张图片
            picturePath = PictureRepository.getInstance().getSelectedImages().get(0).path;
        } else {
            picturePath = extraIntent.getStringExtra("picture_path");
        }
        initViews();
        loadPicture(picturePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        // Cancelling a running save makes onCancelled, not onPostExecute, run on the main thread;
        // since the activity is already destroyed by then, it skips the toast and only hides the
        // dialog and sets a cancelled result.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        hideLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_ok:
            // 点击v，执行保存
            if (!cropImageView.canCrop()) {
                cancelButton.performClick();
                return;
            }
            // 这里得到裁剪后的bitmap
            saveTask = new SaveCropTask();
            // The shared thread pool keeps the save from queuing behind other AsyncTasks that run
            // on the default serial executor.
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            AnalyticsLogger.logEvent(getApplicationContext(),
                    "ei_crop_confirm");
            break;
        case R.id.iv_cancel:
            // 点击x，就是请求，直接退出吧
            exitWithCancel();
            AnalyticsLogger.logEvent(getApplicationContext(),
                    "ei_crop_cancel");
            break;
        default:
            break;
        }
    }

    private class SaveCropTask extends AsyncTask<Void, Void, File> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected File doInBackground(Void... unused) {
            // 同步保存Bitmap
            try {
                ScreenShotManager manager = ScreenShotManager
                        .getInstance(getApplicationContext());
                return manager.saveBitmapToPicturesFolder(
                        cropImageView.getCroppedImage(), "temp_");
            } catch (Exception e) {
                // Any failure while cropping or saving marks the task cancelled, so onPostExecute
                // is skipped and onCancelled reports the error.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(File f) {
            hideLoading();
            // A null file, when saving returned nothing, leads to a cancelled result inside
            // finishWithFile.
            finishWithFile(f);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // A save cancelled by onDestroy is no failure to report.
            if (!isDestroyed()) {
                Toast.makeText(getApplicationContext(), R.string.edit_failed,
                        Toast.LENGTH_SHORT).show();
                AnalyticsLogger.logEvent(getApplicationContext(),
                        "ei_crop_failed");
            }

            hideLoading();
            exitWithCancel();
        }

    }

    /**
     * The back key is ignored, so the screen is left only through the two buttons or a failure
     * path.
     */
    @Override
    public void onBackPressed() {

    }

    private void finishWithFile(File f) {
        if (f != null) {
            Intent intent = new Intent();
            // The caller reads the saved crop from this extra; the file was written with the
            // "temp_" prefix.
            intent.putExtra("temp_picture_path", f.getAbsolutePath());
            setResult(RESULT_OK, intent);

            AnalyticsLogger.logEvent(getApplicationContext(),
                    "ei_crop_success");

            recycleBitmap();
            finish();
        } else {
            exitWithCancel();
        }
    }

    private void exitWithCancel() {
        // An empty intent is set so the caller gets a non-null data intent on cancel too.
        setResult(RESULT_CANCELED, new Intent());
        recycleBitmap();
        finish();
    }

    private void recycleBitmap() {
        // The view lets go of the bitmap first, so a redraw before the screen goes draws no
        // recycled bitmap. Nulling the field makes repeated calls do nothing.
        cropImageView.setImageBitmap(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void initViews() {
        cropImageView = findViewById(R.id.iv_picture);
        cancelButton = findViewById(R.id.iv_cancel);
        confirmButton = findViewById(R.id.iv_ok);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        cropImageView.setGuidelines(1);
        // A free aspect ratio lets the user drag the crop box to any shape.
        cropImageView.setFixedAspectRatio(false);
    }

    private void loadPicture(final String path) {
        try {
            // Posting defers decoding until the view has been laid out, so getWidth and getHeight
            // give real sizes to sample the picture down to.
            cropImageView.post(new Runnable() {
                @Override
                public void run() {
                    int degree = ExifRotationHelper.readPictureDegree(path);
                    // 旋转单独进行
                    bitmap = BitmapDecoder.decodeSampledBitmap(path, cropImageView.getWidth(),
                            cropImageView.getHeight());
                    if (bitmap == null) {
                        Toast.makeText(getApplicationContext(), R.string.edit_failed,
                                Toast.LENGTH_SHORT).show();
                        // Finishing without setResult leaves the default RESULT_CANCELED for the
                        // caller.
                        finish();
                        return;
                    }
                    // 旋转
                    if (degree != 0) {
                        // The rotated bitmap replaces the field, so recycleBitmap later releases
                        // the rotated copy.
                        bitmap = ExifRotationHelper.rotateBitmap(bitmap, degree);
                    }

                    cropImageView.setImageBitmap(bitmap);
                }
            });
        } catch (Exception e) {
            // 捕获图片加载异常，直接退出
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.edit_failed,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    private void showLoading() {
        // The dialog is built once and reused by later saves; back and outside touches cannot
        // dismiss it, so the user waits for the save to end.
        if (loadingDialog == null) {
            View loadingView = View.inflate(getApplicationContext(),
                    R.layout.edit_loading_dialog, null);
            if (loadingView != null) {
                loadingDialog = AppUtils.showCenteredDialog(this, loadingView);
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
            } else {
                // If inflation gives no view, no dialog is shown and the save runs without one.
                return;
            }
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        // Does nothing when no dialog was ever created, so onDestroy and the task callbacks can
        // call it in any state.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
