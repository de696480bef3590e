/*
 * Text view that counts down the seconds stored under "pref_count_down_key" (default 3), one
 * number a second, then removes itself through FloatCountDownManager and starts
 * CaptureScreenRecorder's recording.
 */
package screen.recorder.Thirdparty;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.prefs.PrefsHelper;

/**
 * Full-screen overlay that counts down the seconds set in the tools ("pref_count_down_key"),
 * then removes itself and starts the recording.
 */
public class FloatCountDownView extends TextView {
    public static WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();

    private int count;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With a count of 3 the view shows 3, 2 and 1 a second apart, and a second after 1 the
            // countdown ends; a count of 0 or less goes straight to recording.
            if (count <= 0) {
                FloatCountDownManager.getInstance(getContext()).removeCountDownView();
                CaptureScreenRecorder.getInstance(getContext()).startRecord();
                return;
            }
            setText(String.valueOf(count));
            count--;
            postDelayed(this, 1000);
        }
    };

    public FloatCountDownView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(96);
        setBackgroundColor(getResources().getColor(R.color.bg_countdown));
    }

    public void startCountDownAnimation() {
        count = (int) PrefsHelper.getPref(getContext(), "pref_count_down_key", 3);
        post(tick);
    }

    public void cancelCountDownAnimation() {
        // Cancels the pending tick, so neither the removal nor the recording happens; taking the
        // view off the screen is left to the caller.
        removeCallbacks(tick);
    }
}
