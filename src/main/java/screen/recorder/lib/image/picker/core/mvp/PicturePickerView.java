/*
 * Receives the folder list once a presenter has finished loading it.
 */
package screen.recorder.lib.image.picker.core.mvp;

import java.util.List;

import screen.recorder.lib.image.picker.core.model.FolderInfo;

public interface PicturePickerView {
    void onFoldersLoaded(List<FolderInfo> folders);
}
