/*
 * Shows the first picture selected in the shared picture repository, with a horizontal strip of
 * tools that each open an editing screen on the current picture path. Tool screens answer request
 * 1000 with a new temporary file under "temp_picture_path". That file becomes the current picture,
 * and the previous temporary file is deleted. originalPath stays fixed, so comparing it with
 * currentPath tells whether unsaved edits exist, and that decides what back and save do. Saving
 * renames the temporary file, records it in the database and media store, and opens the preview
 * screen.
 */
package screen.recorder.modules.edit.picture.picker.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.edit.picture.operation.addtext.AddStickerActivity;
import screen.recorder.modules.edit.picture.operation.addtext.AddTextActivity;
import screen.recorder.modules.edit.picture.operation.cut.CropActivity;
import screen.recorder.modules.edit.picture.operation.filter.FilterActivity;
import screen.recorder.modules.edit.picture.operation.graffiti.GraffitiActivity;
import screen.recorder.modules.edit.picture.operation.graffiti.MosaicActivity;
import screen.recorder.modules.edit.picture.operation.photoframe.PhotoFrameActivity;
import screen.recorder.modules.edit.picture.operation.revolve.RevolveActivity;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.main.PicturePreviewActivity;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.storage.FileUtils;
import screen.recorder.database.DaoUtil;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;

