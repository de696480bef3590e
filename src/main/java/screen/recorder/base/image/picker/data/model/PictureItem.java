package screen.recorder.base.image.picker.data.model;

/**
 * One picture of the picker and the editor: its file path, display name and time.
 */
public class PictureItem {
    public String path;
    public String name;
    public long time;

    public PictureItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
