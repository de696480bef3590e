package screen.recorder.utils;

import android.content.Context;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

/**
 * Toasts through toastcompat, which keeps a toast from crashing the app on a bad window token.
 */
public class ToastMaker {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return ToastCompat.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return ToastCompat.makeText(context, resId, duration);
    }
}
