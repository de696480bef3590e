/*
 * Event object carrying one title string; it stays null until setTitle is called.
 */
package screen.recorder.modules.event;

public class RefreshPicturePickerTitle {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
