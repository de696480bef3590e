/*
 * Lets the user place stickers on a picture and hands back the edited copy as an activity result.
 * The picture path comes from the "picture_path" extra, or from the first selected image in
 * PictureRepository when there is no intent. The file is decoded, rotated by its EXIF degree and
 * shown in an EditableImageView that is built in a runnable posted to the container. A two-row
 * horizontal grid lists the drawables of R.array.stickers, and tapping one adds it to the view.
 * Confirm captures the view into a bitmap and saves it off the main thread with SaveStickerTask;
 * the saved path returns under "temp_picture_path" with RESULT_OK, while cancel, an empty canvas
 * or a failed save return RESULT_CANCELED.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.base.image.picker.data.ExifRotationHelper;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.utils.AppUtils;

/**
 * UI callbacks and SaveStickerTask share its fields; stickerView and sourceBitmap stay null until
 * the runnable posted by loadPicture has run.
 */
public class AddStickerActivity extends BaseActivity implements View.OnClickListener{
    private String picturePath;

    private LinearLayout stickerContainer;
    /**
     * Built in loadPicture rather than inflated, so a confirm tap before the load finishes throws
     * inside confirmSticker, and its catch shows the edit-failed toast.
     */
    private EditableImageView stickerView;

    private ImageView confirmButton;
    private ImageView cancelButton;
    private ImageView toggleButton;

    private Bitmap sourceBitmap;
    private Dialog progressDialog;
    /**
     * Stays open for the activity's whole life because the adapter and the item listener read
     * drawables and resource ids from it by position; releaseResources recycles it.
     */
    private TypedArray stickerDrawables;
    private RecyclerView stickerList;

