/*
 * A frame layout that passes touches reported as outside its window to a single registered
 * listener, then continues normal touch handling.
 */
package screen.recorder.Thirdparty.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CustomSystemDialog extends FrameLayout {

    public CustomSystemDialog(Context context) {
        super(context);
    }

    public CustomSystemDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives only when the hosting window sets FLAG_WATCH_OUTSIDE_TOUCH; with
        // no listener set, such touches are ignored.
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE && listener != null) {
            listener.onActionOutside();
        }
        return super.onTouchEvent(event);
    }

    public void setOnTouchOutsideListener(onTouchOutsideListener l) {
        this.listener = l;
    }

    private onTouchOutsideListener listener;

    public interface onTouchOutsideListener {
        public void onActionOutside();
    }

}
