package screen.recorder.player;

import android.content.Context;
import android.util.AttributeSet;

import screen.recorder.player.core.JzvdStd;

/**
 * The player view of the play screen: the served JiaoZi player with the app's state listener.
 */
public class JzvdStandView extends JzvdStd {

    public JzvdStandView(Context context) {
        super(context);
    }

    public JzvdStandView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getScreen() {
        return screen;
    }
}
