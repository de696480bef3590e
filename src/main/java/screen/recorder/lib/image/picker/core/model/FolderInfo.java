package screen.recorder.lib.image.picker.core.model;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.base.image.picker.data.model.PictureItem;

/**
 * A folder of pictures: its name, its pictures (newest first) and the picture shown as its cover.
 */
public class FolderInfo {
    public String name;
    public List<PictureItem> images = new ArrayList<>();
    public PictureItem cover;
}
