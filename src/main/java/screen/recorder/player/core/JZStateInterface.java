package screen.recorder.player.core;

/**
 * Told each player state change (cn.jzvd.Jzvd.STATE_*) with the screen mode (Jzvd.SCREEN_*).
 */
public interface JZStateInterface {
    void onEvent(int state, int screen);
}
