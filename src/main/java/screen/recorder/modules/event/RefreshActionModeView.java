/*
 * Event object carrying one int, visibility, which setVisibility stores and getVisibility returns
 * unchanged.
 */
package screen.recorder.modules.event;

public class RefreshActionModeView {

    private int visibility;

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}
