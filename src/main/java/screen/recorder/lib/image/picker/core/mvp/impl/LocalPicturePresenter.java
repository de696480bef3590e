/*
 * Everything runs synchronously on the calling thread: one MediaStore query, a single pass over
 * the cursor, and then a repository update followed by the view callback. Each row becomes one
 * PictureItem. That item goes into both the "all" folder and the folder of its parent directory,
 * so the two lists share the same item objects.
 */
package screen.recorder.lib.image.picker.core.mvp.impl;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import screen.recorder.R;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.lib.image.picker.core.model.FolderInfo;
import screen.recorder.lib.image.picker.core.mvp.PicturePickerPresenter;
import screen.recorder.lib.image.picker.core.mvp.PicturePickerView;

/**
 * Reads the device's pictures from MediaStore, newest first, and groups them by folder. The first
 * folder holds all pictures. The folder list is handed to the repository, which maps grid
 * positions to pictures.
 */
public class LocalPicturePresenter implements PicturePickerPresenter {
    /**
     * The order of these columns fixes the indices read below: 0 is the path, 1 the display name,
     * 2 the date added.
     */
    private static final String[] COLUMNS = {MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};

    private Activity activity;

    public LocalPicturePresenter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void loadFolders(PicturePickerView view) {
        FolderInfo all = new FolderInfo();
        all.name = activity.getString(R.string.edit_all_pictures);
        // A LinkedHashMap keeps directories in first-seen order, so with the DESC sort the folders
        // are ordered by their newest picture.
        Map<String, FolderInfo> byDir = new LinkedHashMap<>();
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // When query returns null, no folders are built, but an empty list still reaches the
        // repository and the view.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no path, or whose file no longer exists on disk, are dropped, so
                // counts can be lower than MediaStore's.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                PictureItem item = new PictureItem(path, cursor.getString(1), cursor.getLong(2));
                // Because of the newest-first sort, the first item seen for a directory is its
                // newest, and it becomes that folder's cover.
                File dir = new File(path).getParentFile();
                FolderInfo folder = byDir.get(dir.getPath());
                if (folder == null) {
                    folder = new FolderInfo();
                    folder.name = dir.getName();
                    folder.cover = item;
                    byDir.put(dir.getPath(), folder);
                }
                folder.images.add(item);
                all.images.add(item);
            }
            cursor.close();
        }
        List<FolderInfo> folders = new ArrayList<>();
        // With no pictures the list stays empty, rather than holding an empty "all" folder.
        if (!all.images.isEmpty()) {
            all.cover = all.images.get(0);
            folders.add(all);
            folders.addAll(byDir.values());
        }
        // The repository and the view receive the same list instance.
        PictureRepository.getInstance().setFolders(folders);
        view.onFoldersLoaded(folders);
    }
}