public class ImageEditActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView saveButton;
    private ImageView previewView;
    private RecyclerView toolsRecycler;

    /**
     * Shared repository holding the pictures chosen on the grid screen; only the first selected
     * item is edited here.
     */
    private PictureRepository pictureManager;
    /**
     * Path of the picture as it was selected; set once in initViews and never changed afterwards.
     */
    private String originalPath;
    /**
     * Path of the latest version: it starts equal to originalPath and is replaced by each tool
     * screen's result file.
     */
    private String currentPath;
    private Dialog exitDialog;

    // Icons in the same order as the tool names and the positions handled in initViews()
    private int[] toolIcons = {
            R.drawable.img_glide, R.drawable.img_frame, R.drawable.img_paiban, R.drawable.img_mosaic, R.drawable.img_cute,
            R.drawable.img_rotate, R.drawable.img_sticker, R.drawable.img_paiban,
    };

    private void initViews() {
        backButton = findViewById(R.id.backButton);
        saveButton = findViewById(R.id.saveButton);
        previewView = findViewById(R.id.revolve_picture_preview);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        List<PictureItem> list = pictureManager.getSelectedImages();
        // An empty or missing selection leaves nothing to edit, so the screen closes before any
        // tool is wired up.
        if (list == null || list.size() <= 0) {
            finish();
            return;
        }
        String path = list.get(0).path;
        originalPath = path;
        currentPath = path;
        loadPreview(originalPath);

        toolsRecycler = findViewById(R.id.picker_gallery_recycler);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        toolsRecycler.setLayoutManager(manager);
        List<String> data = Arrays.asList(getResources().getStringArray(R.array.pp_tool_names));
        ToolAdapter adapter = new ToolAdapter(data);
        toolsRecycler.setAdapter(adapter);

        adapter.setItemClickListener(new OnToolClickListener() {
            @Override
            public void onItemClick(View view) {
                // The position is taken from the RecyclerView rather than from the tag set in
                // onBindViewHolder.
                final int position = toolsRecycler.getChildAdapterPosition(view);
                Intent intent = new Intent();
                // If the current path has been cleared, the tool falls back to the original
                // picture.
                if (TextUtils.isEmpty(currentPath)) {
                    currentPath = originalPath;
                }
                if (!PermissionHelper.hasAllPermissions(
                        getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_camera_permission), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stops before launching a tool on a file that has been removed, e.g. a temporary
                // copy deleted elsewhere.
                if (!FileUtils.isFileExists(currentPath)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.file_not_exists), Toast.LENGTH_SHORT).show();
                    return;

                }
                intent.putExtra("picture_path", currentPath);
                // Positions 0 to 7 must match the order of pp_tool_names and toolIcons; reordering
                // one without the others opens the wrong tool under a label.
                if (position == 0) {
                    intent.setClass(ImageEditActivity.this, FilterActivity.class);
                    AnalyticsLogger.logEvent(getApplicationContext(), "editimage_Filter_click");
                } else if (position == 1) {
                    intent.setClass(ImageEditActivity.this, PhotoFrameActivity.class);
                    AnalyticsLogger.logEvent(getApplicationContext(), "editimage_border_click");
                } else if (position == 2) {
                    intent.setClass(ImageEditActivity.this, GraffitiActivity.class);
                    AnalyticsLogger.logEvent(getApplicationContext(), "editimage_graffiti_click");
                } else if (position == 3) {
                    intent.setClass(ImageEditActivity.this, MosaicActivity.class);
                    AnalyticsLogger.logEvent(getApplicationContext(), "editimage_mosaics_click");
                } else if (position == 4) {
                    intent.setClass(ImageEditActivity.this, CropActivity.class);
                    AnalyticsLogger.logEvent(getApplicationContext(), "editimage_crop_click");
                } else if (position == 5) {
                    intent.setClass(ImageEditActivity.this, RevolveActivity.class);
                    AnalyticsLogger.logEvent(getApplicationContext(), "editimage_rotate_click");
                } else if (position == 6) {
                    intent.setClass(ImageEditActivity.this, AddStickerActivity.class);
                    AnalyticsLogger.logEvent(getApplicationContext(), "editimage_sticker_click");
                } else if (position == 7) {
                    intent.setClass(ImageEditActivity.this, AddTextActivity.class);
                    AnalyticsLogger.logEvent(getApplicationContext(), "editimage_addtext_click");
                }
                // Every tool is started with request code 1000, the one case handled in
                // onActivityResult.
                startActivityForResult(intent, 1000);
            }
        });
    }

    // True when the current picture is an edited temporary copy of the original
    private boolean hasUnsavedEdits() {
        // e.g. original "/pics/a.jpg" and current "/pics/temp_1.jpg" give true. A current path
        // equal to the original, empty, or without the "temp_" prefix gives false.
        return !TextUtils.equals(currentPath, originalPath)
                && !TextUtils.isEmpty(currentPath)
                && new File(currentPath).getName().startsWith("temp_");
    }

    /**
     * Glide loads the picture asynchronously with fit-center scaling, a colour placeholder and an
     * error image. Exceptions raised while building the request are only logged.
     */
    private void loadPreview(String path) {
        try {
            RequestOptions options = new RequestOptions();
            options.fitCenter();
            options.placeholder(R.color.image_place_holder_color);
            options.error(R.drawable.image_load_error);
            RequestBuilder<Drawable> request = Glide
                    .with(this)

                    .load(path);
            request.apply(options);
            request.into(previewView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen on every path. Without storage permission, or when the current file is
     * missing, nothing is saved.
     */
    private void saveAndPreview() {
        if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            Toast.makeText(this, getString(R.string.no_camera_permission), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (FileUtils.isFileExists(currentPath)) {
            try {
                File file = new File(currentPath);
                String fileName = file.getName();
                String dir = file.getParent();
                // String.replace swaps every "temp" in the name, e.g. "temp_123.jpg" becomes
                // "edit_123.jpg" and "temp_temp.jpg" becomes "edit_edit.jpg".
                String result = fileName.replace("temp", "edit");
                // getParent normally has no trailing separator; the check avoids doubling it for a
                // root parent such as "/".
                String savePath = (dir.endsWith(File.separator) ? dir : dir + File.separator) + result;
                File savedFile = new File(savePath);
                // An older file with the same target name is deleted first, so the rename does not
                // collide with it.
                if (FileUtils.isFileExists(savePath)) {
                    FileUtils.deleteFile(savedFile);
                }
                file.renameTo(savedFile);

                // The database row records the renamed file's path, name and size, and the save
                // time in milliseconds.
                Picture picture = new Picture();
                picture.url = savedFile.getAbsolutePath();
                picture.displayName = savedFile.getName();
                picture.size = savedFile.length();
                picture.dateAdded = System.currentTimeMillis();
                DaoUtil.insert(getApplicationContext(), picture);

                // The media scanner is told the file is a JPEG, so it is indexed for other
                // galleries.
                MediaScannerConnection.scanFile(
                        getApplicationContext(),
                        new String[]{savedFile.getPath()},
                        new String[]{"image/jpeg"},
                        null);

                Intent intent = new Intent(this, PicturePreviewActivity.class);
                intent.putExtra("picture", picture);
                // CLEAR_TOP removes the activities above an existing preview screen instead of
                // stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Tells the main picture page to refresh, so it can show the newly saved picture.
                EventBus.getDefault().post(new RefreshMainPicturePage());
                AnalyticsLogger.logEvent(getApplicationContext(), "editimage_successed");
            } catch (Exception e) {
                e.printStackTrace();
                AnalyticsLogger.logEvent(getApplicationContext(), " editimage_failed");
            }

        }
        finish();
    }

    /**
     * The dialog is built once and reused. Its cancel button closes the screen without saving; its
     * confirm button saves through saveAndPreview.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            View root = View.inflate(getApplicationContext(), R.layout.dialog_exit_edit_caution, null);
            if (root == null) {
                return;
            }
            root.findViewById(R.id.btn_cancel_exit_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    AnalyticsLogger.logEvent(getApplicationContext(), "ei_notsave_quit_cancel");
                }
            });
            root.findViewById(R.id.btn_sure_exit_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "ei_notsave_quit_confirm");
                    saveAndPreview();
                }
            });
            exitDialog = AppUtils.showCenteredDialog(this, root);
        }
        exitDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored. A cancelling RevolveActivity still sends an empty
        // Intent, which passes this check but fails the RESULT_OK test below.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    String path = data.getStringExtra("temp_picture_path");
                    // A missing result file leaves the current picture unchanged.
                    if (FileUtils.isFileExists(path)) {
                        // Drop the previous temporary copy before switching to the new one
                        if (hasUnsavedEdits()) {
                            FileUtils.deleteFileByPath(currentPath);
                        }
                        // The next tool then starts from this edited picture rather than the
                        // original, so edits build on each other.
                        currentPath = path;
                        loadPreview(currentPath);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, back asks before leaving; otherwise the screen leaves directly.
        if (hasUnsavedEdits()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                if (hasUnsavedEdits()) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.saveButton:
                // Saving only acts when a temporary edited copy exists; otherwise the user is told
                // there is nothing to save.
                if (hasUnsavedEdits()) {
                    saveAndPreview();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_edit_action, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);

        pictureManager = PictureRepository.getInstance();
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (saveButton != null) {
            saveButton.setOnClickListener(null);
        }
        super.onDestroy();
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
     * Binds each tool name with its icon above the text and forwards item clicks to the listener
     * that initViews sets.
     */
    public class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.ToolViewHolder> {

        private List<String> items;
        private OnToolClickListener itemClickListener;

        public ToolAdapter(List<String> items) {
            this.items = items;
        }

        class ToolViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public ToolViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.tool_name_label);
            }
        }

        @Override
        public void onBindViewHolder(ToolViewHolder holder, int position) {
            String label = items.get(position);
            holder.label.setText(label);
            Drawable icon = getResources().getDrawable(toolIcons[position]);
            // setCompoundDrawables draws a drawable with its current bounds, so they are set to
            // its minimum size first; otherwise the icon would not appear.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            holder.label.setCompoundDrawables(null, icon, null, null);
            holder.itemView.setTag(position);
        }

        @Override
        public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_tools, parent, false);
            ToolViewHolder holder = new ToolViewHolder(view);
            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener must be set before the first click; initViews does this
                            // right after attaching the adapter.
                            itemClickListener.onItemClick(v);
                        }
                    });
            return holder;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        private void setItemClickListener(OnToolClickListener listener) {
            this.itemClickListener = listener;
        }
    }

    public interface OnToolClickListener {

        void onItemClick(View view);
    }

}
