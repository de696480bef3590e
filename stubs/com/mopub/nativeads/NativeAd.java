// Stand-in for MoPub's com.mopub.nativeads.NativeAd (called members only): one plain local ad with a
// title, a text, a call-to-action and a placeholder icon, drawn into the layout its binder names.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAd {
    public static final String TITLE = "Local sample ad";
    public static final String TEXT = "A plain ad served on this device.";
    public static final String CALL_TO_ACTION = "Open";

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);

        default void setSwipe(boolean isSwipe) {
        }
    }

    /** Layout and view ids of one ad layout; 0 means "not in this layout". */
    static class Binder {
        int layoutId, mainImageId, iconId, titleId, textId, callToActionId;
    }

    private final String adUnitId;
    private final Binder binder;
    private MoPubNativeEventListener listener;
    private boolean destroyed;

    NativeAd(String adUnitId, Binder binder) {
        this.adUnitId = adUnitId;
        this.binder = binder;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(binder.layoutId, parent, false);
    }

    /**
     * Fills the views with fixed sample text and flat colours, unlike MoPub, which fills them from
     * the loaded ad's assets.
     */
    public void renderAdView(View view) {
        setText(view, binder.titleId, TITLE);
        setText(view, binder.textId, TEXT);
        setText(view, binder.callToActionId, CALL_TO_ACTION);
        setImage(view, binder.iconId, 0xFF3F51B5);
        setImage(view, binder.mainImageId, 0xFF90A4AE);
    }

    public void prepare(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !destroyed) {
                    listener.onClick(v);
                }
            }
        });
        // Reports the impression on the view's next message-loop turn, with no visibility check,
        // whereas MoPub waits until the view is shown on screen.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !destroyed) {
                    listener.onImpression(view);
                }
            }
        });
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private static void setText(View root, int id, String text) {
        View v = id != 0 ? root.findViewById(id) : null;
        if (v instanceof TextView) {
            ((TextView) v).setText(text);
        }
    }

    private static void setImage(View root, int id, int color) {
        View v = id != 0 ? root.findViewById(id) : null;
        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(new ColorDrawable(color));
        }
    }
}
