/*
 * Shows and removes overlay windows for a low-storage notice and a spinner, using one
 * WindowManager from the application context held by a lazily created singleton. Every window
 * change is posted to a main-thread handler, so storageDialog and progressPopup are read and
 * written only there; each is null while its window is not shown and blocks adding a second one.
 */
package screen.recorder.Thirdparty.popup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import screen.recorder.R;
import screen.recorder.floatwindow.FloatWindowParams;


/**
 * Popups shown over other apps while recording: the low-storage notice and the circular "saving"
 * progress. Without overlay permission the notice falls back to a toast. All window work runs on
 * the main thread, whatever thread calls.
 */
public class ScPopupDialogManager {
    private static ScPopupDialogManager instance;
    private Context context;
    private WindowManager windowManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private View storageDialog;
    private View progressPopup;

    private ScPopupDialogManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized ScPopupDialogManager getInstance(Context context) {
        if (instance == null) {
            // Keeps only the application context, so an activity passed in is not held by the
            // singleton.
            instance = new ScPopupDialogManager(context.getApplicationContext());
        }
        return instance;
    }

    public void showStorageSpaceLowToast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread because a toast needs a looper thread, while callers
                // may run on any thread.
                Toast.makeText(context, context.getString(R.string.storage_space_low), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showStorageSpaceLowDialog() {
        // The permission check runs on the caller's thread before posting; without the permission
        // the notice becomes a toast.
        if (!Settings.canDrawOverlays(context)) {
            showStorageSpaceLowToast();
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A second call while the notice is up shows nothing more.
                if (storageDialog != null) {
                    return;
                }
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(0xFFFFFFFF);
                TextView message = new TextView(context);
                message.setText(R.string.storage_space_low);
                layout.addView(message);
                Button ok = new Button(context);
                ok.setText(android.R.string.ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is cleared after removal so the next low-storage call can show
                        // the notice again.
                        removeWindow(storageDialog);
                        storageDialog = null;
                    }
                });
                layout.addView(ok);
                storageDialog = layout;
                addWindow(layout);
            }
        });
    }

    public void showCircleProgressBarPopup() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the storage notice, a missing overlay permission here just skips the
                // spinner, with no fallback.
                if (progressPopup != null || !Settings.canDrawOverlays(context)) {
                    return;
                }
                progressPopup = new ProgressBar(context);
                addWindow(progressPopup);
            }
        });
    }

    public void dismissCircleProgressBarPopup() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeWindow ignores null, so dismissing when no spinner is shown does nothing.
                removeWindow(progressPopup);
                progressPopup = null;
            }
        });
    }

    private void addWindow(View view) {
        // Both popups get the same floating window parameters, centred on the screen.
        WindowManager.LayoutParams params = FloatWindowParams.createFloatParamsWithFlags(context, true);
        params.gravity = Gravity.CENTER;
        windowManager.addView(view, params);
    }

    private void removeWindow(View view) {
        if (view != null) {
            windowManager.removeView(view);
        }
    }
}
