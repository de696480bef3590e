/*
 * Renders AdMob app install ads into a layout whose resource id is read from the binder extras
 * under "app_install_layout_id". createAdView inflates that layout and adds a MediaView right
 * after the main image placeholder, copying its size and margins. renderAdView caches a
 * GoogleViewHolder per view, then binds the text, images, privacy icon and star rating and applies
 * the extras. It then casts the root to NativeAppInstallAdView and registers the asset views the
 * binder flags allow. For video ads it shows the MediaView in place of the image. An optional
 * imageListener hears whether the main image loaded.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.mopub.common.Preconditions;

/**
 * Renderer for App Install ads from AdMob.
 * 
 */
public class GoogleAppInstallAdRenderer extends GoogleAdRenderer implements MoPubAdRenderer<GoogleNative.GoogleAppInstallNativeAd> {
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

    /**
     * The binder goes to the GoogleAdRenderer base, which supplies the viewBinder and viewHolders
     * used below.
     */
    public GoogleAppInstallAdRenderer(final ViewBinder viewBinder) { super(viewBinder); }

    private static void setMainViewVisibility(final GoogleViewHolder adViewHolder, final int visibility) {
        if (adViewHolder.getMainView() != null) {
            adViewHolder.getMainView().setVisibility(visibility);
        }
    }

