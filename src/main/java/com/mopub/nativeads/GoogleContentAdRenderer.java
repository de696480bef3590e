/*
 * Renders AdMob content ads into a layout whose resource id is read from the binder extras under
 * "content_layout_id". renderAdView caches a GoogleViewHolder per view, then binds the text,
 * images, privacy icon and star rating and applies the extras. It then casts the root to
 * NativeContentAdView and registers the asset views the binder flags allow. The icon slot is
 * registered as the logo, and the social context view as the advertiser. An optional imageListener
 * hears whether the main image loaded.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.mopub.common.Preconditions;

/**
 * Renderer for Content ads from AdMob.
 * 
 */
public class GoogleContentAdRenderer extends GoogleAdRenderer implements MoPubAdRenderer<GoogleNative.GoogleContentNativeAd> {
    /**
     * Specifies an interface to detect whether an ad image loaded successfully.
     */
    public interface LoadAdImageListener {
        /**
         * Specifies the listener's response to an ad image failing to load
         */
        void onAdImageFailedToLoad();

        /**
         * Specifies the listener's response to an ad image loading successfully
         */
        void onAdImageLoaded();
    }

    /** Attach this interface to detect whether or not an image has successfully loaded. */
    LoadAdImageListener imageListener = null;

    public GoogleContentAdRenderer(final ViewBinder viewBinder) { super(viewBinder); }

    private static void setMainViewVisibility(final GoogleViewHolder adViewHolder, final int visibility) {
        if (adViewHolder.getMainView() != null) {
            adViewHolder.getMainView().setVisibility(visibility);
        }
    }

    private void bindContentAd(final GoogleViewHolder adViewHolder,
                                  final GoogleNative.GoogleContentNativeAd nativeContentAd) {
        ImageView mainImageView = adViewHolder.getMainImageView();

        NativeRendererHelper.addTextView(adViewHolder.getTitleView(), nativeContentAd.getTitle());
        NativeRendererHelper.addTextView(adViewHolder.getTextView(), nativeContentAd.getText());
        NativeRendererHelper.addTextView(adViewHolder.getCallToActionView(), nativeContentAd.getCallToAction());
        // The callbacks read imageListener when the load ends, so the listener set at that moment
        // is told; none set means the result is ignored.
        NativeImageHelper.loadImageView(nativeContentAd.getMainImageUrl(), mainImageView, new NativeImageHelper.LoadImageListener() {
            @Override
            public void onImageFailedToLoad() {
                if (imageListener != null) {
                    imageListener.onAdImageFailedToLoad();
                }
            }

            @Override
            public void onImageLoaded() {
                if (imageListener != null) {
                    imageListener.onAdImageLoaded();
                }
            }
        });
        NativeImageHelper.loadImageView(nativeContentAd.getIconImageUrl(), adViewHolder.getIconImageView());

        // When the ad has no icon URL (null or ""), the main image is also loaded into the icon
        // view, if the layout has one.
        if (adViewHolder.getIconImageView() != null && TextUtils.isEmpty(nativeContentAd.getIconImageUrl())) {
            NativeImageHelper.loadImageView(nativeContentAd.getMainImageUrl(), adViewHolder.getIconImageView());
        }

        NativeRendererHelper.addPrivacyInformationIcon(adViewHolder.getPrivacyInformationIconImageView(),
                nativeContentAd.getPrivacyInformationIconImageUrl(),
                nativeContentAd.getPrivacyInformationIconClickThroughUrl());

        // A missing rating makes the bar INVISIBLE, keeping its space so the layout stays the same
        // between ads.
        RatingBar ratingBar = adViewHolder.getRatingBar();
        if (ratingBar != null) {
            if (nativeContentAd.getStarRating() != null) {
                ratingBar.setRating((nativeContentAd.getStarRating()).floatValue());
                ratingBar.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The layout root must be a NativeContentAdView, because renderAdView casts the view to
        // that type.
        return inflater.inflate(viewBinder.extras.get("content_layout_id"), parent, false);
    }

    @Override
    public void renderAdView(final View view,
                             final GoogleNative.GoogleContentNativeAd nativeContentAd) {
        // The holder is built on the first render of a view and reused for later renders of the
        // same view.
        GoogleViewHolder adViewHolder = viewHolders.get(view);
        if (adViewHolder == null) {
            adViewHolder = GoogleViewHolder.fromView(view, viewBinder);
            viewHolders.put(view, adViewHolder);
        }

        bindContentAd(adViewHolder, nativeContentAd);
        NativeRendererHelper.updateExtras(adViewHolder.getMainView(), viewBinder.extras, nativeContentAd.getExtras());

        NativeContentAdView nativeContentAdView = (NativeContentAdView) view;

        // Views are registered with the ad view only when their binder flag is set.
        if (viewBinder.titleClickable) {
            nativeContentAdView.setHeadlineView(adViewHolder.getTitleView());
        }
        if (viewBinder.mainImageClickable) {
            nativeContentAdView.setImageView(adViewHolder.getMainImageView());
        }
        if (viewBinder.textClickable) {
            nativeContentAdView.setBodyView(adViewHolder.getTextView());
        }
        if (viewBinder.callToActionClickable) {
            TextView callToActionView = adViewHolder.getCallToActionView();
            if (callToActionView != null) {
                nativeContentAdView.setCallToActionView(callToActionView);
            } else {
                nativeContentAdView.setCallToActionView(adViewHolder.getCallToActionView());
            }
        }
        if (viewBinder.iconImageClickable) {
            // Content ads have no icon asset, so the icon view, when flagged, is registered as the
            // logo.
            nativeContentAdView.setLogoView(adViewHolder.getIconImageView());
        }

        // Registered regardless of flags; the social context view serves as the advertiser name.
        nativeContentAdView.setAdvertiserView(adViewHolder.getSocialContext());

        // The root becomes visible only after binding and asset registration are done.
        setMainViewVisibility(adViewHolder, View.VISIBLE);
    }

    @Override
    public boolean supports(final BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        return nativeAd instanceof GoogleNative.GoogleContentNativeAd;
    }

    public void setOnLoadAdImageListener(LoadAdImageListener imageListener) {
        this.imageListener = imageListener;
    }
}
