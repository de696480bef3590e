/*
 * Plays the capture feedback in a full-screen overlay window. The bitmap sits under a white view;
 * the white fades out, then the bitmap shrinks, fades and may slide up, and the window removes
 * itself. show adds the window and starts both animations. The end action calls dismiss and then
 * onDismissed, while dismiss alone removes the window without telling anyone. The listener passed
 * to show is the state the two share.
 */
package screen.recorder.common.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Overlay that plays the screenshot animation over the screen: a white flash, then the shot
 * shrinks away (towards the status bar when it is shown) and the overlay closes.
 */
public class ScreenshotWindow {
    /**
     * Durations are in milliseconds. The shrink waits FLASH_DURATION so that it starts as the
     * white finishes fading.
     */
    private static final long FLASH_DURATION = 150;
    private static final long SHRINK_DURATION = 600;

    public interface ShotListener {
        /**
         * The animation ended and the overlay is gone.
         */
        void onDismissed(boolean navigate);

        void onShown();
    }

    private final Context context;
    private final WindowManager windowManager;
    private FrameLayout root;
    private ShotListener listener;

    public ScreenshotWindow(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
    }

    public void show(Bitmap shot, ShotListener listener, boolean statusBarVisible, boolean navBarVisible) {
        this.listener = listener;
        root = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setImageBitmap(shot);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View flash = new View(context);
        flash.setBackgroundColor(Color.WHITE);
        root.addView(flash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The window is not focusable and not touchable, so input passes through to whatever is
        // underneath while the animation plays.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With the navigation bar hidden, FLAG_LAYOUT_NO_LIMITS lets the window extend past the
        // usual screen limits, so the shot also covers the area the bar would take.
        if (!navBarVisible) {
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        windowManager.addView(root, params);
        listener.onShown();

        int height = context.getResources().getDisplayMetrics().heightPixels;
        flash.animate().alpha(0f).setDuration(FLASH_DURATION);
        // Scaling pivots on the view's center, so moving up by half the display height brings that
        // center to the top edge. For example, with heightPixels 2000 the half-size image moves up
        // 1000 and ends centered at y 0, toward the status bar.
        image.animate().scaleX(0.5f).scaleY(0.5f).alpha(0f)
                .translationY(statusBarVisible ? -height / 2f : 0f)
                .setStartDelay(FLASH_DURATION).setDuration(SHRINK_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read before dismiss nulls it. If dismiss already ran,
                        // done is null and no one is called.
                        ShotListener done = ScreenshotWindow.this.listener;
                        dismiss();
                        if (done != null) {
                            done.onDismissed(true);
                        }
                    }
                });
    }

    /**
     * Closes the overlay at once; the listener is not told.
     */
    public void dismiss() {
        listener = null;
        if (root != null) {
            root.animate().cancel();
            windowManager.removeView(root);
            root = null;
        }
    }
}
