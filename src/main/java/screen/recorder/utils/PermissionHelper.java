/*
 * Groups the app's permission work. It holds permission sets for storage, audio and accounts, and
 * checks that combine app-ops with runtime grants, plus overlay and auto-start checks. It also has
 * request helpers for activities and fragments, a router that hands request results to
 * PermissionCallbacks receivers, and dialogs that open the app's settings page. hasPermissions is
 * the core check: hasAllPermissions, hasRecordPermissions and isReadyToRecord build on it. Results
 * of requestPermissions reach receivers only when the caller passes the system's arrays to
 * onRequestPermissionsResult.
 */
package screen.recorder.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.AppOpsManagerCompat;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import screen.recorder.R;
import screen.recorder.modules.event.FinishPermissionPromptWindow;

public class PermissionHelper {

    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] STORAGE_AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] ALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS};
    public static final String[] ACCOUNT_PERMISSIONS = {Manifest.permission.GET_ACCOUNTS};
    public static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    /**
     * A fixed-size list view over STORAGE_PERMISSIONS. Adding or removing entries throws
     * UnsupportedOperationException.
     */
    public static final List<String> REQUIRED_PERMISSIONS = Arrays.asList(STORAGE_PERMISSIONS);

    public static boolean isAutoStartAllowed(Context context) {
        // Starts as true, so any reflection failure, including a missing checkOpNoThrow, reports
        // auto-start as allowed.
        boolean result = true;
        try {
            AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method method = opsManager.getClass().getMethod("checkOpNoThrow", int.class, int.class, String.class);
            // The op code goes straight to the hidden checkOpNoThrow. Only a MODE_ALLOWED result
            // counts as allowed.
            int autoStartOp =10021;
            int value = (Integer) method.invoke(opsManager, autoStartOp, Process.myUid(), context
                    .getPackageName());

            result = value == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void collapseStatusBar(Context context) {
        try {
            // Looks up the status bar service by its string name and calls it by reflection.
            // Failures are only printed.
            Object statusBarManager = context.getSystemService("statusbar");
            Method method;
            // API 16 and below expose collapse, and later versions expose collapsePanels.
            if (Build.VERSION.SDK_INT <= 16) {
                method = statusBarManager.getClass().getMethod("collapse");
            } else {
                method = statusBarManager.getClass().getMethod("collapsePanels");
            }
            method.invoke(statusBarManager);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showPermissionDialog(final Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.App_Dialog_Transparent);
        builder.setTitle(R.string.title_need_permission_dialog);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    // Dismisses first, then opens settings. An exception from either step is
                    // printed and swallowed.
                    dialog.dismiss();
                    openAppSettings(activity);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // The listener bound to R.string.common_cancel dismisses the dialog and posts a new
        // FinishPermissionPromptWindow on the default EventBus.
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EventBus.getDefault().post(new FinishPermissionPromptWindow());
            }
        });
        final Dialog dialog = builder.create();
        // Touches outside the dialog no longer close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Before API 23 permissions are granted at install, so this returns true. Each permission must
     * have an app-op not equal to MODE_IGNORED and pass the ContextCompat.checkSelfPermission check. An
     * empty list gives true.
     */
    public static boolean hasPermissions(Context context, List<String> perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        for (String perm : perms) {
            final String op = AppOpsManagerCompat.permissionToOp(perm);
            // A permission with no matching app-op skips both checks below, so it can never make
            // the result false.
            if (TextUtils.isEmpty(op)) continue;

            // Notes the op for this package and returns its mode instead of throwing.
            final int result = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, context.getPackageName());
            if (result == AppOpsManager.MODE_IGNORED) {
                 return false;
            }

            // Both tests must pass: an op that is not ignored still fails if the runtime grant is
            // missing.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAllPermissions(Context context, String... perms) {
        // Varargs form of hasPermissions. Arrays.asList wraps the array without copying it.
        return hasPermissions(context, Arrays.asList(perms));
    }

    /** Recording needs the microphone and the storage. */
    public static boolean hasRecordPermissions(Context context) {
        return hasAllPermissions(context, STORAGE_AUDIO_PERMISSIONS);
    }

    /** Ready once the float window may show and recording may start. */
    public static boolean isReadyToRecord(Context context) {
        return hasOverlayPermission(context) && hasRecordPermissions(context);
    }

    public static boolean hasOverlayPermission(Context context) {
        try {
            // Before API 23 overlays need no runtime grant, so the check short-circuits. An
            // exception from canDrawOverlays counts as not granted.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        }catch (Exception e){
            return false;
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {
        // Make a collection of granted and denied permissions from the request.
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are paired by index, and each permission lands in exactly
        // one list. Example: {RECORD_AUDIO, GET_ACCOUNTS} with {GRANTED, DENIED} gives
        // granted=[RECORD_AUDIO] and denied=[GET_ACCOUNTS]. A grantResults array shorter than
        // permissions throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                denied.add(perm);
            }
        }

        // iterate through all receivers
        for (Object object : receivers) {
            // Report granted permissions, if any.
            if (!granted.isEmpty()) {
                // Receivers that do not implement PermissionCallbacks are skipped. Each receiver
                // gets the granted call before the denied call, and an empty list triggers no
                // call.
                if (object instanceof PermissionCallbacks) {
                    ((PermissionCallbacks) object).onPermissionsGranted(requestCode, granted);
                }
            }

            // Report denied permissions, if any.
            if (!denied.isEmpty()) {
                if (object instanceof PermissionCallbacks) {
                    ((PermissionCallbacks) object).onPermissionsDenied(requestCode, denied);
                }
            }

        }
    }

    public static boolean openAppSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Targets this app's details page by package name.
            Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            // The return from settings reaches the activity's onActivityResult with request code
            // 1001. A failure to start is printed, and the method returns false.
            activity.startActivityForResult(intent, 1001);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static void requestPermissions(Activity activity, int requestCode, String... perms){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 nothing is requested and only an error is logged. hasPermissions
            // already reports every permission as granted there.
            Log.e("PermissionHelper", "Should never be requesting permissions on API < 23!");
            return;
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    public static void requestFragmentPermissions(Fragment fragment, int requestCode, String... perms){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e("PermissionHelper", "Should never be requesting permissions on API < 23!");
            return;
        }
        // Uses the fragment's own request, so the result returns to the fragment's
        // onRequestPermissionsResult.
        fragment.requestPermissions(perms, requestCode);
    }


    /**
     * Builds a dialog but does not show it. The dialog sits at the bottom edge, spans the full
     * width and wraps its content height, with no decor padding and the slideDownAnimation window
     * animation.
     */
    public static AlertDialog createBottomDialog(Activity activity, View contentView, int theme){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
        builder.setView(contentView);
        final AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        Window mWindow = dlg.getWindow();
        // getWindow can return null, and then the dialog keeps its default placement.
        if (null != mWindow) {
            mWindow.setGravity(Gravity.BOTTOM);
            mWindow.getDecorView().setPadding(0, 0, 0, 0);
            mWindow.setWindowAnimations(R.style.slideDownAnimation);
            WindowManager.LayoutParams lp = mWindow.getAttributes();
            // android: layout_width = "fill_parent"
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // android: layout_height = "wrap_content"
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mWindow.setAttributes(lp);
        }
        return dlg;
    }


    public static boolean shouldShowRationale(Activity activity, List<String> perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (perms.size() == 0) {
            return false;
        }

        for (String perm : perms) {
            // Returns true as soon as any permission has shouldShowRequestPermissionRationale
            // false. That value is false both before the first request and after the user picks
            // "don't ask again". Example: [A, B] with A false gives true without checking B. Below
            // API 23, or for an empty list, the result is false.
            if (!activity.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }

        return false;
    }


    public static boolean shouldShowFragmentRationale(Fragment fragment, List<String> perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (perms.size() == 0) {
            return false;
        }

        for (String perm : perms) {
            // Same rule as shouldShowRationale, asked through the fragment.
            if (!fragment.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Receivers passed to onRequestPermissionsResult implement this to get the split lists. The
     * inherited onRequestPermissionsResult is part of the contract too.
     */
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {

        void onPermissionsDenied(int requestCode, List<String> perms);

        void onPermissionsGranted(int requestCode, List<String> perms);
    }

}
