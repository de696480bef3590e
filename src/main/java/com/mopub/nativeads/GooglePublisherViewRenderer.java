/*
 * Renders GooglePubViewAd wrappers by swapping the ad's own view into a FrameLayout shell.
 * createAdView inflates the binder layout inside a FrameLayout with id 2017112417. renderAdView
 * checks that id, calls a() on any earlier inner view with id 2017112418, empties the frame, and
 * inserts the new ad view under that same id, the one the wrappers' clear and prepare look up.
 * View holders are cached per view in mViewHolderMap.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.r.e_2;
import com.mopub.common.Preconditions;
import com.mopub.common.util.Views;

public class GooglePublisherViewRenderer extends GoogleAdRenderer
        implements MoPubAdRenderer<GoogleNative.GooglePubViewAd> {

    LoadAdImageListener mOnLoadAdImageListener = null;

    public interface LoadAdImageListener {
        void onAdImageLoaded();

        void onAdImageFailedToLoad();
    }

    public GooglePublisherViewRenderer(ViewBinder viewBinder) {
        super(viewBinder);
    }

    static private void setViewVisibility(final GoogleNativeViewHolder viewHolder, int visibility) {
        if (viewHolder.getMainView() != null) {
            viewHolder.getMainView().setVisibility(visibility);
        }
    }

    @NonNull
    @Override
    public View createAdView(@NonNull final Context context, @Nullable final ViewGroup parent) {
        // The inflated layout is the frame's first child until renderAdView calls removeAllViews,
        // after which only the ad view remains.
        final View view = LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        frameLayout.setId(2017112417);
        frameLayout.addView(view);
        return frameLayout;
    }

    public void setOnLoadAdImageListener(LoadAdImageListener listener) {
        mOnLoadAdImageListener = listener;
    }

    @Override
    public boolean supports(@NonNull final BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        return nativeAd instanceof GoogleNative.GooglePubViewAd;
    }

    @Override
    public void renderAdView(@NonNull final View view, @NonNull final GoogleNative.GooglePubViewAd unityNativeAd) {

        // A holder is built once per view and reused on later renders of the same view.
        GoogleNativeViewHolder nativeViewHolder = mViewHolderMap.get(view);
        if (nativeViewHolder == null) {
            nativeViewHolder = GoogleNativeViewHolder.fromViewBinder(view, mViewBinder);
            mViewHolderMap.put(view, nativeViewHolder);
        }

        // A view that createAdView did not build skips the swap and is only made visible.
        if (view instanceof FrameLayout && view.getId() == 2017112417) {
            final FrameLayout frameLayout = (FrameLayout) view;
            final View rawView = frameLayout.findViewById(2017112418);
            if (rawView instanceof e_2) {
                ((e_2) rawView).a();
            }

            frameLayout.removeAllViews();

            final View mAdView = unityNativeAd.getPublisherAdView();
            mAdView.setId(2017112418);
            // Detaches the ad view from any earlier parent first, because Android throws when a
            // view that already has a parent is added.
            Views.removeFromParent(mAdView);

            frameLayout.addView(mAdView, 0);

        }

        // Visibility is set on the holder's main view only when it is non-null.
        setViewVisibility(nativeViewHolder, View.VISIBLE);

    }

}
