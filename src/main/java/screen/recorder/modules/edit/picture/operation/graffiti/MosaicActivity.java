/*
 * The screen loads the picture named by the "picture_path" extra, decoded by BitmapDecoder and
 * rotated by the degree read from the same file. It shows the picture in a GraffitiView fixed to
 * the mosaic pen. Size buttons change the stroke width and undo drops the last stroke. Confirm
 * with strokes renders them into a full-size copy, and that copy arrives through onSave and is
 * handed to SaveTask. A failed decode or save, cancel, or confirm without strokes each end through
 * finishWithCancel.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.ExifRotationHelper;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.utils.AppUtils;

/**
 * Paints a mosaic over the parts of the picture the user touches, in three sizes, with undo. On
 * confirm it returns RESULT_OK and the saved copy under "temp_picture_path"; otherwise
 * RESULT_CANCELED.
 */
public class MosaicActivity extends BaseActivity implements View.OnClickListener {
    private GraffitiView mosaicView;
    private Bitmap bitmap;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mosaic);
        String path = getIntent().getStringExtra("picture_path");
        // The degree is read from the file before decoding, since the decoded bitmap carries no
        // EXIF data.
        int degree = ExifRotationHelper.readPictureDegree(path);
        bitmap = BitmapDecoder.decodeSampledBitmap(path, 0, 0);
        // If the picture cannot be decoded, the screen toasts and cancels, and returns so that no
        // view is built.
        if (bitmap == null) {
            Toast.makeText(getApplicationContext(), R.string.open_picture_failed, Toast.LENGTH_SHORT).show();
            finishWithCancel();
            return;
        }
        if (degree != 0) {
            bitmap = ExifRotationHelper.rotateBitmap(bitmap, degree);
        }
        // No eraser picture is passed; only onSave does anything, and the other callbacks are
        // empty.
        mosaicView = new GraffitiView(this, bitmap, null, false, new GraffitiListener() {
            @Override
            public void onSave(Bitmap result, Bitmap eraserBitmap) {
                // applyChanges invokes this on the UI thread; the file write is moved onto the
                // shared thread pool.
                new SaveTask(result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onInitialized() {
            }

            @Override
            public void onTouchStart(GraffitiView.Pen pen, float x, float y) {
            }

            @Override
            public void onItemChanged(GraffitiItem item, boolean finish) {
            }
        });
        // The pen stays MOSAIC for the whole screen; 32 matches the middle size button.
        mosaicView.setPen(GraffitiView.Pen.MOSAIC);
        mosaicView.setPaintSize(32f);
        LinearLayout container = findViewById(R.id.mosaic_container);
        // WRAP_CONTENT lets GraffitiView measure itself as the picture scaled to fit the
        // container's available space.
        container.addView(mosaicView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int id : new int[]{R.id.mosaic_small, R.id.mosaic_mid, R.id.mosaic_big, R.id.mosaic_undo,
                R.id.mosaic_cancel, R.id.mosaic_confirm}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mosaic_small:
                // Sizes are in view pixels; GraffitiView divides them by its scale, so strokes
                // keep this size on screen.
                mosaicView.setPaintSize(16f);
                break;
            case R.id.mosaic_mid:
                mosaicView.setPaintSize(32f);
                break;
            case R.id.mosaic_big:
                mosaicView.setPaintSize(48f);
                break;
            case R.id.mosaic_undo:
                mosaicView.undo();
                break;
            case R.id.mosaic_cancel:
                finishWithCancel();
                break;
            case R.id.mosaic_confirm:
                // Without strokes there is nothing to save, so the screen cancels instead of
                // writing an unchanged copy.
                if (mosaicView.hasChanges()) {
                    mosaicView.applyChanges();
                } else {
                    finishWithCancel();
                }
                break;
        }
    }

    /**
     * Back is ignored, as on the other tool screens.
     */
    @Override
    public void onBackPressed() {
    }

    private void finishWithCancel() {
        // An empty Intent is still attached to the cancel result.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * The task is an inner class because it writes progressDialog and calls setResult and finish
     * on this activity.
     */
    private class SaveTask extends AsyncTask<Void, Void, File> {
        private Bitmap result;

        SaveTask(Bitmap result) {
            this.result = result;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the write and is not cancelable, so the
            // user waits for the result.
            progressDialog = AppUtils.showDialog(MosaicActivity.this, View.inflate(getApplicationContext(), R.layout.edit_progress, null));
            progressDialog.setCancelable(false);
        }

        @Override
        protected File doInBackground(Void... params) {
            // The rendered copy is written to the pictures folder with the "temp_" prefix; a null
            // file is treated as a failure below.
            return ScreenShotManager.getInstance(getApplicationContext()).saveBitmapToPicturesFolder(result, "temp_");
        }

        @Override
        protected void onPostExecute(File file) {
            // The dialog is dismissed on both outcomes before the screen finishes.
            progressDialog.dismiss();
            if (file == null) {
                Toast.makeText(getApplicationContext(), R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
                finishWithCancel();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("temp_picture_path", file.getAbsolutePath()));
            finish();
        }
    }
}
