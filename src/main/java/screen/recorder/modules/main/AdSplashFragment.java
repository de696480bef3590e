/*
 * Shows a native ad on the splash screen once the shared NativeAdManager has one cached, and
 * otherwise lets the host activity move past the splash. initView starts a one-second poll on the
 * fragment's handler, and each tick calls tryShowAd. tryShowAd either renders the cached ad into
 * adContainer or, after enough empty ticks, asks the host BaseActivity to skip the splash. The
 * skip image, the skip view and a click on the ad itself all end in skipSplash, and the ad click
 * also releases the manager and starts a fresh request. canSkip is set in onCreate and cleared in
 * onDestroy, and every skip path except the ad click checks it first.
 */
package screen.recorder.modules.main;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mopub.nativeads.NativeAd;

import java.lang.ref.WeakReference;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.BaseFragment;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.utils.StatusBarUtils;

public class AdSplashFragment extends BaseFragment {

    private RelativeLayout rootLayout;
    private FrameLayout adContainer;
    private ImageView adImage;
    private NativeAdManager nativeAdManager;
    private BaseActivity hostActivity;

    /**
     * Messages with what 0 drive the polling loop; renderNativeAd and onDestroy both clear the
     * queue.
     */
    private Handler handler = new AdPollHandler(this);

    /**
     * Gates every skipSplash call except the one made from an ad click.
     */
    private boolean canSkip = false;

    private NativeAd nativeAd;
    /**
     * Counts polls since the fragment was created; nothing resets it.
     */
    private int tickCount;
    /**
     * Set once rendering starts, which turns off the give-up branch and blocks a second render.
     */
    private boolean adLoaded;

    public static AdSplashFragment newInstance() {
        Bundle bundle = new Bundle();
        AdSplashFragment fragment = new AdSplashFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ad_splash;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // skipSplash is called on this reference, so any host that is not a BaseActivity makes
        // this cast throw ClassCastException.
        hostActivity = (BaseActivity) getActivity();
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) view.findViewById(R.id.rootContainer);
        adContainer = (FrameLayout) view.findViewById(R.id.adContainer);

        // First poll after 1000 ms; the handler queues each later poll itself.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Holds the fragment only through a weak reference, so a message that arrives after the
     * fragment is collected is dropped and the loop ends.
     */
    private class AdPollHandler extends Handler {
        private WeakReference<AdSplashFragment> fragmentRef;

        public AdPollHandler(AdSplashFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AdSplashFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (msg.what == 0) {
                    fragment.tryShowAd();

                    // Queued after tryShowAd returns, whatever it returned, so polling goes on
                    // each second while the fragment is reachable.
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    }

    /**
     * Worked example: with no ad ever cached, ticks 1 through 6 fall through to the cache check
     * and return false, and tick 7, about seven seconds after initView, takes the give-up branch.
     * When an ad is present it is rendered on the first tick that finds it. The handler does not
     * use the return value.
     */
    private synchronized boolean tryShowAd() {
        tickCount++;
        if (tickCount > 6 && !adLoaded) { // give up after more than six polls
            // skip ad
            if (canSkip) {
                try {
                    // Exceptions from the host are logged and swallowed so the polling loop keeps
                    // running.
                    hostActivity.skipSplash();

                } catch (Exception exception) {
                    Log.w("AdSplashFragment", " Exception in skip action: " + exception.getMessage());
                }
            }
            return false;
        }

        // takeCachedAd leaves the ad in the manager's cache, so later ticks get the same ad, and
        // adLoaded keeps it from being rendered twice.
        nativeAd = nativeAdManager.takeCachedAd();
        if (nativeAd != null) {
            if (!adLoaded) {
                renderNativeAd();
            }

            return true;
        }

        return false;
    }

    /**
     * For users whose ads are removed it returns before adLoaded is set, so polling continues
     * until the give-up branch skips the splash.
     */
    private synchronized void renderNativeAd() {
        // render the ad only for non-premium users
        if (PremiumManager.shouldRemoveAds(getContext())) {
            return;
        }

        handler.removeMessages(0);
        handler.removeCallbacksAndMessages(null);
        adLoaded = true;

        adContainer.removeAllViews();

        View nativeView = nativeAd.createAdView(getContext(), null);
        if (nativeView == null) {
            return;
        }
        nativeAd.renderAdView(nativeView);
        nativeAd.prepare(nativeView);
        nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {

            }

            @Override
            public void onClick(View view) {
                // Releases the manager's loader and cached ad, requests a replacement with the
                // application context, then leaves the splash without checking canSkip.
                nativeAdManager.release();
                if (hostActivity != null) {
                    nativeAdManager.requestAd(hostActivity.getApplicationContext());
                    hostActivity.skipSplash();
                }
            }
        });
        adContainer.addView(nativeView);
        // Names the ad image for the move shared-element enter transition set in onCreate.
        adContainer.findViewById(R.id.adImage).setTransitionName("ad_image");

        // splash_skip and adSkip are looked up inside the inflated ad layout, so that layout must
        // contain both ids or findViewById returns null here.
        adImage = (ImageView) adContainer.findViewById(R.id.splash_skip);
        adImage.setColorFilter(getResources().getColor(R.color.cube_mints_black));
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canSkip) {
                    try {
                        hostActivity.skipSplash();

                    } catch (Exception exception) {
                        Log.w("AdSplashFragment", " Exception in skip action: " + exception.getMessage());
                    }
                }
            }
        });

        View adSkip = adContainer.findViewById(R.id.adSkip);
        adSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canSkip) {
                    try {
                        hostActivity.skipSplash();

                    } catch (Exception exception) {
                        Log.w("AdSplashFragment", " Exception in skip action: " + exception.getMessage());
                    }
                }
            }
        });

        StatusBarUtils.setStatusBarColor(getActivity(), getResources().getColor(R.color.cube_mints_splash_bg));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        canSkip = true;
        // Process-wide instance, so an ad requested elsewhere can already be cached when polling
        // starts.
        nativeAdManager = NativeAdManager.getInstance(getContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shared-element transitions exist only from API 21 (LOLLIPOP) on.
            setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
        }
    }

    @Override
    public void onDestroy() {
        // Clears queued ticks first so no poll calls into the fragment once it is destroyed.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();

        canSkip = false;

        if (adImage != null) {
            adImage.setOnClickListener(null);
        }
    }
}
