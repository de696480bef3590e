/*
 * Turns a PushData into a system overlay dialog that can appear above other apps, with a confirm
 * button that opens the message's link in whichever app handles it. The dialog is returned so the
 * caller can dismiss it, and a null return means nothing was shown.
 */
package screen.recorder.common.firebase.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import screen.recorder.R;
import screen.recorder.utils.PermissionHelper;

/**
 * Shows a push message as a window over the screen: its title and text, and, when it has a link,
 * a button that opens it. The window needs the overlay permission; without it nothing shows.
 */
public class PushUtils {

    public static AlertDialog showPushWindow(final Context context, final PushData data) {
        if (data == null || !PermissionHelper.hasOverlayPermission(context)) {
            return null;
        }
        // The theme wrapper gives the builder a theme even when the context is a service or the
        // application.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme))
                .setTitle(data.title)
                .setMessage(data.content)
                .setNegativeButton(R.string.common_cancel, null);
        if (!TextUtils.isEmpty(data.link)) {
            builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. When no
                    // app can handle the link, the exception is printed and the dialog just
                    // closes.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.link));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        // The window type must be set before show. API 26 and up take only
        // TYPE_APPLICATION_OVERLAY, and older versions use TYPE_PHONE.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        dialog.show();
        return dialog;
    }
}
