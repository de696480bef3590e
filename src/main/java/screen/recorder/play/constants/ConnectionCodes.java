/*
 * Empty class in the constants package; it declares no members.
 */
package screen.recorder.play.constants;

public class ConnectionCodes {
}