    private void bindAppInstallAd(final GoogleViewHolder adViewHolder,
                                  final GoogleNative.GoogleAppInstallNativeAd appInstallNativeAd) {
        ImageView mainImageView = adViewHolder.getMainImageView();

        NativeRendererHelper.addTextView(adViewHolder.getTitleView(), appInstallNativeAd.getTitle());
        NativeRendererHelper.addTextView(adViewHolder.getTextView(), appInstallNativeAd.getText());
        NativeRendererHelper.addTextView(adViewHolder.getCallToActionView(), appInstallNativeAd.getCallToAction());
        // The callbacks read imageListener when the load finishes, not when it starts, so whatever
        // listener is set at that moment is told; with none set the result is ignored.
        NativeImageHelper.loadImageView(appInstallNativeAd.getMainImageUrl(), mainImageView, new NativeImageHelper.LoadImageListener() {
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
        NativeImageHelper.loadImageView(appInstallNativeAd.getIconImageUrl(), adViewHolder.getIconImageView());

        // TextUtils.isEmpty is true for null or "", so an ad with no icon URL shows its main image
        // in the icon slot, provided the layout has one.
        if (adViewHolder.getIconImageView() != null && TextUtils.isEmpty(appInstallNativeAd.getIconImageUrl())) {
            NativeImageHelper.loadImageView(appInstallNativeAd.getMainImageUrl(), adViewHolder.getIconImageView());
        }

        NativeRendererHelper.addPrivacyInformationIcon(adViewHolder.getPrivacyInformationIconImageView(),
                appInstallNativeAd.getPrivacyInformationIconImageUrl(),
                appInstallNativeAd.getPrivacyInformationIconClickThroughUrl());

        // With no star rating the bar is made INVISIBLE rather than GONE, so it keeps its space
        // and the layout does not shift between ads.
        RatingBar ratingBar = adViewHolder.getRatingBar();
        if (ratingBar != null) {
            if (appInstallNativeAd.getStarRating() != null) {
                ratingBar.setRating((appInstallNativeAd.getStarRating()).floatValue());
                ratingBar.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The layout root must be a NativeAppInstallAdView, since renderAdView casts the view to
        // it.
        View adView = inflater.inflate(viewBinder.extras.get("app_install_layout_id"), parent, false);

        View mediaPlaceholder = adView.findViewById(viewBinder.mainImageId);
        if (mediaPlaceholder != null) {
            ViewGroup.LayoutParams origParams = mediaPlaceholder.getLayoutParams();
            // FrameLayout params keep the placeholder's width and height; margins are copied below
            // only when the original params carry them.
            FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(origParams.width, origParams.height);

            if (origParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) origParams;

                mediaParams.setMargins(marginParams.leftMargin, marginParams.topMargin,
                    marginParams.rightMargin, marginParams.bottomMargin);
            }

            View mediaView = new MediaView(context);
            mediaView.setLayoutParams(mediaParams);
            ViewGroup mediaParent = (ViewGroup)mediaPlaceholder.getParent();

            // The MediaView is inserted right after the placeholder, which stays in place;
            // renderAdView later decides which of the two is visible.
            mediaParent.addView(mediaView, mediaParent.indexOfChild(mediaPlaceholder) + 1);
        }

        return adView;
    }

    @Override
    public void renderAdView(final View view,
                             final GoogleNative.GoogleAppInstallNativeAd appInstallNativeAd) {
        // Cache lookup keyed by view, so a recycled view reuses its holder instead of being
        // searched again.
        GoogleViewHolder adViewHolder = viewHolders.get(view);
        if (adViewHolder == null) {
            adViewHolder = GoogleViewHolder.fromView(view, viewBinder);
            viewHolders.put(view, adViewHolder);
        }

        bindAppInstallAd(adViewHolder, appInstallNativeAd);
        NativeRendererHelper.updateExtras(adViewHolder.getMainView(), viewBinder.extras, appInstallNativeAd.getExtras());

        // Throws ClassCastException if the inflated layout root is not a NativeAppInstallAdView.
        NativeAppInstallAdView nativeAppInstallAdView = (NativeAppInstallAdView) view;

        // Each asset view is handed to the ad view only when the matching binder flag is set, so
        // unflagged views are not registered as ad assets.
        if (viewBinder.titleClickable) {
            nativeAppInstallAdView.setHeadlineView(adViewHolder.getTitleView());
        }
        if (viewBinder.mainImageClickable) {
            nativeAppInstallAdView.setImageView(adViewHolder.getMainImageView());
        }
        if (viewBinder.textClickable) {
            nativeAppInstallAdView.setBodyView(adViewHolder.getTextView());
        }
        if (viewBinder.callToActionClickable) {
            TextView callToActionView = adViewHolder.getCallToActionView();
            if (callToActionView != null) {
                nativeAppInstallAdView.setCallToActionView(callToActionView);
            } else {
                nativeAppInstallAdView.setCallToActionView(adViewHolder.getCallToActionView());
            }
        }
        if (viewBinder.iconImageClickable) {
            nativeAppInstallAdView.setIconView(adViewHolder.getIconImageView());
        }

        // The rating and store views are registered whatever the flags say; the social context
        // view serves as the store view.
        nativeAppInstallAdView.setStarRatingView(adViewHolder.getRatingBar());
        nativeAppInstallAdView.setStoreView(adViewHolder.getSocialContext());

        ImageView mainImageView = adViewHolder.getMainImageView();
        MediaView mediaView = adViewHolder.getMediaView();

        // The swap needs both the image view and the MediaView; if either is missing, visibility
        // is left as the layout set it.
        if (mainImageView != null && mediaView != null) {
            // A video ad registers the MediaView and shows it in place of the image; otherwise the
            // MediaView is hidden and left unregistered.
            if (appInstallNativeAd.isHasVideo()) {
                nativeAppInstallAdView.setMediaView(mediaView);

                mediaView.setVisibility(View.VISIBLE);
                mainImageView.setVisibility(View.GONE);
            } else {
                mediaView.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
            }
        }

        // The root is shown only after all binding, so a half-bound ad is not displayed.
        setMainViewVisibility(adViewHolder, View.VISIBLE);
    }

    @Override
    public boolean supports(final BaseNativeAd nativeAd) {
        Preconditions.checkNotNull(nativeAd);
        return nativeAd instanceof GoogleNative.GoogleAppInstallNativeAd;
    }

    /**
     * May be called before or after rendering, since the load callbacks read this field when they
     * fire.
     */
    public void setOnLoadAdImageListener(LoadAdImageListener imageListener) {
        this.imageListener = imageListener;
    }
}
