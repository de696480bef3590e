/*
 * Event object carrying one boolean, check, stored by setCheck and read by isCheck.
 */
package screen.recorder.modules.event;

public class CheckDeviceSpaceEvent {

    private boolean check;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
