/*
 * An empty class: an instance carries no data, only its type.
 */
package screen.recorder.modules.event;

public class RefreshRecordAudioUI {
}
