/*
 * Shows a dimmed, centered result screen for a finished recording. It reads a Video from the
 * "video" intent extra and fills in a thumbnail, size, duration and title, with buttons to close,
 * delete, share or play full screen. A native ad is taken from AdLoadHelper on create, and again
 * when the ad listener reports a load while none is shown; premium users get no ad. EventBus
 * registration lets other screens close it through FinishRecordResultPageEvent, and JzvdStd
 * player-state callbacks hide or restore the floating controls. onDestroy releases the player, ad
 * and bus registration and restores the floating controls when no recording runs.
 */
package screen.recorder.modules.screen;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adsdk.ads.AdConfig;
import com.adsdk.ads.AdListener;
import com.adsdk.ads.AdLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.mopub.nativeads.NativeAd;

import cn.jzvd.JZUtils;
import cn.jzvd.Jzvd;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.event.FinishRecordResultPageEvent;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshPlayVideoPage;
import screen.recorder.player.core.JZStateInterface;
import screen.recorder.player.core.JzvdStd;
import screen.recorder.storage.FileUtils;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.LocalAdConfig;

public class RecordingCompletedActivity extends BaseActivity implements View.OnClickListener, JZStateInterface, AdLoadHelper.EntityAdListener {

    private LinearLayout videoContainer;
    private TextView durationView;
    private TextView titleView;
    private TextView sizeView;
    private ViewGroup adContainer;
    /**
     * Set once an ad is fetched in loadNativeAd; a non-null value stops the ad listener from
     * fetching again.
     */
    private NativeAd nativeAd;
    /**
     * Set at the start of onDestroy so isClosing refuses late ad rendering.
     */
    private boolean destroyed;
    private Video video;
    private ImageView thumbnailView;


    private AdLoadListener adListener = new AdLoadListener();

