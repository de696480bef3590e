/*
 * Event object carrying one flag, isPause, which setIsPause stores and getIsPause returns.
 */
package screen.recorder.modules.event;

public class RecordingPause {

    private boolean isPause;

    public boolean getIsPause() {
        return isPause;
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
    }
}
