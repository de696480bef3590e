package screen.recorder.modules.event;

/**
 * Carries no data; only its type tells it apart.
 */
public class ExitActivity {
    public ExitActivity() {
    }
}
