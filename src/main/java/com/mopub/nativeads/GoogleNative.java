/*
 * Loads one native ad by building a request from server and local extras, registering callbacks,
 * and wrapping the result in one of two ad classes. loadNativeAd runs a one-time static setup and
 * checks placement_id. It turns the comma-separated pub_view_size into a deduplicated size array
 * and registers a native-ad callback, plus a sized-view callback only when sizes parsed. Each
 * callback stores its wrapper in mGoogleBaseNativeAd, adds the "mode" and "sync_load_image"
 * extras, and calls doInit, which reports to the listener. The shared listener callbacks later
 * read that field, and the wrappers and the renderer agree on view id 2017112418 for the inner ad
 * view.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.common.AdSdkLog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.ads.formats.j;
import com.google.android.gms.ads.formats.l;
import com.google.android.gms.ads.formats.m;
import com.google.android.gms.ads.k;
import com.google.android.gms.ads.q;
import com.google.android.gms.ads.r.a_2;
import com.google.android.gms.ads.r.e_2;
import com.mopub.common.MediationSettings;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.Utils;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleNative extends CustomEventNative {

    private static final String ADAPTER_NAME = "GoogleNative";

    /**
     * Tokens accepted in pub_view_size; calculateAdSize matches each one exactly and
     * case-sensitively against these strings and returns the matching d_2 constant.
     */
    private static final String BANNER = "320_50_mb";
    private static final String FULL_BANNER = "468_60_as";
    private static final String LARGE_BANNER = "320_100_as";
    private static final String LEADERBOARD = "728_90_as";
    private static final String MEDIUM_RECTANGLE = "300_250_as";
    private static final String WIDE_SKYSCRAPER = "160_600_as";
    private static final String SMART_BANNER = "smart_banner";
    private static final String FLUID = "fluid";

    /**
     * Key in localExtras whose value, when present, must be an Integer; loadNativeAd casts it and
     * passes it to imageBuilder.b.
     */
    public static final String LOCAL_ADCHOICES_PLACEMENT = "adChoicesPlacement";
    private GooglePlayServicesAdapterConfiguration mGooglePlayServicesAdapterConfiguration =
            new GooglePlayServicesAdapterConfiguration();

    /**
     * Read only on the first load in the process: a non-empty value selects k.c with that value,
     * otherwise k.b is called.
     */
    private static final String KEY_EXTRA_APPLICATION_ID = "appid";
    private static final String TAG_FOR_CHILD_DIRECTED_KEY = "tagForChildDirectedTreatment";
    private static final String TAG_FOR_UNDER_AGE_OF_CONSENT_KEY = "tagForUnderAgeOfConsent";
    public static final String PLACEMENT_ID_KEY = "placement_id";
    public static final String PUB_VIEW_SIZE = "pub_view_size";

    /**
     * Static, so the k.c or k.b call happens once per process; getAndSet flips the flag before the
     * call, so two concurrent loads cannot both run it.
     */
    private static AtomicBoolean sIsInitialized = new AtomicBoolean(false);
    /**
     * Last wrapper built by a load callback; it stays null until one fires, which is why the
     * impression and open callbacks check it first.
     */
    private GoogleBaseNativeAd mGoogleBaseNativeAd;

    GoogleNative() {
    }

    /**
     * Wraps a loaded e_2 view that has no separate assets, so doInit reports loaded at once,
     * prepare and handleClick do nothing, and GooglePublisherViewRenderer inserts the view itself.
     */
    static class GooglePubViewAd extends GoogleBaseNativeAd {

        @NonNull
        final e_2 mPublisherAdView;

        private static final int IMPRESSION_MIN_PERCENTAGE_VIEWED = 10;

        /**
         * Impression needs 500 ms at 10% visible, lower than the 1000 ms and 50% used by
         * GoogleUnityNativeAd.
         */
        private int mImpressionMinTimeViewed = 500; // 500ms
        private boolean mImpressionRecorded;

        GooglePubViewAd(@NonNull final Context context,
                        @NonNull final e_2 publisherAdView,
                        @NonNull final CustomEventNativeListener customEventNativeListener) {
            super(context, customEventNativeListener);
            mPublisherAdView = publisherAdView;
        }

        @Override
        public void clear(@NonNull View view) {
            // Looks up the inner view by the id the renderer assigns in renderAdView, so clear
            // acts only on a view that renderer has filled.
            final View mView = view.findViewById(2017112418);
            if (mView instanceof e_2) {
                ((e_2) mView).a();
            }
        }

        @Override
        public void destroy() {

            // Clears the weak Context reference so the wrapper no longer reaches the Context after
            // destroy.
            mContext.clear();

            if (mPublisherAdView != null) {
                mPublisherAdView.a();
            }
        }

        @Override
        protected void doInit() {
            // No images need caching, so success is reported synchronously on the thread that ran
            // the load callback.
            mCustomEventNativeListener.onNativeAdLoaded(this);
        }

        @Override
        public void handleClick(@NonNull View view) {
        }

        @Override
        public int getImpressionMinTimeViewed() {
            return mImpressionMinTimeViewed;
        }

        @Override
        @IntRange(from = 0, to = 100)
        public int getImpressionMinPercentageViewed() {
            return IMPRESSION_MIN_PERCENTAGE_VIEWED;
        }

        e_2 getPublisherAdView() {
            return mPublisherAdView;
        }

        @Override
        public boolean isImpressionRecorded() {
            return mImpressionRecorded;
        }

        @Override
        public void recordImpression(@NonNull View view) {
            // Impression recording is passed to the view's c(); the recorded flag is set
            // separately, through setImpressionRecorded.
            mPublisherAdView.c();
        }

        @Override
        public void setImpressionRecorded() {
            mImpressionRecorded = true;
        }

        @Override
        public void prepare(@NonNull View view) {
            // No-op
        }

    }

    /**
     * Copies text, rating, extras and image URLs out of a loaded l object during construction,
     * then in doInit either pre-caches the images before reporting loaded or reports loaded at
     * once.
     */
    static class GoogleUnityNativeAd extends GoogleBaseNativeAd {

        private static final String APP_PRICE = "price";
        private static final String SOCIAL_CONTEXT_FOR_AD = "social_context";

        /**
         * Inclusive bounds checked by setStarRating; a value outside them is logged and the
         * previous rating is kept.
         */
        static final double MIN_STAR_RATING = 0.0;
        static final double MAX_STAR_RATING = 5.0;
        private static final int IMPRESSION_MIN_PERCENTAGE_VIEWED = 50;

        private final l mNativeAd;

        @Nullable
        private Double mStarRating;
        @Nullable
        private String mTitle;
        @Nullable
        private String mText;
        @Nullable
        private String mIconImageUrl;
        @Nullable
        private String mMainImageUrl;
        @Nullable
        private String mCallToAction;
        @Nullable
        private String mClickDestinationUrl;

        @Nullable
        private String mPrivacyInformationIconClickThroughUrl;
        @Nullable
        private String mPrivacyInformationIconImageUrl;

        /**
         * Impression needs 1000 ms at 50% visible; setImpressionMinTimeViewed can change the time
         * but ignores negative values.
         */
        private int mImpressionMinTimeViewed = 1000; // default 1 second.
        private boolean mImpressionRecorded;

        /**
         * Assigned from nativeAd.l().a() in the constructor and again at the end of parseData, so
         * the later read is the value kept.
         */
        private boolean hasVideo;

        boolean isHasVideo() {
            return hasVideo;
        }

        private GoogleUnityNativeAd(@NonNull final Context context,
                            @NonNull final l nativeAd,
                            @NonNull final CustomEventNativeListener customEventNativeListener) {

            super(context, customEventNativeListener);
            mNativeAd = nativeAd;
            hasVideo = nativeAd.l().a();
            // parseData runs inside the constructor, so the getters hold values before
            // loadNativeAd adds extras and calls doInit.
            parseData();

        }

        private void parseData() {

            // Each field is copied only when its getter returns non-null; otherwise the field
            // stays null.
            if (mNativeAd.d() != null) {
                setCallToAction(mNativeAd.d());
            }

            if (mNativeAd.c() != null) {
                setText(mNativeAd.c());
            }

            if (mNativeAd.f() != null) {
                setTitle(mNativeAd.f());
            }

            if (mNativeAd.j() != null) {
                // A rating outside 0.0 to 5.0, for example 6.0, is rejected by setStarRating and
                // mStarRating stays null.
                setStarRating(mNativeAd.j());
            }

            // Every Bundle entry becomes an extra under its own key; the social_context and price
            // puts that follow overwrite a Bundle key with the same name.
            if (mNativeAd.e() != null) {
                final Bundle bundle = mNativeAd.e();
                for (final String key : bundle.keySet()) {
                    addExtra(key, bundle.get(key));
                }
            }

            if (mNativeAd.k() != null) {
                addExtra(SOCIAL_CONTEXT_FOR_AD, mNativeAd.k());
            }

            if (mNativeAd.i() != null) {
                addExtra(APP_PRICE, mNativeAd.i());
            }

            final List<com.google.android.gms.ads.formats.c_2.b_2> images = mNativeAd.h();
            // Only the first image's d() becomes the main image URL; an empty list leaves it null.
            setMainImageUrl(images.size() > 0 ? images.get(0).d().toString() : null);

            final com.google.android.gms.ads.formats.c_2.b_2 icon = mNativeAd.g();
            setIconImageUrl(icon != null ? icon.d().toString() : null);

            hasVideo = mNativeAd.l().a();

        }

        @Override
        public void clear(@NonNull View view) {
            // Uses the same id as prepare, so it reaches the view that prepare bound.
            final View mView = view.findViewById(2017112418);
            if (mView instanceof m) {
                ((m) mView).a();
            }
        }

        @Override
        public void destroy() {

            if (mNativeAd != null) {
                // Calls a() on the loaded object, then clears the context reference.
                mNativeAd.a();
            }

            mContext.clear();

        }

        @Override
        public void doInit() {

            // Collects up to three URLs in the order main, icon, privacy icon, skipping any that
            // are null.
            final List<String> imageUrlList = new ArrayList<>();

            if (getMainImageUrl() != null) {
                imageUrlList.add(getMainImageUrl());
            }

            if (getIconImageUrl() != null) {
                imageUrlList.add(getIconImageUrl());
            }

            final String privacyInformationIconImageUrl = getPrivacyInformationIconImageUrl();
            if (privacyInformationIconImageUrl != null) {
                imageUrlList.add(privacyInformationIconImageUrl);
            }

            // The copied extras include the "sync_load_image" value added in loadNativeAd; when
            // Utils.getSyncLoadImageConfig returns true, onNativeAdLoaded waits for pre-caching,
            // and a caching failure calls onNativeAdFailed instead.
            if (Utils.getSyncLoadImageConfig(getExtras())) {
                NativeImageHelper.preCacheImages(mContext.get(), imageUrlList,
                        new NativeImageHelper.ImageListener() {
                            @Override
                            public void onImagesCached() {
                                mCustomEventNativeListener.onNativeAdLoaded(GoogleUnityNativeAd.this);
                                // setSwipe runs after the listener is notified, with the "mode"
                                // extra cast to Boolean; if that extra is missing, null is passed.
                                setSwipe((Boolean) getExtra("mode"));
                            }

                            @Override
                            public void onImagesFailedToCache(@NonNull NativeErrorCode errorCode) {
                                mCustomEventNativeListener.onNativeAdFailed(errorCode);
                            }
                        });
            } else {
                mCustomEventNativeListener.onNativeAdLoaded(this);
                setSwipe((Boolean) (getExtra("mode")));
            }

        }

        @Override
        public void handleClick(@NonNull View view) {

        }

        @Override
        public final int getImpressionMinTimeViewed() {
            return mImpressionMinTimeViewed;
        }

        @Override
        @IntRange(from = 0, to = 100)
        public final int getImpressionMinPercentageViewed() {
            return IMPRESSION_MIN_PERCENTAGE_VIEWED;
        }

        public final String getCallToAction() {
            return mCallToAction;
        }

        public final String getClickDestinationUrl() {
            return mClickDestinationUrl;
        }

        public final String getIconImageUrl() {
            return mIconImageUrl;
        }

        public final String getMainImageUrl() {
            return mMainImageUrl;
        }

        @Nullable
        public final String getPrivacyInformationIconClickThroughUrl() {
            return mPrivacyInformationIconClickThroughUrl;
        }

        @Nullable
        public String getPrivacyInformationIconImageUrl() {
            return mPrivacyInformationIconImageUrl;
        }

        public final Double getStarRating() {
            return mStarRating;
        }

        public final String getText() {
            return mText;
        }

        public final String getTitle() {
            return mTitle;
        }

        public final void setCallToAction(final String callToAction) {
            mCallToAction = callToAction;
        }

        public final void setClickDestinationUrl(final String clickDestinationUrl) {
            mClickDestinationUrl = clickDestinationUrl;
        }

        public final void setIconImageUrl(final String iconImageUrl) {
            mIconImageUrl = iconImageUrl;
        }

        public final void setImpressionMinTimeViewed(int impressionMinTimeViewed) {
            // A negative value is ignored and the previous threshold stays.
            if (impressionMinTimeViewed >= 0) {
                mImpressionMinTimeViewed = impressionMinTimeViewed;
            }
        }

        @Override
        public final boolean isImpressionRecorded() {
            return mImpressionRecorded;
        }

        public final void setMainImageUrl(final String mainImageUrl) {
            mMainImageUrl = mainImageUrl;
        }

        public final void setPrivacyInformationIconClickThroughUrl(@Nullable final String privacyInformationIconClickThroughUrl) {
            mPrivacyInformationIconClickThroughUrl = privacyInformationIconClickThroughUrl;
        }

        public final void setPrivacyInformationIconImageUrl(@Nullable final String privacyInformationIconImageUrl) {
            mPrivacyInformationIconImageUrl = privacyInformationIconImageUrl;
        }

        public final void setStarRating(final Double starRating) {

            if (starRating == null) {
                mStarRating = null;
            } else if (starRating >= MIN_STAR_RATING && starRating <= MAX_STAR_RATING) {
                mStarRating = starRating;
            } else {
                MoPubLog.d("Ignoring attempt to set invalid star rating (" + starRating + "). " +
                        "Must be between " + MIN_STAR_RATING + " and " + MAX_STAR_RATING + ".");
            }

        }

        public final void setText(final String text) {
            mText = text;
        }

        public final void setTitle(final String title) {
            mTitle = title;
        }

        @Override
        public final void setImpressionRecorded() {
            mImpressionRecorded = true;
        }

        @Override
        public void prepare(@NonNull View view) {
            // Binds the loaded object to the inner view with the shared id, but only when that
            // view is an m.
            final View mView = view.findViewById(2017112418);
            if (mView instanceof m) {
                ((m) mView).setNativeAd(mNativeAd);
            }
        }

        @Override
        public void recordImpression(@NonNull View view) {
            // Records the impression by passing an empty Bundle to m(); the recorded flag is set
            // separately.
            mNativeAd.m(new Bundle());
        }

    }

    /**
     * Holds the state both wrappers share: a weak Context so the wrapper does not keep the Context
     * reachable, the listener that doInit reports to, and a string-keyed extras map.
     */
    abstract static class GoogleBaseNativeAd extends BaseNativeAd implements ImpressionInterface, ClickInterface {

        @NonNull
        protected final WeakReference<Context> mContext;
        @NonNull
        protected final CustomEventNativeListener mCustomEventNativeListener;
        @NonNull
        private final Map<String, Object> mExtras;

        GoogleBaseNativeAd(@NonNull final Context context,
                           @NonNull final CustomEventNativeListener customEventNativeListener) {

            mContext = new WeakReference<>(context);
            mCustomEventNativeListener = customEventNativeListener;
            mExtras = new HashMap<>();

        }

        protected abstract void doInit();

        public final void addExtra(@NonNull String key, @Nullable Object value) {

            // A null key is logged by the NoThrow check and ignored rather than thrown; a null
            // value is stored as is.
            if (!Preconditions.NoThrow.checkNotNull(key, "addExtra key is not allowed to be null")) {
                return;
            }

            mExtras.put(key, value);

        }

        @Nullable
        public final Object getExtra(@NonNull String key) {

            if (!Preconditions.NoThrow.checkNotNull(key, "getExtra key is not allowed to be null")) {
                return null;
            }

            return mExtras.get(key);

        }

        public final Map<String, Object> getExtras() {
            // Returns a shallow copy, so callers such as doInit can read the extras but cannot
            // change the stored map.
            return new HashMap<>(mExtras);
        }

        @NonNull
        @Override
        public Integer getImpressionMinVisiblePx() {
            // One visible pixel meets the pixel requirement; the percentage and time thresholds
            // come from the subclasses.
            return 1;
        }

    }

    // End inner classes

    @Override
    protected void loadNativeAd(@NonNull final Context context,
                                @NonNull final CustomEventNativeListener customEventNativeListener,
                                @NonNull final Map<String, Object> localExtras,
                                @NonNull final Map<String, String> serverExtras) {

        // getAndSet lets only the first load in the process run the setup; later loads skip it,
        // even when they carry a different appid.
        if (!sIsInitialized.getAndSet(true)) {
            if (serverExtras.containsKey(KEY_EXTRA_APPLICATION_ID) && !TextUtils.isEmpty(serverExtras.get(KEY_EXTRA_APPLICATION_ID))) {
                k.c(context, serverExtras.get(KEY_EXTRA_APPLICATION_ID));
            } else {
                k.b(context);
            }
        }

        // A missing or empty placement_id ends the load: the log records NETWORK_NO_FILL, while
        // the listener receives NATIVE_ADAPTER_CONFIGURATION_ERROR.
        if (!extrasAreValid(serverExtras)) {

            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME,
                    NativeErrorCode.NETWORK_NO_FILL.getIntCode(), NativeErrorCode.NETWORK_NO_FILL);
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);

            return;

        }

        final String adUnitId = serverExtras.get(PLACEMENT_ID_KEY);
        d_2[] sizes = null;
        String pubViewSizeString = serverExtras.get(PUB_VIEW_SIZE);
        // Example: "320_50_mb,bogus,320_50_mb" gives one size, because unknown tokens map to null
        // and duplicates are skipped; a string with no known token leaves sizes null, so only the
        // native callback is registered.
        if (!TextUtils.isEmpty(pubViewSizeString)) {
            sizes = parseSizes(pubViewSizeString);
            if (sizes.length <= 0) {
                sizes = null;
            }
        }

        printSizeLog(pubViewSizeString);

        final Integer adChoicesPlacement = (Integer) localExtras.get(LOCAL_ADCHOICES_PLACEMENT);
        // mSizes exists because sizes is reassigned above, and Java lets the anonymous classes
        // below capture only effectively final locals.
        d_2[] mSizes = sizes;


        final com.google.android.gms.ads.formats.d_2.a_2 imageBuilder =
                new com.google.android.gms.ads.formats.d_2.a_2();
        final q.a_2 videoOptionsBuilder = new q.a_2();
        // Video options are built with b(true) and attached to the image options together with
        // c(2); the finished options reach the builder through h() just before the loader is
        // built.
        videoOptionsBuilder.b(true);
        q mVideoOptions = videoOptionsBuilder.a();
        imageBuilder.f(mVideoOptions);
        imageBuilder.c(2);
        if (adChoicesPlacement != null) {
            imageBuilder.b(adChoicesPlacement);
        }

        final b_2.a_2 builder = new b_2.a_2(context, adUnitId);

        // The wrapper's constructor has already parsed the assets; extras are added before doInit
        // because doInit reads "sync_load_image" and "mode".
        builder.f(new l.a_2() {
            @Override
            public void onUnifiedNativeAdLoaded(@NonNull final l nativeAd) {
                MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);
                mGoogleBaseNativeAd = new GoogleUnityNativeAd(context, nativeAd, customEventNativeListener);
                mGoogleBaseNativeAd.addExtra("mode", Utils.getSwapConfig(serverExtras));
                mGoogleBaseNativeAd.addExtra("sync_load_image", Utils.getSyncLoadImageConfig(localExtras));
                mGoogleBaseNativeAd.doInit();
            }
        });

        // The sized-view callback and the app-event options are registered only when at least one
        // size parsed.
        if (mSizes != null) {
            builder.i(new PublisherAdViewOptions.a_2()
                    .b(new a_2() {
                        @Override
                        public void onAppEvent(@NonNull String name, @NonNull String data) {
                            // App events are only logged; they do not reach the wrapper or the
                            // listener.
                            MoPubLog.d("GoogleNative onAppEvent -> name: " + name + " data: "
                                    + data);
                        }
                    }).a());
            builder.e(new j() {
                @Override
                public void onPublisherAdViewLoaded(@NonNull final e_2 adManagerAdView) {

                    MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);

                    mGoogleBaseNativeAd = new GooglePubViewAd(context, adManagerAdView, customEventNativeListener);
                    mGoogleBaseNativeAd.addExtra("mode", Utils.getSwapConfig(serverExtras));
                    mGoogleBaseNativeAd.addExtra("sync_load_image", Utils.getSyncLoadImageConfig(localExtras));
                    mGoogleBaseNativeAd.doInit();

                }

            }, mSizes);
        }


        // One listener serves both ad kinds, so these callbacks act on whichever wrapper the load
        // callback stored.
        builder.g(new com.google.android.gms.ads.a_2() {

            @Override
            public void onAdImpression() {

                MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_SUCCESS, ADAPTER_NAME);

                super.onAdImpression();

                // An impression reaches the wrapper only after a load callback has set
                // mGoogleBaseNativeAd.
                if (mGoogleBaseNativeAd != null) {
                    mGoogleBaseNativeAd.notifyAdImpressed();
                }

            }

            @Override
            public void onAdClicked() {

                MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, ADAPTER_NAME);

                super.onAdClicked();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                // Codes 0 to 3 map to invalid state, invalid request, connection error and no
                // fill; any other code, for example 5, becomes UNSPECIFIED.
                switch (errorCode) {
                    case 0:
                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_STATE);
                        break;
                    case 1:
                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_INVALID_REQUEST);
                        break;
                    case 2:
                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.CONNECTION_ERROR);
                        break;
                    case 3:
                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                        break;
                    default:
                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                        break;
                }

            }

            @Override
            public void onAdOpened() {

                // Opening the ad is reported to the wrapper as a click; onAdClicked above only
                // logs.
                if (mGoogleBaseNativeAd != null) {
                    mGoogleBaseNativeAd.notifyAdClicked();
                }

            }

        });

        builder.h(imageBuilder.a());

        final b_2 adLoader = builder.a();

        final c_2.a_2 requestBuilder = new c_2.a_2();

        // Non-personalized settings are added first; forwardNpaIfSet skips a null or empty bundle.
        forwardNpaIfSet(requestBuilder);

        // The value must be a Boolean when present, because of the cast; when absent, the builder
        // is left unchanged.
        final Boolean childDirectedTreatmentRequested = (Boolean) localExtras.get(TAG_FOR_CHILD_DIRECTED_KEY);
        if (childDirectedTreatmentRequested != null) {
            requestBuilder.l(childDirectedTreatmentRequested);
        }

        final Boolean underAgeOfConsent = (Boolean) localExtras.get(TAG_FOR_UNDER_AGE_OF_CONSENT_KEY);
        if (underAgeOfConsent != null) {
            // true is sent as 1 and false as 0; when the extra is absent, nothing is set.
            if (underAgeOfConsent) {
                requestBuilder.k(1);
            } else {
                requestBuilder.k(0);
            }
        }

        final Object testDevice = localExtras.get("google_test_id");
        // Only a non-empty String test id is forwarded; values of any other type are ignored.
        if (testDevice instanceof String && !TextUtils.isEmpty(String.valueOf(testDevice))) {
            requestBuilder.c(String.valueOf(testDevice));
        }

        // The request is issued before the attempt is logged and the server extras are cached;
        // results arrive later through the callbacks registered above.
        adLoader.a(requestBuilder.d());
        MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, ADAPTER_NAME);
        mGooglePlayServicesAdapterConfiguration.setCachedInitializationParameters(context, serverExtras);
    }

    /**
     * Only placement_id is required; pub_view_size and appid are optional.
     */
    private boolean extrasAreValid(@NonNull final Map<String, String> serverExtras) {
        final String adUnitId = serverExtras.get(PLACEMENT_ID_KEY);
        return (adUnitId != null && adUnitId.length() > 0);
    }

    /**
     * Runs only when AdSdkLog.isDebug() is true and parses the sizes a second time for the log
     * text.
     */
    private void printSizeLog(String pubViewSizeString) {
        if (AdSdkLog.isDebug()) {
            if (TextUtils.isEmpty(pubViewSizeString)) {
                AdSdkLog.v(" GoogleNative get size is empty.");
            } else {
                StringBuilder builder = new StringBuilder(pubViewSizeString);
                builder.append(" GoogleNative get size ");
                builder.append(pubViewSizeString);
                d_2[] targetSizeArray = parseSizes(pubViewSizeString);
                if (targetSizeArray.length > 0) {
                    builder.append(" target ad Size is ");
                    for (d_2 adSize : targetSizeArray) {
                        builder.append(" : ");
                        builder.append(adSize);
                    }
                    builder.append(".");
                }
                AdSdkLog.v(builder.toString());
            }
        }
    }

    private d_2[] parseSizes(String pubViewSizeString) {
        // Splits on commas without trimming, so " 320_50_mb" with a leading space matches nothing;
        // the first-appearance order is kept, and contains uses equals to drop repeats.
        String[] strSizes = pubViewSizeString.split(",");
        ArrayList sizeList = new ArrayList<>();

        for (String strSize : strSizes) {
            if (!TextUtils.isEmpty(strSize)) {
                d_2 adSize = calculateAdSize(strSize);
                if (adSize != null && !sizeList.contains(adSize)) {
                    sizeList.add(adSize);
                }
            }
        }
        d_2[] sizes = new d_2[sizeList.size()];
        sizeList.toArray(sizes);
        return sizes;
    }

    /**
     * Exact, case-sensitive match; any other token returns null, which parseSizes skips.
     */
    private d_2 calculateAdSize(String sizeStr) {
        if (BANNER.equals(sizeStr)) {
            return d_2.g;
        } else if (FULL_BANNER.equals(sizeStr)) {
            return d_2.h;
        } else if (LARGE_BANNER.equals(sizeStr)) {
            return d_2.i;
        } else if (LEADERBOARD.equals(sizeStr)) {
            return d_2.j;
        } else if (MEDIUM_RECTANGLE.equals(sizeStr)) {
            return d_2.k;
        } else if (WIDE_SKYSCRAPER.equals(sizeStr)) {
            return d_2.l;
        } else if (SMART_BANNER.equals(sizeStr)) {
            return d_2.m;
        } else if (FLUID.equals(sizeStr)) {
            return d_2.n;
        }
        return null;
    }

    private void forwardNpaIfSet(@NonNull final c_2.a_2 builder) {
        // Reads the static bundle, which any GooglePlayServicesMediationSettings instance can set,
        // so one setting applies to every later request.
        final Bundle npaBundle = GooglePlayServicesMediationSettings.getNpaBundle();

        if (npaBundle != null && !npaBundle.isEmpty()) {
            // Pass the NPA bundle to the AdMobAdapter, which forwards it to the Google Mobile Ads SDK.
            builder.b(AdMobAdapter.class, npaBundle);
        }
    }

    /**
     * Settings for the MoPub SDK to communicate directly with the Google Mobile Ads SDK.
     * See {@link #setNpaBundle(Bundle)}.
     */
    public static final class GooglePlayServicesMediationSettings implements MediationSettings {
        /**
         * Static, so every instance and every GoogleNative load share the value set last.
         */
        @Nullable
        private static Bundle npaBundle;

        public GooglePlayServicesMediationSettings() {
        }

        @Nullable
        private static Bundle getNpaBundle() {
            return npaBundle;
        }

        /**
         * <p>Sets the {@code npa} ({@code "non-personalized ads"}) {@code Bundle} that is passed
         * to the AdMobAdapter with every ad request.</p>
         *
         * <p>If the {@code npaBundle} parameter is either {@code null} or empty, it is not
         * forwarded.</p>
         */
        public void setNpaBundle(@Nullable final Bundle npaBundle) {
            this.npaBundle = npaBundle;
        }

        public GooglePlayServicesMediationSettings(Bundle npaBundle) {
            this.npaBundle = npaBundle;
        }
    }
}
