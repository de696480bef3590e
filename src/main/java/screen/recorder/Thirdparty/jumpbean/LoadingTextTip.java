/*
 * Animates dots after a TextView's text on the main thread. build() captures the current text and,
 * when appendDots was called, starts a tick that rewrites the view every 300 ms until stop()
 * cancels it and restores the captured text.
 */
package screen.recorder.Thirdparty.jumpbean;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * "Loading..." tip: animates up to three dots after a TextView's text until stopped.
 */
public class LoadingTextTip {
    private static final long STEP_MS = 300;

    private final TextView textView;
    private final CharSequence text;
    private final boolean dots;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int step;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // step runs 1, 2, 3, 0, so the substring adds one, two, three and then no dots, e.g.
            // "Loading.", "Loading..", "Loading...", "Loading".
            step = (step + 1) % 4;
            textView.setText(text + "...".substring(0, step));
            handler.postDelayed(this, STEP_MS);
        }
    };

    private LoadingTextTip(TextView textView, boolean dots) {
        this.textView = textView;
        // Captured once here, so text set on the view after build is overwritten by the next tick
        // and by stop.
        this.text = textView.getText();
        this.dots = dots;
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        textView.setText(text);
    }

    public static class Builder {
        private final TextView textView;
        private boolean dots;

        private Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder appendDots() {
            dots = true;
            return this;
        }

        /** The dots appear one after another. */
        public Builder setWave(boolean wave) {
            return this;
        }

        public LoadingTextTip build() {
            LoadingTextTip tip = new LoadingTextTip(textView, dots);
            // Without appendDots nothing is scheduled, and stop only resets the text.
            if (tip.dots) {
                tip.handler.postDelayed(tip.tick, STEP_MS);
            }
            return tip;
        }
    }
}
