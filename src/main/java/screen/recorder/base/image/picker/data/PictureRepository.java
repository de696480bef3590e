package screen.recorder.base.image.picker.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.lib.image.picker.core.model.FolderInfo;
import screen.recorder.modules.edit.picture.picker.ui.ImagesGridActivity;

/**
 * The picker's and the editor's shared state: the device's picture folders, the selected folder,
 * and the selected pictures (the editor edits picture 0 of the selection).
 */
public class PictureRepository {
    private static PictureRepository instance;

    private List<FolderInfo> folders = new ArrayList<>();
    private List<PictureItem> selectedImages = new ArrayList<>();
    private int selectedFolder;
    private boolean showCamera;
    private String photoPath;

    public static synchronized PictureRepository getInstance() {
        if (instance == null) {
            instance = new PictureRepository();
        }
        return instance;
    }

    /**
     * Opens the picture picker; a picked picture opens the editor.
     */
    public void openPictureEdit(Activity activity, boolean showCamera) {
        this.showCamera = showCamera;
        activity.startActivity(new Intent(activity, ImagesGridActivity.class));
    }

    public List<PictureItem> getSelectedImages() {
        return selectedImages;
    }

    public void clearSelectedImages() {
        selectedImages.clear();
    }

    /**
     * position is the picture's place in its folder; the selection keeps the order of the calls.
     */
    public void addSelectedImage(int position, PictureItem item) {
        selectedImages.add(item);
    }

    /**
     * 0 is single selection, the only mode: a tap picks one picture.
     */
    public int getSelectMode() {
        return 0;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setFolders(List<FolderInfo> folders) {
        this.folders = folders;
    }

    public void setSelectedFolder(int index) {
        selectedFolder = index;
    }

    /**
     * The pictures of the selected folder, in grid order.
     */
    public List<PictureItem> getAllImages() {
        if (selectedFolder < 0 || selectedFolder >= folders.size()) {
            return null;
        }
        return folders.get(selectedFolder).images;
    }

    /**
     * Starts the camera app, which writes its photo to a new file under the app's pictures folder.
     */
    public void openCamera(Fragment fragment, int requestCode) throws IOException {
        Context context = fragment.requireContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            throw new IOException("no pictures folder");
        }
        File photo = File.createTempFile("IMG_", ".jpg", dir);
        photoPath = photo.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".edit.fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void release() {
        folders = new ArrayList<>();
        selectedFolder = 0;
        showCamera = false;
        photoPath = null;
    }
}
