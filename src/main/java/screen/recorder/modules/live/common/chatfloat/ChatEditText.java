/*
 * EditText that reports a released back key to a listener before the input method handles it, so
 * the floating chat can react when the keyboard is dismissed.
 */
package screen.recorder.modules.live.common.chatfloat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ChatEditText extends EditText {

    private BackListener backListener;

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP triggers the listener, so one press fires it once; the event still goes
        // to super, leaving normal back handling unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (null != backListener) {
                backListener.onBackPressed();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    public interface BackListener {
        void onBackPressed();
    }
}
