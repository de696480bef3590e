/*
 * Lets the user put one of eight frame images around a picture and saves the combined view as an
 * image file for the caller. onCreate gets the picture path and binds the click handlers. It then
 * posts decoding of the picture into a PhotoFrameView until after the container has been laid out.
 * Each frame tap scales that frame to the decoded picture's size and resizes the view to match. It
 * then adds a sticker holding a copy of the picture. OK captures the view and saves it on a
 * background AsyncTask, then returns the file path with RESULT_OK; the None button, a missing
 * frame and every failure end with RESULT_CANCELED.
 */
package screen.recorder.modules.edit.picture.operation.photoframe;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import screen.recorder.utils.ToastMaker;
import screen.recorder.R;
import com.makeramen.roundedimageview.RoundedImageView;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.ExifRotationHelper;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.modules.edit.picture.operation.addtext.TextFactory;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.utils.AppUtils;

public class PhotoFrameActivity extends BaseActivity {
    private LinearLayout container;
    private Dialog progressDialog;
    private Bitmap sourceBitmap;
    private Bitmap borderBitmap;
    private PhotoFrameView frameView;
    private String picturePath;
    private ToolClickListener clickListener;
    private TextFactory borderFactory;
    /**
     * Frame thumbnail that currently shows the selection border; it is cast to RoundedImageView,
     * so only those thumbnails may be stored here.
     */
    private View selectedView;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private SaveBorderTask saveTask;
    /**
     * True only while handling a frame tap; None and OK reset it, so the selection border moves
     * only on frame taps.
     */
    private boolean frameSelected = false;
    /**
     * Set by any frame tap and never cleared, so OK saves only if at least one frame was applied.
     */
    private boolean frameApplied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_frame);

        Intent intent = getIntent();
        if (intent == null) {
            // With no intent, the first picture selected in the shared repository is used.
            picturePath = PictureRepository.getInstance().getSelectedImages().get(0).path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }

        borderFactory = new TextFactory(this);

        bindViews();

        // Decoding is deferred, so sourceBitmap and frameView stay null until the posted runnable
        // has run.
        loadPicture(picturePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveTask != null) {
            // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so a save still
            // running no longer finishes with a result.
            saveTask.cancel(true);
        }

        clickListener = null;
    }

    private class ToolClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivNone: {
                    frameSelected = false;
                    // Discards the edit; frameSelected is already false, so the highlight code
                    // below is skipped.
                    cancelAndFinish();
                    AnalyticsLogger.logEvent(getApplicationContext(), "ei_border_cancel");
                }
                break;
                case R.id.ivOK: {
                    frameSelected = false;
                    // OK with no frame applied behaves like None, and the early return skips the
                    // highlight step and the confirm event.
                    if (!frameApplied) {
                        cancelAndFinish();
                        return;
                    }

                    saveBorder();
                    AnalyticsLogger.logEvent(getApplicationContext(), "ei_border_confirm");
                }
                break;
                case R.id.item_1: {
                    frameSelected = true;
                    frameApplied = true;
                    applyBorder(R.drawable.ic_frame_1);
                }
                break;
                case R.id.item_2: {
                    frameSelected = true;
                    frameApplied = true;
                    applyBorder(R.drawable.ic_frame_2);
                }
                break;
                case R.id.item_3: {
                    frameSelected = true;
                    frameApplied = true;

                    applyBorder(R.drawable.ic_frame_3);
                }
                break;
                case R.id.item_4: {
                    frameSelected = true;
                    frameApplied = true;

                    applyBorder(R.drawable.ic_frame_4);
                }
                break;
                case R.id.item_5: {
                    frameSelected = true;
                    frameApplied = true;

                    applyBorder(R.drawable.ic_frame_5);
                }
                break;
                case R.id.item_6: {
                    frameSelected = true;
                    frameApplied = true;

                    applyBorder(R.drawable.ic_frame_6);
                }
                break;
                case R.id.item_7: {
                    frameSelected = true;
                    frameApplied = true;

                    applyBorder(R.drawable.ic_frame_7);
                }
                break;
                case R.id.item_8: {
                    frameSelected = true;
                    frameApplied = true;
                    applyBorder(R.drawable.ic_frame_8);
                }
                break;
                default:
                    break;
            }

            // Moves the highlight from the old thumbnail to the tapped one. For example, tapping
            // item_3 while item_1 is highlighted sets item_1's border to 0 and item_3's border to
            // 3.
            if (frameSelected) {
                ((RoundedImageView) selectedView).setBorderWidth(0.0F);

                selectedView = v;

                ((RoundedImageView) selectedView).setBorderWidth(3.0F);
            }
        }
    }

    private void bindViews() {
        clickListener = new ToolClickListener();
        findViewById(R.id.ivNone).setOnClickListener(clickListener);
        findViewById(R.id.ivOK).setOnClickListener(clickListener);
        findViewById(R.id.item_1).setOnClickListener(clickListener);
        findViewById(R.id.item_2).setOnClickListener(clickListener);
        findViewById(R.id.item_3).setOnClickListener(clickListener);
        findViewById(R.id.item_4).setOnClickListener(clickListener);
        findViewById(R.id.item_5).setOnClickListener(clickListener);
        findViewById(R.id.item_6).setOnClickListener(clickListener);
        findViewById(R.id.item_7).setOnClickListener(clickListener);
        findViewById(R.id.item_8).setOnClickListener(clickListener);

        // item_1 starts out highlighted even though no frame has been applied yet.
        selectedView = findViewById(R.id.item_1);

        container = findViewById(R.id.layout_frame_container);
    }

    private void showProgress() {
        // The dialog is built on first use and reused; it cannot be cancelled, so the user cannot
        // dismiss it during a save.
        if (progressDialog == null) {
            View view = View.inflate(getApplicationContext(), R.layout.operation_waiting_dialog, null);
            if (view == null) {
                // If inflation yields nothing, no dialog is created or shown.
                return;
            }

            progressDialog = AppUtils.showCenteredDialog(this, view);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Any failure, including a tap before the picture has finished loading while sourceBitmap or
     * frameView is still null, is caught and reported with a toast.
     */
    private void applyBorder(int resourceId) {
        try {
            // The previous frame's bitmap is freed before a new one is decoded, so repeated taps
            // do not keep several frames in memory.
            if (borderBitmap != null && !borderBitmap.isRecycled()) {
                borderBitmap.recycle();
                borderBitmap = null;
            }

            // A recycled source cannot be drawn or copied, so it is decoded again from the path.
            if (sourceBitmap.isRecycled()) {
                sourceBitmap = loadRotatedBitmap(picturePath);
            }

            borderBitmap = BitmapFactory.decodeResource(getResources(), resourceId);

            // The scaling routine is chosen by whether the frame drawable's width equals its
            // height; both receive the source bitmap's size.
            if (borderBitmap.getWidth() != borderBitmap.getHeight()) {
                // not quadrate image
                borderBitmap = BitmapDecoder.scaleNonSquare(borderBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            } else {
                borderBitmap = BitmapDecoder.scaleSquare(borderBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            }

            int width = borderBitmap.getWidth();
            int height = borderBitmap.getHeight();
            frameView.setBgBmp(borderBitmap);
            // The view takes the scaled frame's exact pixel size, so the saved capture matches the
            // frame.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            frameView.setLayoutParams(lp);
            // Clearing first keeps frameView the container's only child when it is added again
            // with new layout params.
            container.removeAllViews();
            container.addView(frameView);

            // The sticker gets its own mutable RGB_565 copy, dropping alpha, so sourceBitmap stays
            // intact for the next frame tap.
            Bitmap copy = sourceBitmap.copy(Bitmap.Config.RGB_565, true);

            int placement = 5;
            int xMargin = 150;
            int yMargin = 100;
            // placement and both margins are passed unchanged to createPhotoFrame, together with
            // the frame's pixel size.
            RotatableSticker photoFrame = borderFactory.createPhotoFrame(copy, width, height, placement, xMargin, yMargin);
            frameView.setPicScale(1.0f);
            frameView.addSticker(photoFrame);
        } catch (Exception e) {
            e.printStackTrace();
            ToastMaker.makeText(getApplicationContext(), R.string.edit_picture_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The back key is ignored, so the screen can only be left through None or OK.
     */
    @Override
    public void onBackPressed() {
    }

    private void saveBorder() {
        try {
            // When the view reports it is not ready, OK does nothing and the screen stays open.
            if (!frameView.isReadyToSave()) {
                return;
            }

            frameView.prepareForSave();

            // If capture returns null, no task starts and the activity stays open without
            // feedback.
            Bitmap bitmap = BitmapDecoder.captureBitmap(frameView);
            if (bitmap != null) {
                saveTask = new SaveBorderTask(bitmap);
                // Uses the thread pool executor, so the save is not queued behind other AsyncTasks
                // on the serial default.
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastMaker.makeText(getApplicationContext(), R.string.edit_picture_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelAndFinish() {
        // An empty intent is returned together with the cancelled result.
        setResult(RESULT_CANCELED, new Intent());
        recycleBitmaps();
        finish();
    }

    /**
     * Returns null when reading EXIF data, decoding or rotating throws; loadPicture treats null as
     * a failed load.
     */
    private Bitmap loadRotatedBitmap(String picturePath) {
        Bitmap bitmap = null;
        try {
            int rotateDegree = ExifRotationHelper.readPictureDegree(picturePath);
            // The container is passed to the decoder, which is why decoding waits for layout.
            bitmap = BitmapDecoder.decodeBitmap(picturePath, container);
            // Rotation happens only when EXIF reports a non-zero angle, so upright pictures skip
            // an extra bitmap.
            if (rotateDegree != 0) {
                bitmap = ExifRotationHelper.rotateBitmap(bitmap, rotateDegree);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private void loadPicture(final String picturePath) {
        try {
            // Runs on the UI thread after the container's pending layout, so creating and adding
            // views here is allowed.
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        sourceBitmap = loadRotatedBitmap(picturePath);

                        if (sourceBitmap == null) {
                            Toast.makeText(getApplicationContext(), R.string.edit_picture_failed, Toast.LENGTH_SHORT).show();
                            finish();

                            return;
                        }

                        frameView = new PhotoFrameView(PhotoFrameActivity.this, sourceBitmap);

                        // The view first takes the picture's decoded pixel size; applyBorder later
                        // resizes it to the frame.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sourceBitmap.getWidth(),
                                sourceBitmap.getHeight());
                        frameView.setLayoutParams(lp);

                        container.removeAllViews();
                        container.addView(frameView);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastMaker.makeText(getApplicationContext(), R.string.edit_picture_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            };

            // decode once the container has been laid out, as decoding uses its size
            container.post(runnable);

        } catch (Exception e) {
            // Catches failures in building or posting the runnable; the runnable's own errors are
            // handled inside it.
            e.printStackTrace();
            ToastMaker.makeText(getApplicationContext(), R.string.edit_picture_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Saves the captured bitmap away from the UI thread, and frees that bitmap whether the save
     * succeeds or fails.
     */
    private class SaveBorderTask extends AsyncTask<Void, Void, File> {
        private Bitmap bitmap;

        SaveBorderTask(Bitmap bm) {
            bitmap = bm;
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                ScreenShotManager shotManager = ScreenShotManager.getInstance(getApplicationContext());
                return shotManager.saveBitmapToPicturesFolder(bitmap, "temp_");
            } catch (Exception e) {
                // Cancelling here sends the task to onCancelled rather than onPostExecute, so a
                // thrown exception ends as a cancelled result.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(File result) {
            if (bitmap != null) {
                bitmap.recycle();
            }

            dismissProgress();

            // A null file is possible here and finishWithResult routes it to the cancelled path.
            finishWithResult(result);
        }

        /**
         * Reached both from a failed save and from onDestroy, and finishes the activity as
         * cancelled in either case.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (bitmap != null) {
                bitmap.recycle();
            }

            ToastMaker.makeText(getApplicationContext(), R.string.edit_picture_failed, Toast.LENGTH_SHORT).show();
            AnalyticsLogger.logEvent(getApplicationContext(), "ei_border_failed");

            dismissProgress();
            cancelAndFinish();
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

    private void finishWithResult(File file) {
        // No file means the result is cancelled rather than OK.
        if (file == null) {
            cancelAndFinish();
            return;
        }

        Intent intent = new Intent();
        String path = file.getAbsolutePath();
        // The caller reads the saved file's absolute path from this extra.
        intent.putExtra("temp_picture_path", path);
        setResult(RESULT_OK, intent);

        recycleBitmaps();
        AnalyticsLogger.logEvent(getApplicationContext(), "ei_border_success");
        finish();
    }

    /**
     * Safe to call repeatedly: each bitmap is recycled only if present and not yet recycled, and
     * both fields are nulled afterwards.
     */
    private void recycleBitmaps() {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }

        if (borderBitmap != null && !borderBitmap.isRecycled()) {
            borderBitmap.recycle();
        }

        sourceBitmap = null;
        borderBitmap = null;
    }
}
