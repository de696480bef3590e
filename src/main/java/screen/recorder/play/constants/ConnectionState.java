/*
 * Holds one public mutable flag, enabled, which starts out false.
 */
package screen.recorder.play.constants;

public class ConnectionState {

    public boolean enabled = false;

}
