/*
 * Renders a Facebook static native ad into a layout inflated from the binder's layoutId.
 * renderAdView looks up or builds a NativeViewHolder for the view and caches it, so a recycled
 * view is not searched again. It then fills the text and image slots, applies the binder extras
 * and shows the root. Last, it records which views are clickable in the ad's extras. bindNativeAd
 * also swaps the privacy-icon slot for the ad's own AdChoicesView, placed right after it.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.AdChoicesView;
import com.mopub.common.Preconditions;
import com.mopub.common.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class FacebookStaticNativeAdRenderer implements MoPubAdRenderer<FacebookNative.FacebookStaticNativeAd> {

    public static final String TAG = "FacebookStaticNativeAdRenderer";

    private final ViewBinder viewBinder;

    /**
     * Weak keys let an entry go away once its ad view is no longer strongly reachable, so the
     * cache does not keep discarded views alive.
     */
    @VisibleForTesting
    final WeakHashMap<View, NativeViewHolder> viewHolders;

    public FacebookStaticNativeAdRenderer(final ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
        this.viewHolders = new WeakHashMap<View, NativeViewHolder>();
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Passing false for attachToRoot uses the parent only to build layout params; the caller
        // is left to add the returned view to a container.
        return inflater.inflate(viewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(final View view, final FacebookNative.FacebookStaticNativeAd facebookNativeAd) {
        // On the first render of a view the holder is built and cached; later renders of the same
        // view reuse it.
        NativeViewHolder nativeViewHolder = viewHolders.get(view);
        if (nativeViewHolder == null) {
            nativeViewHolder = NativeViewHolder.fromView(view, viewBinder);
            viewHolders.put(view, nativeViewHolder);
        }

        bindNativeAd(nativeViewHolder, facebookNativeAd);

        // Runs after the standard fields are bound, so extra views declared in the binder are
        // filled on the same holder's main view.
        NativeRendererHelper.updateExtras(nativeViewHolder.mainView, viewBinder.extras, facebookNativeAd.getExtras());

        setViewVisibility(nativeViewHolder, VISIBLE);

        // Collect the views the binder marks as clickable and hand them to the ad.
        List<View> clickableViews = new ArrayList<View>();
        // A view is added only when its binder flag is set and the layout has it, so with only the
        // title and call to action flagged the list holds two views. With no flags it is empty.
        if (viewBinder.mainImageClickable && nativeViewHolder.mainImageView != null) {
            clickableViews.add(nativeViewHolder.mainImageView);
        }
        if (viewBinder.iconImageClickable && nativeViewHolder.iconImageView != null) {
            clickableViews.add(nativeViewHolder.iconImageView);
        }
        if (viewBinder.titleClickable && nativeViewHolder.titleView != null) {
            clickableViews.add(nativeViewHolder.titleView);
        }
        if (viewBinder.textClickable && nativeViewHolder.textView != null) {
            clickableViews.add(nativeViewHolder.textView);
        }
        if (viewBinder.callToActionClickable && nativeViewHolder.callToActionView != null) {
            clickableViews.add(nativeViewHolder.callToActionView);
        }

        // The list goes to the ad under the "clickable_views" key even when empty, rather than
        // being wired to click handlers here.
        facebookNativeAd.addExtra("clickable_views", clickableViews);

    }

    private void setViewVisibility(final NativeViewHolder nativeViewHolder, final int visibility) {
        if (nativeViewHolder.mainView != null) {
            nativeViewHolder.mainView.setVisibility(visibility);
        }
    }



    @Override
    public boolean supports(final BaseNativeAd nativeAd) {
        // instanceof alone would just yield false for null, so the precondition check runs first.
        Preconditions.checkNotNull(nativeAd);
        return nativeAd instanceof FacebookNative.FacebookStaticNativeAd;
    }

    private void bindNativeAd(final NativeViewHolder nativeViewHolder,
                              final StaticNativeAd nativeAd) {
        NativeRendererHelper.addTextView(nativeViewHolder.titleView, nativeAd.getTitle());
        NativeRendererHelper.addTextView(nativeViewHolder.textView, nativeAd.getText());
        NativeRendererHelper.addTextView(nativeViewHolder.callToActionView, nativeAd.getCallToAction());
        NativeImageHelper.loadImageView(nativeAd.getMainImageUrl(), nativeViewHolder.mainImageView);
        NativeImageHelper.loadImageView(nativeAd.getIconImageUrl(), nativeViewHolder.iconImageView);

        // The privacy-icon view serves only as a position marker for the ad's AdChoicesView;
        // layouts without it get no AdChoices view.
        ImageView adChoicesReplacementView = nativeViewHolder.privacyInformationIconImageView;

        if (adChoicesReplacementView != null) {
            ViewGroup parent = (ViewGroup) adChoicesReplacementView.getParent();

            // The cast holds because renderAdView only passes FacebookStaticNativeAd instances
            // here.
            AdChoicesView realAdChoices = ((FacebookNative.FacebookStaticNativeAd) nativeAd).getAdChoicesView();

            LinearLayout adChoicesWrapper = new LinearLayout(realAdChoices.getContext());
            adChoicesWrapper.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            adChoicesWrapper.addView(realAdChoices);

            // The placeholder's params are reused so the wrapper keeps its layout rules, but the
            // size is forced to wrap content so the AdChoices view sizes itself.
            ViewGroup.LayoutParams layoutParams = adChoicesReplacementView.getLayoutParams();
            layoutParams.width = WRAP_CONTENT;
            layoutParams.height = WRAP_CONTENT;
            // Index plus one puts the wrapper right after the placeholder, e.g. a placeholder at
            // child index 2 gives a wrapper at index 3.
            parent.addView(adChoicesWrapper, parent.indexOfChild(adChoicesReplacementView) + 1, layoutParams);

            // GONE takes the placeholder out of the layout, so only the inserted AdChoices view
            // shows in its place.
            adChoicesReplacementView.setVisibility(View.GONE);
        }

    }


}
