/*
 * Builds a non-cancelable dialog holding only a progress spinner on a transparent window
 * background. Returns null when the activity is null or already finishing, so callers must check
 * for null before showing it.
 */
package screen.recorder.common.account.google.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * The waiting dialog shown while the live screens talk to YouTube.
 */
public class DialogFactory {

    public static Dialog create(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