    /**
     * Confirm always finishes the screen, but both refresh events are posted only when deleteVideo
     * reports success.
     */
    private void showDeleteDialog() {
        View dialogView = View.inflate(getApplicationContext(), R.layout.dlg_delete_confirm, null);
        if (dialogView == null) {
            return;
        }
        final Dialog dialog = AppUtils.showCenteredDialog(this, dialogView);
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (AppUtils.deleteVideo(getApplicationContext(), video)) {
                    EventBus.getDefault().post(new RefreshMainVideoPage());
                    EventBus.getDefault().post(new RefreshPlayVideoPage());
                }
                finish();
            }
        });
    }

    /**
     * A null intent keeps the previously loaded video; with no video at all the activity finishes
     * and false is returned, leaving the view fields unassigned.
     */
    private boolean loadVideo(Intent intent) {
        if (intent != null) {
            video = intent.getParcelableExtra("video");
        }
        if (null == video) {
            finish();
            return false;
        }
        adContainer = findViewById(R.id.ad_container);
        durationView = findViewById(R.id.txtv_duration);
        titleView = findViewById(R.id.txtv_title);
        sizeView = findViewById(R.id.txtv_size);
        videoContainer = findViewById(R.id.video_container);
        thumbnailView = findViewById(R.id.iv_preview);

        try {
            RequestBuilder<Drawable> requestBuilder = Glide
                    .with(this)

                    .load(video.url);
            // Glide first shows a copy at 20% of full size while the full image loads.
            requestBuilder.thumbnail(0.2f);
            requestBuilder.into(thumbnailView);

            sizeView.setText(getString(R.string.Text_Size) + FileUtils.formatFileSize(video.size));
            durationView.setText(JZUtils.stringForTime(video.duration));
            // Example: "clip.mp4" becomes "clip"; a missing or empty name gives an empty title.
            String name = !TextUtils.isEmpty(video.displayName) ? video.displayName.replace(".mp4", "") : "";
            titleView.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The interface is held statically by JzvdStd, which is why onDestroy sets it back to
        // null.
        JzvdStd.setStateInterface(this);
        AnalyticsLogger.logEvent(getApplicationContext(), "recorder_screenshot_popup_show");
        return true;
    }

    private boolean isClosing() {
        return destroyed || isFinishing();
    }

    private void registerEventBus() {
        // The check keeps register from running twice for the same subscriber, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The ad view is created, rendered and prepared before it replaces anything already in the
     * container. Nothing is shown and false is returned if the container is missing, the ad is
     * null, the activity is closing or a step throws.
     */
    private boolean showNativeAd(NativeAd ad) {
        try {

            if (null != adContainer && null != ad && !isClosing()) {
                if (adContainer.getVisibility() != View.VISIBLE) {
                    adContainer.setVisibility(View.VISIBLE);
                }
                View adView = ad.createAdView(this, null);
                ad.renderAdView(adView);
                ad.prepare(adView);
                adContainer.removeAllViews();
                adContainer.addView(adView);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void loadNativeAd() {
        if (PremiumManager.shouldRemoveAds(getApplicationContext())) {
            return;
        }
        // Passing this lets AdLoadHelper ask getAdListener for a listener; null means no ad is
        // ready yet, and the listener's onAdLoaded retries.
        Object ad = AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE, this);
        if (ad != null && showNativeAd((nativeAd = (NativeAd) ad))) {
            AnalyticsLogger.logEvent(getApplicationContext(), "ad_video_save_native_show");
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void FinishRecordResultPageEvent(FinishRecordResultPageEvent event){
        if(!isFinishing()) {
            onBackPressed();
        }
    }

    @Override
    public AdListener getAdListener(AdConfig.AdItemConfig adItemConfig) {
        if (adItemConfig == LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE) {
            return adListener;
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_delete:
                showDeleteDialog();
                AnalyticsLogger.logEvent(getApplicationContext(), "recorder_pop_up_delete");
                break;
            case R.id.video_container:
                // An empty orientation falls back to "4" before being parsed as the full-screen
                // orientation.
                String orientation = TextUtils.isEmpty(video.orientation) ? "4" : video.orientation;
                Jzvd.FULLSCREEN_ORIENTATION = Integer.parseInt(orientation);
                Jzvd.startFullscreenDirectly(this, JzvdStd.class, video.url,
                        video.displayName);
                AnalyticsLogger.logEvent(getApplicationContext(), "video_play_detail_show");
                AnalyticsLogger.logEvent(getApplicationContext(), "recorder_pop_player");
                break;
            case R.id.iv_share:
                AppUtils.shareVideo(getApplicationContext(), "", video.url);
                AnalyticsLogger.logEvent(getApplicationContext(), "recorder_pop_up_share");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_video_recording_completed);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            if (wl != null) {
                wl.dimAmount = 0.4f;
                wl.gravity = Gravity.CENTER;
                window.setAttributes(wl);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        if (loadVideo(getIntent())) {
            videoContainer.setOnClickListener(this);
            findViewById(R.id.iv_close).setOnClickListener(this);
            findViewById(R.id.iv_share).setOnClickListener(this);
            findViewById(R.id.iv_delete).setOnClickListener(this);
            registerEventBus();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showRateDialogIfNeeded(RecordingCompletedActivity.this);
                }
            });
        }
        // Runs even when loadVideo finished the activity; adContainer is then null, so
        // showNativeAd renders nothing.
        loadNativeAd();
    }

    @Override
    protected void onDestroy() {

        // Marked before teardown so any ad callback arriving during it sees isClosing as true.
        destroyed = true;
        Jzvd.releaseAllVideos();
        JzvdStd.setStateInterface(null);
        super.onDestroy();
        unregisterEventBus();
        // The floating controls are shown again only when the recorder is idle.
        if (!CaptureScreenRecorder.getInstance(getApplicationContext()).isRecording())
            FloatManager.getInstance(getApplicationContext()).updateVisibility(true);
        if (null != nativeAd) {
            nativeAd.destroy();
            nativeAd = null;
        }
        // Releases the slot in AdLoadHelper as well as the local ad instance.
        AdLoadHelper.destroyAd(LocalAdConfig.ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE);
        if (null != videoContainer) {
            videoContainer.setOnClickListener(null);
        }
    }

    @Override
    public void onEvent(int type, int state) {
        // Hide the floating controls while the player is active, restore them otherwise
        switch (type) {
            case 0:
                FloatManager.getInstance(getApplicationContext()).updateVisibility(false);
                break;
            case 3:
                FloatManager.getInstance(getApplicationContext()).updateVisibility(true);
                break;
            case 4:
                FloatManager.getInstance(getApplicationContext()).updateVisibility(true);
                break;
            // State 7 also closes this screen, unless it is already finishing.
            case 7:
                FloatManager.getInstance(getApplicationContext()).updateVisibility(true);
                if (!isFinishing())
                    finish();
                break;

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Loaded before super; if the new intent carries no video, the current one stays on
        // screen.
        loadVideo(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only onAdLoaded adds behaviour: it fills the container when an ad arrives after onCreate
     * found none ready.
     */
    private class AdLoadListener extends AdListener {

        @Override
        public void onAdContentLoaded() {
            super.onAdContentLoaded();
        }

        @Override
        public void onAdFailedToLoad(int error) {
            super.onAdFailedToLoad(error);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Prevents a second load from replacing an ad that is already shown.
            if (null == nativeAd) {
                loadNativeAd();
            }
        }
    }

}
