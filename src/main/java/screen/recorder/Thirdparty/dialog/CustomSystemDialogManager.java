/*
 * Shows one floating live-stream tools panel as a system overlay window, through a process-wide
 * singleton that keeps the application context. showLivingToolsDialog checks overlay permission
 * and inflates the panel. It wires the panel's mic switch to the stream's mute state and its close
 * and share controls, then removes any earlier panel and attaches the single reused
 * CustomSystemDialog with cached window parameters. Every dismissal, including a touch outside the
 * panel, goes through detach. destroy drops the cached dialog, window manager and parameters so
 * the next show rebuilds them.
 */
package screen.recorder.Thirdparty.dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;

public class CustomSystemDialogManager {
    private Context mContext;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CustomSystemDialogManager mInstance;
    private CustomSystemDialog mDialog;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;

    private CustomSystemDialogManager(Context context) {
        this.mContext = context;
    }

    /**
     * Removes the panel from the window and drops its outside-touch listener; when the panel is
     * not attached, removeView throws and the exception is only printed, so detach can be called
     * before any show.
     */
    private void detach() {
        try {
            if(mWindowManager != null && mDialog != null) {
                mWindowManager.removeView(mDialog);
                mDialog.setOnTouchOutsideListener(null);
            }
        } catch(Exception e) {e.printStackTrace();}
    }

    private CustomSystemDialog getCustomSystemDialog() {
        if (mDialog == null) {
            mDialog = new CustomSystemDialog(mContext);
        }
        return mDialog;
    }

    /**
     * The application context is kept rather than the caller's, so the singleton holds no
     * Activity; the context passed on later calls is ignored.
     */
    public static CustomSystemDialogManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (CustomSystemDialogManager.class) {
                if (mInstance == null) {
                    mInstance = new CustomSystemDialogManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    private WindowManager getWindowManager() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    private WindowManager.LayoutParams getWindowParams() {
        if (mWindowParams == null) {
            mWindowParams = new WindowManager.LayoutParams();

            // Not touch modal and not focusable let touches and keys outside the panel reach other
            // windows, watch outside touch makes CustomSystemDialog receive ACTION_OUTSIDE, and
            // dim behind has no visible effect while dimAmount is 0.
            mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN;

            // API 26 and up require TYPE_APPLICATION_OVERLAY for app overlay windows; older
            // versions use the system error type.
            if(Build.VERSION.SDK_INT >= 26) {
                mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }

            mWindowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            mWindowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mWindowParams.gravity = Gravity.CENTER;
            mWindowParams.format = PixelFormat.RGBA_8888;
            mWindowParams.dimAmount = 0f;
            mWindowParams.alpha = 1f;
        }
        return mWindowParams;
    }

    /**
     * After this, the next show creates a new dialog, window manager and parameters.
     */
    public void destroy() {
        detach();
        mWindowManager = null;
        mWindowParams = null;
        mDialog = null;
    }

    public void showLivingToolsDialog() {
        try {

            // Adding an overlay window without this permission fails, so the user gets a toast and
            // nothing is shown.
            if(!PermissionHelper.hasOverlayPermission(mContext)) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.ps_live_error_no_permission), Toast.LENGTH_SHORT).show();
                return;
            }

            final View view = View.inflate(mContext, R.layout.layout_custom_system_dialog_live_system_settings_layout, null);

            if(view == null) return;

            final SwitchCompat mic = view.findViewById(R.id.audio_switch);
            final ImageView close = view.findViewById(R.id.close);
            final RelativeLayout share = view.findViewById(R.id.share_block);

            // While a stream is ready the mic is locked off. Otherwise it shows whether the
            // stream's sound is on.
            if(YoutubeManager.getInstance(mContext).isStreamReady()) {
                mic.setChecked(false);
                mic.setEnabled(false);
                mic.setClickable(false);
                Toast.makeText(mContext, mContext.getString(R.string.ps_audio_mixer_not_supported), Toast.LENGTH_SHORT).show();
            } else {
                mic.setChecked(!YoutubeManager.getInstance(mContext).isMuted());
            }
            mic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        YoutubeManager.getInstance(mContext).setMuted(false);
                    } else {
                        YoutubeManager.getInstance(mContext).setMuted(true);
                    }
                    AnalyticsLogger.logEvent(mContext, "live_bubble_tool_audio");
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners are cleared before detaching so the discarded panel view keeps no
                    // handlers.
                    mic.setOnCheckedChangeListener(null);
                    close.setOnClickListener(null);
                    share.setOnClickListener(null);
                    detach();
                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel is removed before the share sheet opens, with the stream's watch
                    // URL as the shared text.
                    detach();
                    AppUtils.shareText(mContext, YoutubeManager.getInstance(mContext).getWatchUrl());
                    AnalyticsLogger.logEvent(mContext, "live_bubble_tool_share");
                }
            });

            // The same CustomSystemDialog is reused, so any earlier attachment must be removed
            // before addView, which throws for a view already in a window.
            detach();

            mDialog = getCustomSystemDialog();

            // getWindowManager and getWindowParams store into the fields, so their return values
            // are not needed here.
            if(mWindowManager == null)
                getWindowManager();

            if(mWindowParams == null)
                getWindowParams();

            mWindowManager.addView(mDialog, mWindowParams);

            // Clears the panel layout left from the previous show before adding the new one.
            mDialog.removeAllViews();

            mDialog.addView(view);

            // This is set on every show because detach() clears it.
            mDialog.setOnTouchOutsideListener(new CustomSystemDialog.onTouchOutsideListener() {
                @Override
                public void onActionOutside() {
                    detach();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