    /**
     * Held so onDestroy can cancel a save that is still running.
     */
    private SaveStickerTask saveTask;
    private TextFactory stickerFactory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);
        Intent intent = getIntent();
        // getIntent is normally non-null, so the repository fallback applies only when no intent
        // is attached; an intent without the extra gives a null path.
        if(intent == null) {
            picturePath = PictureRepository.getInstance().getSelectedImages().get(0).path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }
        // The factory must exist before any sticker tap reaches addStickerFromResource, and
        // loadPicture must follow initViews because it posts to stickerContainer, which initViews
        // looks up.
        stickerFactory = new TextFactory(this);
        initViews();
        loadPicture(picturePath);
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
    protected void onDestroy() {
        super.onDestroy();
        // Click listeners are cleared, a running save is cancelled and the dialog is dismissed
        // before the bitmap and typed array are released.
        if(confirmButton != null) {
            confirmButton.setOnClickListener(null);
        }
        if(cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        if(toggleButton != null) {
            toggleButton.setOnClickListener(null);
        }
        if(saveTask != null) {
            saveTask.cancel(true);
        }
        dismissProgress();
        releaseResources();
    }

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sticker_act_confirm_btn:
                confirmSticker();
                AnalyticsLogger.logEvent(getApplicationContext(), "ei_sticker_confirm");
                break;
            case R.id.sticker_act_cancel_btn:
                finishWithCancel();
                AnalyticsLogger.logEvent(getApplicationContext(), "ei_sticker_cancel");
                break;
            case R.id.sticker_act_toggle_list_btn:
                // Each tap flips the list between shown and gone and swaps the button icon between
                // sticker_list_hide and sticker_list_show to match.
                if(stickerList == null) {
                    return;
                }
                if(stickerList.getVisibility() == View.VISIBLE) {
                    stickerList.setVisibility(View.GONE);
                    toggleButton.setImageResource(R.drawable.sticker_list_show);
                } else {
                    stickerList.setVisibility(View.VISIBLE);
                    toggleButton.setImageResource(R.drawable.sticker_list_hide);
                }
                break;
        }
    }

    private void showProgress() {
        // The dialog is built once and reused, and later calls only show it again; back and
        // outside touches cannot dismiss it.
        if(progressDialog == null) {
            View view = View.inflate(getApplicationContext(), R.layout.edit_loading_dialog, null);
            if(view == null) {
                return;
            }
            progressDialog = AppUtils.showCenteredDialog(AddStickerActivity.this, view);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    private void confirmSticker() {
        try {
            if(!stickerView.hasStickers()) {
                // With no stickers placed, the cancel button is clicked in code, which runs
                // onClick and so also logs the cancel event instead of saving an unchanged copy.
                cancelButton.performClick();
                return;
            }
            // Selection is cleared before the capture so the bitmap is taken with no sticker
            // selected.
            stickerView.clearSelection();
            Bitmap bitmap = BitmapDecoder.captureBitmap(stickerView);
            // If the capture gives null, nothing is saved and the screen stays open.
            if(bitmap != null) {
                saveTask = new SaveStickerTask(bitmap);
                // THREAD_POOL_EXECUTOR runs the save in parallel instead of queuing it on
                // AsyncTask's default serial executor.
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void addStickerFromResource(int resId) {
        // -1 is the default passed to getResourceId in the item listener, returned when the array
        // entry holds no resource.
        if(resId == -1) {
            return;
        }
        try {
            Bitmap stickerBitmap = BitmapFactory.decodeResource(getResources(), resId);
            StickerItem stickerItem = stickerFactory.createSticker(stickerBitmap, stickerView, 5, 150, 100);
            stickerView.setPicScale(1.0f);
            stickerView.addSticker(stickerItem);
            stickerBitmap.recycle();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both result paths call this before finish, and onDestroy calls it too. Fields are nulled,
     * so a second call does nothing.
     */
    private void releaseResources() {
        if(sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if(stickerDrawables != null) {
            stickerDrawables.recycle();
            stickerDrawables = null;
        }
    }

    /**
     * A null file means the save produced nothing, so it is handled the same way as cancel.
     */
    private void finishWithResult(final File tempSavedFile) {
        if(tempSavedFile == null) {
            finishWithCancel();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("temp_picture_path", tempSavedFile.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        AnalyticsLogger.logEvent(getApplicationContext(), "ei_sticker_success");
        releaseResources();
        finish();
    }

    private void finishWithCancel() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        releaseResources();
        finish();
    }

    /**
     * onPreExecute shows the dialog and doInBackground saves with a "temp_" prefix. Then exactly
     * one of onPostExecute or onCancelled recycles the captured bitmap, dismisses the dialog and
     * finishes the activity.
     */
    private class SaveStickerTask extends AsyncTask<Void, Void, File> {
        private Bitmap bitmap;

        SaveStickerTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected File doInBackground(final Void... params) {
            try {
                return ScreenShotManager.getInstance(getApplicationContext()).saveBitmapToPicturesFolder(bitmap, "temp_");
            } catch (final Exception e) {
                // Cancelling from the worker sends completion to onCancelled instead of
                // onPostExecute, so a save exception shows the failure toast and returns
                // RESULT_CANCELED.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final File file) {
            if(bitmap != null) {
                bitmap.recycle();
            }
            dismissProgress();
            finishWithResult(file);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(bitmap != null) {
                bitmap.recycle();
            }
            Toast.makeText(getApplicationContext(), R.string.edit_failed, Toast.LENGTH_SHORT).show();
            AnalyticsLogger.logEvent(getApplicationContext(), "ei_sticker_failed");
            dismissProgress();
            finishWithCancel();
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void initViews() {
        stickerContainer = findViewById(R.id.sticker_act_sticker_container);
        confirmButton = findViewById(R.id.sticker_act_confirm_btn);
        cancelButton = findViewById(R.id.sticker_act_cancel_btn);
        toggleButton = findViewById(R.id.sticker_act_toggle_list_btn);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);

        // R.array.stickers supplies both the drawables shown in the list and the resource ids
        // decoded on a tap, so a list position is also the array index.
        stickerDrawables = getResources().obtainTypedArray(R.array.stickers);
        if(stickerDrawables == null) {
            finish();
        }
        stickerList = findViewById(R.id.sticker_act_sticker_list);
        // Declared as LinearLayoutManager but built as a two-span GridLayoutManager; with
        // horizontal orientation the two spans become two rows that scroll sideways.
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setReverseLayout(false);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        stickerList.setLayoutManager(layoutManager);
        StickerAdapter adapter = new StickerAdapter();
        stickerList.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                addStickerFromResource(stickerDrawables.getResourceId(position, -1));
            }
        });
    }

    private void loadPicture(final String picturePath) {
        try {
            // Posting defers the decode to a later message on the main thread, after the container
            // is attached, since decodeBitmap is handed the container.
            stickerContainer.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The EXIF degree is read before the decode and applied afterwards, so the
                        // layout size set below uses the rotated bitmap's dimensions.
                        int rotation = ExifRotationHelper.readPictureDegree(picturePath);
                        sourceBitmap = BitmapDecoder.decodeBitmap(picturePath, stickerContainer);
                        if(sourceBitmap == null) {
                            Toast.makeText(getApplicationContext(), R.string.edit_failed, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        if(rotation != 0) {
                            sourceBitmap = ExifRotationHelper.rotateBitmap(sourceBitmap, rotation);
                        }
                        stickerView = new EditableImageView(AddStickerActivity.this, sourceBitmap);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        stickerView.setLayoutParams(params);
                        // Clearing the container first keeps exactly one editing view in it.
                        stickerContainer.removeAllViews();
                        stickerContainer.addView(stickerView);
                        stickerView.setMultiAdd(true);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.edit_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        private OnItemClickListener listener;

        @Override
        public void onBindViewHolder(StickerViewHolder holder, final int position) {
            // Positions at or past the array length are left unbound.
            if(stickerDrawables.length() <= position) {
                return;
            }
            holder.imageView.setImageDrawable(stickerDrawables.getDrawable(position));
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        // Reports the position captured at bind time, which the activity's
                        // listener uses as the index into stickerDrawables.
                        listener.onItemClick(position);
                    }
                }
            });
            holder.itemView.setTag(position);
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = View.inflate(getApplicationContext(), R.layout.sticker_item, null);
            return new StickerViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Gives zero items when the array was never obtained or has been released and set to
            // null.
            return stickerDrawables != null ? stickerDrawables.length() : 0;
        }

        private void setOnItemClickListener(OnItemClickListener l) {
            this.listener = l;
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            public StickerViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.sticker_item_iv);
            }
        }
    }

    /**
     * Callback from StickerAdapter that carries the tapped index into R.array.stickers.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
