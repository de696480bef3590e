/*
 * Contract for loading picture folders and passing them to a view.
 */
package screen.recorder.lib.image.picker.core.mvp;

public interface PicturePickerPresenter {
    void loadFolders(PicturePickerView view);
}
