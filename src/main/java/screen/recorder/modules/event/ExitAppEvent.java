package screen.recorder.modules.event;

/**
 * 退出应用事件
 */
public class ExitAppEvent {
    /**
     * Carries no data; only its type tells it apart.
     */
    public ExitAppEvent() {
    }
}
