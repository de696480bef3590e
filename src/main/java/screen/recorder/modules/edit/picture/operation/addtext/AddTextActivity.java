/*
 * Lets the user place styled text on one picture and returns the result to the caller. onCreate
 * reads the picture path and builds the colour and font pickers. loadPicture then decodes and
 * rotates the bitmap and puts it in an EditableImageView inside the container. Adding text, or an
 * edit request from the view, opens one shared edit dialog, which either creates a TextSticker
 * through TextFactory or rewrites the given one. The pickers write the shared fields
 * selectedSticker, textColor, selectedFont and fontName; new text picks these up, and a selected
 * text is restyled at once. Confirm flattens the view into a bitmap, saves it on a background
 * AsyncTask, and finishes with either the saved file path or a cancel result.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import com.makeramen.roundedimageview.RoundedImageView;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.base.image.picker.data.ExifRotationHelper;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.utils.AppUtils;

public class AddTextActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the text style swatches from the text_styles typed array. The selection is kept in the
     * activity's selectedSticker field, so the highlighted swatch and the chosen colour stay in
     * step.
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        private OnItemSelectedListener listener;

        public StickerAdapter() {
            // The array is stored in the activity's stickerDrawables field, which releaseBitmaps
            // later recycles and sets to null. getItemCount treats that null as zero items.
            stickerDrawables = getResources().obtainTypedArray(R.array.text_styles);
        }

        private void setOnItemSelectedListener(OnItemSelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, final int position) {
            // Positions past the end of the array are skipped, and that holder keeps whatever it
            // showed before.
            if (stickerDrawables.length() <= position) {
                return;
            }
            // The selected swatch gets a border of width 4 and is stretched to 1.2 times its
            // height. Every other swatch is reset to no border and normal scale, which is needed
            // because holders are recycled between positions.
            if (selectedSticker == position) {
                holder.imageView.setBorderWidth(4.0F);
                holder.imageView.setScaleX(1f);
                holder.imageView.setScaleY(1.2f);
            } else {
                holder.imageView.setBorderWidth(0.0F);
                holder.imageView.setScaleX(1f);
                holder.imageView.setScaleY(1f);
            }
            holder.imageView.setImageDrawable(stickerDrawables.getDrawable(position));
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the choice in the activity field before rebinding every item, so the
                    // next bind pass moves the highlight to this swatch. The listener is told only
                    // after that.
                    selectedSticker = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            });
            holder.itemView.setTag(position);
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_maker_textstylesticker, parent, false);
            return new StickerViewHolder(inflate);
        }


        @Override
        public int getItemCount() {
            return stickerDrawables == null ? 0 : stickerDrawables.length();
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView imageView;

            public StickerViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.rivSticker);
            }
        }
    }

    /**
     * Shows the typefaces in the order they were given. The activity maps the tapped position to a
     * font name, so the list order and that mapping must match.
     */
    public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        private OnItemSelectedListener listener;

        private List<Typeface> fonts;

        public FontAdapter(List<Typeface> fonts) {
            this.fonts = fonts;
        }

        private void setOnItemSelectedListener(OnItemSelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, final int position) {
            Typeface typeface = fonts.get(position);
            // The selected font's label is drawn in the accent colour and every other label in the
            // primary colour.
            if (selectedFont == position) {
                holder.textView.setTextColor(getResources().getColor(R.color.colorAccent02));
            } else {
                holder.textView.setTextColor(getResources().getColor(R.color.colorPrimary02));
            }
            holder.textView.setTypeface(typeface);
            // Only the last font hides its divider; with seven fonts, position 6 has none.
            if (position == fonts.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Works like the swatches: store the index in the activity, rebind all items,
                    // then notify the listener.
                    selectedFont = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            });
            holder.itemView.setTag(position);
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_maker_textstylefont, parent, false);
            return new FontViewHolder(inflate);
        }

        @Override
        public int getItemCount() {
            return fonts == null ? 0 : fonts.size();
        }

        class FontViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            View divider;

            public FontViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.tvFont);
                divider = itemView.findViewById(R.id.divider);
            }
        }
    }

    /**
     * Reports the adapter position that was tapped; both pickers use it.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private LinearLayout container;
    private TypedArray stickerDrawables;

    private TextView addTextButton;
    private ImageView confirmButton;
    private ImageView cancelButton;

    private TextFactory textFactory;

    private String picturePath;
    private Bitmap sourceBitmap;
    private EditableImageView editableImageView;

    private SaveBitmapTask saveTask;

    private Dialog progressDialog;
    private Dialog editDialog;
    private View editView;
    private RecyclerView stickerRecycler;
    private RecyclerView fontRecycler;

    /**
     * The picker state is read whenever a new text is created or a selected one is restyled. A
     * fontName of null stands for the default typeface at index 0.
     */
    private int selectedSticker = 0;
    private int textColor;
    private int selectedFont = 0;
    private String fontName = null;

    /**
     * Returns RESULT_CANCELED with an empty intent and frees the bitmaps before finishing. Used by
     * the cancel button, by confirm when there are no stickers, and when a save fails or produces
     * no file.
     */
    private void finishWithCancel() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        releaseBitmaps();
        finish();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void initViews() {
        addTextButton = findViewById(R.id.tv_add_text);
        confirmButton = findViewById(R.id.iv_confirm);
        cancelButton = findViewById(R.id.iv_cancel);
        container = findViewById(R.id.main_container);

        addTextButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The order of this list is the index the font listener switches on: 0 is the default
        // typeface and 1 to 6 match the names set there.
        Typeface basic = Typeface.DEFAULT;
        Typeface pacifico = Typeface.createFromAsset(getAssets(), "fonts/pacifico.ttf");
        Typeface inglobal = Typeface.createFromAsset(getAssets(), "fonts/inglobal.ttf");
        Typeface bubblerone = Typeface.createFromAsset(getAssets(), "fonts/bubblerone.ttf");
        Typeface caviardreams = Typeface.createFromAsset(getAssets(), "fonts/caviardreams.ttf");
        Typeface bernardomoda = Typeface.createFromAsset(getAssets(), "fonts/bernardomoda.ttf");
        Typeface windsong = Typeface.createFromAsset(getAssets(), "fonts/windsong.ttf");
        List<Typeface> fonts = new ArrayList<>();
        fonts.add(basic);
        fonts.add(pacifico);
        fonts.add(inglobal);
        fonts.add(bubblerone);
        fonts.add(caviardreams);
        fonts.add(bernardomoda);
        fonts.add(windsong);


        stickerRecycler = findViewById(R.id.recyclerView);
        LinearLayoutManager stickerLlm = new LinearLayoutManager(this);
        stickerLlm.setOrientation(LinearLayoutManager.HORIZONTAL);
        stickerRecycler.setLayoutManager(stickerLlm);
        // Colours are looked up by swatch position, so text_style_color needs an entry for every
        // swatch in text_styles. The first colour is the starting value, matching selectedSticker
        // 0.
        final int[] colors = this.getResources().getIntArray(R.array.text_style_color);
        textColor = colors[0];
        StickerAdapter adapter = new StickerAdapter();
        stickerRecycler.setAdapter(adapter);
        adapter.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                selectedSticker = position;
                textColor = colors[selectedSticker];
                // Sends both the new colour and the current font, so a selected text changes only
                // in colour. With nothing selected, the choice waits for the next new text.
                if (editableImageView != null && editableImageView.hasSelectedText()) {
                    editableImageView.updateSelectedStyle(textColor, fontName);
                }
            }
        });


        fontRecycler = findViewById(R.id.fontRecyclerView);
        LinearLayoutManager fontLlm = new LinearLayoutManager(this);
        fontLlm.setOrientation(LinearLayoutManager.HORIZONTAL);
        fontRecycler.setLayoutManager(fontLlm);
        FontAdapter fontAdapter = new FontAdapter(fonts);
        fontRecycler.setAdapter(fontAdapter);
        fontAdapter.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                selectedFont = position;
                // A position outside 0 to 6 leaves fontName unchanged.
                switch (selectedFont) {
                    case 0:
                        fontName = null;
                        break;
                    case 1:
                        fontName = "pacifico";
                        break;
                    case 2:
                        fontName = "inglobal";
                        break;
                    case 3:
                        fontName = "bubblerone";
                        break;
                    case 4:
                        fontName = "caviardreams";
                        break;
                    case 5:
                        fontName = "bernardomoda";
                        break;
                    case 6:
                        fontName = "windsong";
                        break;
                }

                if (editableImageView != null && editableImageView.hasSelectedText()) {
                    editableImageView.updateSelectedStyle(textColor, fontName);
                }
            }
        });
    }

    /**
     * Posts the work to the container's message queue, so it runs on the UI thread after onCreate
     * returns and the views are set up. An error while posting or while decoding shows a toast and
     * finishes the activity.
     */
    private void loadPicture(String path) {
        try {
            container.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int rotation = ExifRotationHelper.readPictureDegree(path);
                        // The decoder is given the container as well as the path. A null bitmap is
                        // treated as an unreadable picture.
                        sourceBitmap = BitmapDecoder.decodeBitmap(path, container);
                        if (sourceBitmap == null) {
                            Toast.makeText(getApplicationContext(), R.string.picture_unknown_error, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // The EXIF rotation is applied before the view is built, so the view's
                        // size below comes from the rotated bitmap.
                        if (rotation != 0) {
                            sourceBitmap = ExifRotationHelper.rotateBitmap(sourceBitmap, rotation);
                        }

                        editableImageView = new EditableImageView(AddTextActivity.this, sourceBitmap);
                        // The editor view is sized to the bitmap's pixel width and height.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        editableImageView.setLayoutParams(params);
                        container.addView(editableImageView);
                        editableImageView.setMultiAdd(true);
                        // Edit requests from the view go to showEditDialog together with the
                        // sticker the view reports.
                        editableImageView.setOnListener(new EditableImageView.EditListener() {
                            @Override
                            public void onEditRequested(TextSticker currentText) {
                                showEditDialog(currentText);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.picture_unknown_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_unknown_error, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * A null file means the save produced nothing and is handled as a cancel. Otherwise the saved
     * file's absolute path goes back under temp_picture_path with RESULT_OK.
     */
    private void finishWithResult(File file) {
        if (file == null) {
            finishWithCancel();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("temp_picture_path", file.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        AnalyticsLogger.logEvent(getApplicationContext(), "ei_addtext_success");
        releaseBitmaps();
        finish();
    }

    /**
     * Each null and recycled check makes a second call do nothing. Both finish helpers call this
     * method.
     */
    private void releaseBitmaps() {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (stickerDrawables != null) {
            stickerDrawables.recycle();
            stickerDrawables = null;
        }
    }

    /**
     * Flattens the editor and saves it off the UI thread. With no stickers it acts as the cancel
     * button.
     */
    private void confirm() {
        try {
            if (editableImageView.hasStickers()) {
                // The selection is cleared first, so the bitmap is drawn with nothing selected.
                editableImageView.clearSelection();
                Bitmap result = BitmapDecoder.captureBitmap(editableImageView);
                // A null capture starts no task and leaves the activity open.
                if (result != null) {
                    saveTask = new SaveBitmapTask(result);
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                cancelButton.performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_unknown_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the shared text dialog. A null sticker means a new text is added; otherwise the given
     * sticker's text is replaced.
     */
    private void showEditDialog(final TextSticker sticker) {
        // The view and the dialog are created once and reused; later calls put the same view back
        // as the dialog's content.
        if (editView == null) {
            editView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_edit_add_text, null);
        }

        if (editView == null) {
            return;
        }

        if (editDialog == null) {
            editDialog = AppUtils.showCenteredDialog(this, editView);
        } else {
            editDialog.setContentView(editView);
        }
        AppUtils.setupDialogWindow(this, editDialog);
        editDialog.show();

        final EditText editText = editView.findViewById(R.id.edit_et_note);
        // The field is cleared every time the dialog opens, including when an existing sticker is
        // being edited.
        editText.setText("");

        // The click listeners are replaced on every open, so they capture the sticker for the
        // current call.
        editView.findViewById(R.id.edit_tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String text = editText.getText().toString().trim();
                    // The input is trimmed, so text made only of whitespace counts as empty: a
                    // toast is shown and the dialog stays open.
                    if (TextUtils.isEmpty(text)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.picture_add_text_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AppUtils.hideKeyboard(editText);

                    if (sticker != null) {
                        sticker.setText(text);
                        sticker.refresh();
                    } else {
                        // Placement 5 centres the new text in the editor, so the margins of 150
                        // and 100 are not used. The current colour and font are applied before the
                        // text is added.
                        TextSticker item = textFactory.createTextItem(text, editableImageView, 5, 150, 100);
                        if (item != null) {
                            item.setColor(textColor);
                            item.setFontName(fontName);
                            item.refresh();
                            editableImageView.addSticker(item);
                        }
                    }
                    AnalyticsLogger.logEvent(getApplicationContext(), "ei_addtext_addtext_ok");
                    editDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editView.findViewById(R.id.edit_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEvent(getApplicationContext(), "ei_addtext_addtext_cancel");
                AppUtils.hideKeyboard(editText);
                editDialog.dismiss();
            }
        });
        editText.requestFocus();
        // The keyboard is requested 100 ms later, after the dialog is showing and the field has
        // focus.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showSoftInput(editText);
            }
        }, 100);
    }

    /**
     * Saves the flattened bitmap on the thread pool. The task owns that bitmap and recycles it in
     * whichever callback ends the task.
     */
    private class SaveBitmapTask extends AsyncTask<Void, Void, File> {
        private Bitmap bitmap;

        SaveBitmapTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected File doInBackground(Void... voids) {
            try {
                // Any exception cancels the task, so onCancelled runs instead of onPostExecute and
                // the null return is not delivered.
                return ScreenShotManager.getInstance(getApplicationContext()).saveBitmapToPicturesFolder(bitmap, "temp_");
            } catch (Exception e) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            dismissProgressDialog();
            finishWithResult(file);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (bitmap != null) {
                bitmap.recycle();
            }
            Toast.makeText(getApplicationContext(), R.string.picture_unknown_error, Toast.LENGTH_SHORT).show();
            AnalyticsLogger.logEvent(getApplicationContext(), "ei_addtext_failed");
            dismissProgressDialog();
            finishWithCancel();
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }
    }

    /**
     * The dialog is built once and cannot be closed by back or by a touch outside it, so the user
     * waits for the save. If inflation returns null, nothing is shown.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            final View customLayout = View.inflate(getApplicationContext(), R.layout.dialog_progress, null);
            if (customLayout == null) {
                return;
            }
            progressDialog = AppUtils.showCenteredDialog(this, customLayout);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three buttons by view id. Each analytics event is logged after its action
        // has run.
        switch (v.getId()) {
            case R.id.tv_add_text:
                showEditDialog(null);
                AnalyticsLogger.logEvent(getApplicationContext(), "ei_addtext_addtext");
                break;
            case R.id.iv_confirm:
                confirm();
                AnalyticsLogger.logEvent(getApplicationContext(), "ei_addtext_confirm");
                break;
            case R.id.iv_cancel:
                finishWithCancel();
                AnalyticsLogger.logEvent(getApplicationContext(), "ei_addtext_cancel");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);
        Intent intent = getIntent();
        // Without an intent, the path falls back to the first selected image in PictureRepository;
        // otherwise the picture_path extra is used.
        if (intent == null) {
            picturePath = PictureRepository.getInstance().getSelectedImages().get(0).path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }
        // The factory and initViews must be ready before loadPicture, because the posted work and
        // the edit dialog use the container, the pickers and the factory.
        textFactory = new TextFactory(this);
        initViews();
        loadPicture(picturePath);
    }

    /**
     * Back presses are ignored, so the cancel and confirm buttons are the ways to leave this
     * screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Drops the view and listener references, and cancels a save that is still running, which
        // routes it through onCancelled.
        super.onDestroy();
        if (editableImageView != null) {
            editableImageView = null;
        }
        if (addTextButton != null) {
            addTextButton.setOnClickListener(null);
        }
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
}
