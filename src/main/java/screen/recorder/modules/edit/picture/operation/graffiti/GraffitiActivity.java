/*
 * Lets the user draw over a single picture and hands back the edited image as a saved file.
 * onCreate takes the path from the picture_path extra, or from the first selected image in
 * PictureRepository when there is no intent. loadPicture then decodes the picture and corrects its
 * EXIF rotation before initViews wraps it in a GraffitiView. ToolClickListener drives pen size,
 * pen or eraser mode, undo, cancel and confirm, while ColorAdapter and a parallel color array set
 * the drawing color. When the view reports a save through its listener, SaveTask writes the bitmap
 * on a background thread, and the activity finishes with RESULT_OK and the file path, or with
 * RESULT_CANCELED on failure.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import screen.recorder.R;
import com.makeramen.roundedimageview.RoundedImageView;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.ExifRotationHelper;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.utils.AppUtils;

public class GraffitiActivity extends BaseActivity {

    /**
     * Comes from the picture_path extra, or from the repository's first selected image when the
     * activity has no intent; a missing extra leaves it null.
     */
    private String picturePath;
    /**
     * Built in onCreate only after a successful load; initViews reads its eraser settings and
     * onInitialized reads its paint size, so it must exist before initViews runs.
     */
    private GraffitiParams params;
    /**
     * The decoded picture handed to GraffitiView, replaced by the rotated bitmap when EXIF reports
     * a rotation, and recycled then nulled by releaseBitmaps.
     */
    private Bitmap sourceBitmap;
    private GraffitiView graffitiView;
    /**
     * One instance serves every tool button and tab, dispatching on the clicked view's id;
     * onDestroy drops the reference.
     */
    private ToolClickListener toolClickListener;

    private LinearLayout toolsContainer;
    private ImageView confirmButton;
    private ImageView cancelButton;
    /**
     * Created on first use by showProgress and reused afterwards; stays null if inflating the
     * dialog layout returned null.
     */
    private Dialog progressDialog;
    private TextView penTab;
    private TextView eraserTab;
    private RecyclerView colorList;
    private ImageView penSizeButton;

    /**
     * Reached from the cancel button, from a failed or cancelled save, and from finishWithFile
     * with a null file; bitmaps are released before finish so the editor view is already detached.
     */
    private void finishWithCancel() {
        setResult(RESULT_CANCELED, new Intent());
        releaseBitmaps();
        finish();
    }

    /**
     * Skips when no dialog was ever created or the activity is already finishing.
     */
    private void dismissProgress() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Held so onDestroy can cancel a save still running; replaced each time the view reports a
     * save.
     */
    private SaveTask saveTask;
    /**
     * Adapter position of the highlighted swatch, shared by ColorAdapter's bind and click code; 0
     * highlights the first swatch at start, while the view's starting color is set separately in
     * onInitialized.
     */
    private int selectedColorIndex = 0;
    private TypedArray colorDrawables;

    /**
     * Shows one rounded swatch per entry of colorDrawables, keeps the selection in the activity's
     * selectedColorIndex and reports taps with the tapped position.
     */
    public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

        private ColorSelectListener listener;

        class ColorViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;

            public ColorViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.rounded_image_view);
            }
        }

        /**
         * Assigns the activity's field rather than an adapter field, so the adapter and
         * releaseBitmaps work on the same TypedArray.
         */
        public ColorAdapter() {
            colorDrawables = getResources().obtainTypedArray(R.array.r);
        }

        private void setOnColorSelectListener(ColorSelectListener listener) {
            this.listener = listener;
        }

        /**
         * Every bind sets both the selected and unselected look, because a recycled holder may
         * still carry the highlight from another position.
         */
        @Override
        public void onBindViewHolder(ColorViewHolder holder, final int position) {
            if (colorDrawables.length() <= position) {
                return;
            }

            // The selected swatch gets a 4.0 border and is stretched to 1.2 vertically; the else
            // branch resets both.
            if (selectedColorIndex == position) {
                holder.image.setBorderWidth(4.0f);
                holder.image.setScaleX(1.0f);
                holder.image.setScaleY(1.2f);
            } else {
                holder.image.setBorderWidth(0.0f);
                holder.image.setScaleX(1.0f);
                holder.image.setScaleY(1.0f);
            }

            holder.image.setImageDrawable(colorDrawables.getDrawable(position));
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time becomes the selection, and
                    // notifyDataSetChanged rebinds every row so the old highlight clears; tapping
                    // position 3 while 0 is selected redraws both.
                    selectedColorIndex = position;
                    ColorAdapter.this.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onColorSelected(position);
                    }
                }
            });
            holder.itemView.setTag(position);
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.graffiti_color_item, parent, false);
            ColorViewHolder viewHolder = new ColorViewHolder(view);
            return viewHolder;
        }

        /**
         * Zero once releaseBitmaps has recycled and nulled the typed array, so the adapter then
         * reports no rows.
         */
        @Override
        public int getItemCount() {
            return colorDrawables == null ? 0 : colorDrawables.length();
        }
    }

    /**
     * The index is an adapter position; the activity maps it into its own int color array.
     */
    public interface ColorSelectListener {
        void onColorSelected(int index);
    }

    /**
     * Needs sourceBitmap and params already set, which onCreate ensures by calling it last; if
     * GraffitiView construction throws, it shows a failure toast, finishes and skips the color
     * list setup.
     */
    private void initViews() {
        toolClickListener = new ToolClickListener();
        toolsContainer = findViewById(R.id.ga);
        cancelButton = findViewById(R.id.cancel);
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(toolClickListener);
        cancelButton.setOnClickListener(toolClickListener);

        //button
        findViewById(R.id.pensmall).setOnClickListener(toolClickListener);
        findViewById(R.id.penmid).setOnClickListener(toolClickListener);
        findViewById(R.id.penbig).setOnClickListener(toolClickListener);
        penSizeButton = findViewById(R.id.pensel);
        penSizeButton.setOnClickListener(toolClickListener);
        findViewById(R.id.curcall).setOnClickListener(toolClickListener);
        findViewById(R.id.remove).setOnClickListener(toolClickListener);

        //tab
        penTab = findViewById(R.id.pen);
        penTab.setOnClickListener(toolClickListener);
        // The pen tab starts highlighted to match the HAND pen chosen in onInitialized.
        penTab.setTextColor(getResources().getColor(R.color.text_title_color));
        eraserTab = findViewById(R.id.eraser);
        eraserTab.setOnClickListener(toolClickListener);

        try {
            graffitiView = new GraffitiView(this, sourceBitmap, params.eraserPath, params.eraserResizable, new GraffitiListener(){
                // Runs when the view hands over its result; the SaveTask started here shows the
                // progress dialog before saving.
                @Override
                public void onSave(Bitmap bitmap, Bitmap eraserBitmap) {
                    // Only the edited bitmap goes on to SaveTask, which recycles it after saving.
                    // The eraser bitmap is freed here.
                    if (eraserBitmap != null) {
                        eraserBitmap.recycle();
                    }

                    // Kept in the field so onDestroy can cancel it; THREAD_POOL_EXECUTOR runs it
                    // without queuing behind other AsyncTasks on the default serial executor.
                    saveTask = new SaveTask(bitmap);
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onInitialized() {
                    // onCreate sets paintSize to 32, so the first branch applies here; params left
                    // at the -1 default would keep the view's own size instead.
                    graffitiView.setPaintSize(params.paintSize > 0.0F ? params.paintSize : graffitiView.getPaintSize());
                    graffitiView.setPen(GraffitiView.Pen.HAND);
                    graffitiView.setShape(GraffitiView.Shape.HAND_WRITE);
                    graffitiView.setColor(getResources().getColor(R.color.c2));
                }

                @Override
                public void onTouchStart(GraffitiView.Pen pen, float x, float y) {

                }

                @Override
                public void onItemChanged(GraffitiItem item, boolean finish) {

                }
            });
            graffitiView.setIsDrawableOutside(false);
            graffitiView.setAmplifierScale(-1.0f);
            // Clears any children the layout placed in the container before adding the editor;
            // releaseBitmaps later removes the editor the same way.
            toolsContainer.removeAllViews();
            toolsContainer.addView(graffitiView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        colorList = findViewById(R.id.color_recycleview);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorList.setLayoutManager(lm);

        // Parallel to the swatch drawables: the adapter position indexes straight into this array,
        // so it needs at least as many entries as R.array.r, in the same order.
        final int colors[] = getResources().getIntArray(R.array.q);
        final ColorAdapter adapter = new ColorAdapter();
        colorList.setAdapter(adapter);
        adapter.setOnColorSelectListener(new ColorSelectListener() {
            @Override
            public void onColorSelected(int index) {
                graffitiView.setColor(colors[index]);
            }
        });
    }

    /**
     * Reads the EXIF rotation before decoding, then swaps in a rotated bitmap when the angle is
     * non-zero; a null decode or any exception shows a toast and finishes, which onCreate detects
     * through isFinishing.
     */
    private void loadPicture(String path) {
        try {
            int rotation = ExifRotationHelper.readPictureDegree(path);
            sourceBitmap = BitmapDecoder.decodeSampledBitmap(path, 0, 0);
            if (sourceBitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (rotation != 0) {
                sourceBitmap = ExifRotationHelper.rotateBitmap(sourceBitmap, rotation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * A null file takes the cancel path; otherwise the absolute path goes back under
     * temp_picture_path with RESULT_OK, and the success event is logged only here.
     */
    private void finishWithFile(File result) {
        if (result == null) {
            finishWithCancel();
            return;
        }
        Intent data = new Intent();
        data.putExtra("temp_picture_path", result.getAbsolutePath());
        setResult(RESULT_OK, data);
        releaseBitmaps();
        AnalyticsLogger.logEvent(getApplicationContext(), "ei_graffiti_success");
        finish();
    }

    /**
     * The editor view is removed first, so a redraw before the screen goes draws no recycled
     * bitmap. Each handle is nulled after release, so a second call does nothing.
     */
    private void releaseBitmaps() {
        toolsContainer.removeAllViews();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (colorDrawables != null) {
            colorDrawables.recycle();
            colorDrawables = null;
        }
    }

    /**
     * Without an intent, the first image selected in PictureRepository is edited, so that
     * selection must hold at least one entry or get(0) throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gm);
        Intent data = getIntent();
        if (data == null) {
            picturePath = PictureRepository.getInstance().getSelectedImages().get(0).path;
        } else {
            picturePath = data.getStringExtra("picture_path");
        }
        loadPicture(picturePath);
        // A failed load has already told the user and finished.
        if (isFinishing()) {
            return;
        }
        params = new GraffitiParams();
        params.picturePath = picturePath;
        // 32 matches the pensel button, which ToolClickListener treats as the highlighted size
        // until another size is tapped.
        params.paintSize = 32f;
        initViews();
    }

    /**
     * Detaches the confirm and cancel listeners and cancels any pending save; cancel has no effect
     * on a task that has already finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        toolClickListener = null;
        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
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
     * Not calling super consumes the back press, so the activity leaves only through cancel,
     * confirm, or a load or save failure.
     */
    @Override
    public void onBackPressed() {
        // not allowed
    }

    /**
     * showSelection is set in each case and decides whether the size highlight moves afterwards;
     * lastSelectedView remembers which size button is highlighted.
     */
    private class ToolClickListener implements View.OnClickListener {
        private View lastSelectedView;
        private boolean showSelection;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel: {
                    showSelection = false;
                    finishWithCancel();
                    AnalyticsLogger.logEvent(getApplicationContext(), "ei_graffiti_cancel");
                }
                break;
                case R.id.confirm: {
                    // apply changes
                    showSelection = false;
                    // With nothing drawn, confirming behaves exactly like cancel, including its
                    // analytics event and RESULT_CANCELED.
                    if (!graffitiView.hasChanges()) {
                        cancelButton.performClick();
                        return;
                    }
                    graffitiView.applyChanges();
                    AnalyticsLogger.logEvent(getApplicationContext(), "ei_graffiti_confirm");
                }
                break;
                // The five size buttons map to 8, 16, 24, 32 and 40, and only these cases move the
                // highlight.
                case R.id.pensmall:
                    graffitiView.setPaintSize(8f);
                    showSelection = true;
                    break;
                case R.id.penmid:
                    graffitiView.setPaintSize(16f);
                    showSelection = true;
                    break;
                case R.id.penbig:
                    graffitiView.setPaintSize(24f);
                    showSelection = true;
                    break;
                case R.id.pensel:
                    graffitiView.setPaintSize(32f);
                    showSelection = true;
                    break;
                case R.id.curcall:
                    graffitiView.setPaintSize(40f);
                    showSelection = true;
                    break;
                case R.id.pen:
                    colorList.setVisibility(View.VISIBLE);
                    penTab.setTextColor(getResources().getColor(R.color.text_title_color));
                    eraserTab.setTextColor(getResources().getColor(R.color.c2));
                    graffitiView.setPen(GraffitiView.Pen.HAND);
                    showSelection = false;
                    break;
                case R.id.eraser:
                    colorList.setVisibility(View.GONE);
                    penTab.setTextColor(getResources().getColor(R.color.c2));
                    eraserTab.setTextColor(getResources().getColor(R.color.text_title_color));
                    // Each tap on the eraser tab grows the stroke by 0.5: from 32 it becomes 32.5,
                    // then 33.0 on a second tap, and the pen tab does not take it back.
                    graffitiView.setPaintSize(graffitiView.getPaintSize() + 0.5f);
                    graffitiView.setPen(GraffitiView.Pen.ERASER);
                    showSelection = false;
                    break;
                case R.id.remove:
                    showSelection = false;
                    // Undo is attempted only while the view reports changes.
                    if (graffitiView.hasChanges()) {
                        graffitiView.undo();
                    }
                    break;
            }
            // On the first size tap lastSelectedView is still null, so the default pensel button
            // loses its highlight; for example, tapping penmid clears pensel and marks penmid. The
            // casts rely on each size button being an ImageView.
            if (showSelection) {
                if (lastSelectedView == null) {
                    lastSelectedView = penSizeButton;
                }
                ((ImageView)lastSelectedView).setImageResource(R.drawable.graffiti_tool_bg);
                lastSelectedView = v;
                ((ImageView)v).setImageResource(R.drawable.graffiti_tool_bg_selected);
            }
        }
    }

    /**
     * Owns the edited bitmap from onSave and recycles it whichever way the task ends, in
     * onPostExecute or onCancelled on the main thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, File> {
        private Bitmap bitmap;

        SaveTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                // Writes the bitmap with a temp_ name prefix and returns the file that the result
                // intent points to.
                return ScreenShotManager.getInstance(getApplicationContext()).saveBitmapToPicturesFolder(bitmap, "temp_");
            } catch (Exception e) {
                // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so
                // the null return is discarded and the failure path runs.
                cancel(true);
                return null;
            }
        }

        /**
         * Also reached when onDestroy cancels a running save; shows the failure toast, logs the
         * failed event and finishes with RESULT_CANCELED.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (bitmap != null) {
                bitmap.recycle();
            }
            Toast.makeText(getApplicationContext(), R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
            AnalyticsLogger.logEvent(getApplicationContext(), "ei_graffiti_failed");
            dismissProgress();
            finishWithCancel();
        }

        @Override
        protected void onPostExecute(File file) {
            // The file is written by now, so the in-memory bitmap is freed before finishing.
            if (bitmap != null) {
                bitmap.recycle();
            }

            dismissProgress();
            finishWithFile(file);
        }

        /**
         * Runs on the main thread before the background save, so the non-cancelable dialog is up
         * while the file is written.
         */
        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Builds the dialog once and reuses it; it ignores back and outside touches so a save cannot
     * be dismissed midway, and a null inflation leaves no dialog to show.
     */
    private void showProgress() {
        if (progressDialog == null) {
            View content = View.inflate(getApplicationContext(), R.layout.ab, null);
            if (content == null) {
                return;
            }

            progressDialog = AppUtils.showCenteredDialog(this, content);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }
}
