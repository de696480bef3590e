// Stand-in for the analytics SDK's session tracker (an outside analytics service): the recording
// service sends it an hourly heartbeat to keep the usage session alive; here it only counts them.
package screen.recorder.common.session.track;

public class SessionTracker {
    private static final SessionTracker INSTANCE = new SessionTracker();
    private int heartbeats;

    public static SessionTracker getInstance() {
        return INSTANCE;
    }

    public void heartbeat() {
        heartbeats++;
    }
}
