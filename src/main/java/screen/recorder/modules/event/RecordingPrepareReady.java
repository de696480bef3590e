/*
 * Event object carrying one int, type, stored by setType and read by getType.
 */
package screen.recorder.modules.event;

public class RecordingPrepareReady {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
