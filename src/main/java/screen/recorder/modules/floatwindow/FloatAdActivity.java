/*
 * Shows one native ad in its own activity. onCreate hides the ad container and starts a request.
 * The network listener then does one of two things: it renders the ad into the half-screen layout
 * and reveals it, or it shows a failure text and finishes the activity three seconds later. The
 * state field records the request's progress, and back presses are ignored while a request is
 * pending. hasAdContent checks whether the ad layout has children. That check decides whether
 * onResume starts the animated loading text, whether onPause stops it, and whether a new intent
 * restarts loading.
 */
package screen.recorder.modules.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adsdk.ads.utils.NativeAdUtils;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import screen.recorder.R;
import screen.recorder.Thirdparty.jumpbean.LoadingTextTip;

public class FloatAdActivity extends Activity {

    private MoPubNative moPubNative;

    private ViewGroup adContainer;

    private NativeAd nativeAd;
    /**
     * Set to 0 by releaseAd, 1 once a request is issued, 2 on load and 3 on failure; onBackPressed
     * reads it.
     */
    private volatile int state = 0;
    /**
     * Runs the delayed finish after a failure; onDestroy and onNewIntent pass a null token, which
     * removes every pending callback.
     */
    private Handler handler = new Handler();
    /**
     * Built in onResume only while no ad is shown, so it can still be null when a load callback
     * arrives; both callbacks check for that.
     */
    private LoadingTextTip loadingTip;

    private void loadAd() {
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
                .withActivity(this)
                .withAdId("YOUR_AD_UNIT_ID")
                .descClickable(true)
                .titleClickable(true);
        // The builder goes through two helper calls that take the same unit id before any renderer
        // is attached.
        NativeAdUtils.filterChannelDemand(this, builder, "YOUR_AD_UNIT_ID");
        NativeAdUtils.filterClickable(builder, "YOUR_AD_UNIT_ID");
        // Every network-specific renderer points at the same half-screen layout and view ids.
        // Whichever source fills, the resulting view fits into native_half_ad_layout. The Google
        // renderer takes two layouts and zeros for its last two ids, and the video banner renderer
        // takes only a banner id.
        builder.staticRenderer(R.layout.native_ad_half_screen, R.id.ad_image,
                R.id.ad_icon, R.id.ad_title, R.id.ad_desc, R.id.call_to_action, R.id.ad_choice).mediaRenderer(R.layout.native_ad_half_screen, R.id.ad_image,
                R.id.ad_icon, R.id.ad_title, R.id.ad_desc, R.id.call_to_action, R.id.ad_choice).fanMediaRenderer(R.layout.native_ad_half_screen, R.id.ad_image,
                R.id.ad_icon, R.id.ad_title, R.id.ad_desc, R.id.call_to_action, R.id.ad_choice).fanStaticRenderer(R.layout.native_ad_half_screen, R.id.ad_image,
                R.id.ad_icon, R.id.ad_title, R.id.ad_desc, R.id.call_to_action, R.id.ad_choice).googleRenderer(R.layout.native_ad_half_screen_admob_advanced_install,
                R.layout.native_ad_half_screen_admob_advanced, R.id.ad_image, R.id.ad_icon, R.id.ad_title, R.id.ad_desc, R.id.call_to_action,
                0, 0).videoBannerRenderer(R.layout.native_ad_half_screen_video_banner, R.id.banner)
                .networkListener(new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(final NativeAd nativeAd) {
                // State 2 is set first so back presses work again; then the container is revealed
                // and the loading text is hidden and its animation stopped.
                setState(2);
                adContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.loading_text).setVisibility(View.GONE);
                if (loadingTip != null) {
                    loadingTip.stop();
                }
                // Kept so releaseAd can destroy the ad later.
                FloatAdActivity.this.nativeAd = nativeAd;
                // The view is created, rendered and prepared, in that order, before it is added to
                // the container, so hasAdContent becomes true from here on.
                View view = nativeAd.createAdView(FloatAdActivity.this, null);
                nativeAd.renderAdView(view);
                nativeAd.prepare(view);
                ViewGroup viewGroup = adContainer.findViewById(R.id.native_half_ad_layout);
                viewGroup.addView(view);

                // The close button and a click on the ad both end the activity.
                ImageView closeImageView = adContainer.findViewById(R.id.native_half_close);
                closeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View view) {

                    }

                    @Override
                    public void onClick(View view) {
                        finish();
                    }

                    @Override
                    public void setSwipe(boolean isSwipe) {

                    }
                });
            }

            @Override
            public void onNativeContentLoad() {

            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {
                // State 3 re-enables back. The loading text turns into the failure message, and
                // the activity closes after 3000 ms unless the handler is cleared first.
                setState(3);
                if (loadingTip != null) {
                    loadingTip.stop();
                }
                ((TextView)findViewById(R.id.loading_text)).setText(getString(R.string.load_fail_str));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);
            }
        });
        // State 1 is set only after the request has been sent; back presses are ignored until a
        // load or fail callback changes it.
        moPubNative = builder.build();
        RequestParameters requestParameters = new RequestParameters.Builder().build();
        moPubNative.makeRequest(requestParameters);
        setState(1);
    }

    /**
     * Resets state, destroys the request and the ad, then empties the ad layout. After this,
     * hasAdContent returns false.
     */
    private void releaseAd() {
        setState(0);
        if (moPubNative != null) {
            moPubNative.destroy();
            moPubNative = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (adContainer != null) {
            ((ViewGroup) adContainer.findViewById(R.id.native_half_ad_layout)).removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the ad layout holds at least one child, which happens only after onNativeLoad
     * has added the rendered view.
     */
    private boolean hasAdContent() {
        if (adContainer != null) {
            LinearLayout linearLayout = adContainer.findViewById(R.id.native_half_ad_layout);
            return linearLayout.getChildCount() > 0;
        }
        return false;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void onBackPressed() {
        if (this.state == 1) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.float_ad_layout);
        adContainer = findViewById(R.id.mopub_native_half_container);
        // Returning true consumes touches that reach the container itself, so they do not fall
        // through to views behind it.
        adContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // INVISIBLE keeps the container in the layout but hidden until an ad loads.
        adContainer.setVisibility(View.INVISIBLE);
        loadAd();
    }

    @Override
    protected void onDestroy() {
        // Pending finishes are dropped before the ad is released.
        handler.removeCallbacksAndMessages(null);
        releaseAd();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch reloads only when no ad is showing. The old request, and a finish queued by an
        // earlier failure, are dropped first.
        if (!hasAdContent()) {
            handler.removeCallbacksAndMessages(null);
            releaseAd();
            loadAd();
            ((TextView)findViewById(R.id.loading_text)).setText(getString(R.string.loading_str));
        }
    }

    @Override
    protected void onPause() {
        // When no ad is shown, onResume has built loadingTip, so its animation is stopped here.
        if (!hasAdContent()) {
            loadingTip.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume without ad content builds a fresh animated tip on loading_text, with dots
        // and wave enabled.
        if (!hasAdContent()) {
            loadingTip = LoadingTextTip.with((TextView)findViewById(R.id.loading_text))
                    .appendDots()
                    .setWave(true)
                    .build();
        }
        super.onResume();
    }
}
