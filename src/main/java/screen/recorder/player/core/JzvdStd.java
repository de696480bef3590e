/*
 * Extends the JiaoZi standard player so that each of the six state callbacks it overrides, after
 * the base handling, reports the current state and screen mode to one static listener. Because the
 * listener is static, the last one set hears from every player instance.
 */
package screen.recorder.player.core;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The served cn.jzvd.JzvdStd, plus the one listener the app's screens set to follow the player state.
 */
public class JzvdStd extends cn.jzvd.JzvdStd {

    /**
     * Shared by all instances; setting null stops notifications.
     */
    private static JZStateInterface stateInterface;

    public JzvdStd(Context context) {
        super(context);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setStateInterface(JZStateInterface listener) {
        stateInterface = listener;
    }

    private void notifyState() {
        if (stateInterface != null) {
            stateInterface.onEvent(state, screen);
        }
    }

    @Override
    public void onStateNormal() {
        super.onStateNormal();
        // Called after super, so the listener reads state and screen as the base class leaves
        // them.
        notifyState();
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
        notifyState();
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        notifyState();
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
        notifyState();
    }

    @Override
    public void onStateError() {
        super.onStateError();
        notifyState();
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        notifyState();
    }
}
