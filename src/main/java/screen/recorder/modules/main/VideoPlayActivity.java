/*
 * Plays one recorded video passed in the launching intent and lists the user's other recordings
 * under a header that shows its title, length and size with share, delete and native-ad slots.
 * onCreate builds the views, fills the list, requests a native ad, starts playback and preloads an
 * interstitial, in that order. Picking a list item or deleting the current video swaps
 * currentVideo and restarts the player. Player state callbacks toggle the floating window and, in
 * fullscreen, may show the interstitial. Back presses and ExitActivity events share one path that
 * can show the interstitial first and finish once it closes.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adsdk.ads.AdConfig;
import com.adsdk.ads.AdListener;
import com.adsdk.ads.AdLoadHelper;
import com.adsdk.ads.utils.NativeAdUtils;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.utils.ToastMaker;
import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.storage.FileUtils;
import screen.recorder.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.event.ExitActivity;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshPlayVideoPage;
import screen.recorder.player.JzvdStandView;
import screen.recorder.player.core.JZStateInterface;
import cn.jzvd.JZUtils;
import cn.jzvd.Jzvd;
import screen.recorder.player.core.JzvdStd;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.LocalAdConfig;
import screen.recorder.utils.PermissionHelper;

public class VideoPlayActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdLoadHelper.EntityAdListener, JZStateInterface {

    private final static String TAG = "VideoPlayActivity";
    /**
     * One ad slot, used for the cached-interstitial lookup, its preload and destroy, and the
     * listener returned by getAdListener.
     */
    private final static AdConfig.AdItemConfig adConfig = LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_PLAY_VIDEO;

    private ListView listView;
    private JzvdStandView videoPlayer;
    /**
     * Videos shown in the list; the current video is kept out of it, and the adapter is handed
     * this same list object.
     */
    private List<Video> videoList = new ArrayList<>();

    private TextView titleView;
    private TextView sizeView;
    private TextView durationView;
    private View headerView;

    private VideoListAdapter adapter;
    private Video currentVideo;
    private MoPubInterstitial interstitialAd;
    private MoPubNative moPubNative;
    private NativeAd nativeAd;

    private AdEventListener adListener = new AdEventListener();
    private ViewGroup adContainer;

    /**
     * Set only by the back path when it shows an interstitial; onAdClosed then finishes the
     * activity.
     */
    private boolean finishAfterAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_play);

        Intent intent = getIntent();
        if (intent != null) {
            currentVideo = intent.getParcelableExtra("video");
        }

        // A missing extra or an empty url ends the activity before anything is registered or
        // built.
        if (currentVideo == null || currentVideo.url == null || currentVideo.url.isEmpty()) {
            finish();
            return;
        }

        registerEventBus();

        // Must run before refreshVideoList, which does nothing while adapter is null, and before
        // playCurrentVideo, which needs videoPlayer.
        initViews();

        refreshVideoList(loadVideoList());

        requestNativeAdIfNeeded();

        playCurrentVideo();

        preloadInterstitialAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showDeleteDialog() {
        // Deleting touches the file on storage, so without storage permissions only a toast is
        // shown.
        if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            ToastMaker.makeText(this, getString(R.string.toast_permission_denied), Toast.LENGTH_SHORT).show();
            return;
        }

        final View dlgRoot = View.inflate(getApplicationContext(), R.layout.dialog_delete_video, null);
        if (dlgRoot == null) {
            return;
        }
        final Dialog delDialog = AppUtils.showCenteredDialog(this, dlgRoot);
        delDialog.setCanceledOnTouchOutside(true);
        delDialog.setCancelable(true);

        View delCancel = dlgRoot.findViewById(R.id.del_text_cancel);
        View delOk = dlgRoot.findViewById(R.id.del_text_ok);
        delCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delDialog.dismiss();
            }
        });
        delOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes both the database entry and the file, then reloads the list from the
                // database. The first remaining video becomes current, and an empty library closes
                // the page. Any exception is printed and told to the user.
                try {
                    delDialog.dismiss();
                    AppUtils.deleteVideo(getApplicationContext(), currentVideo);
                    FileUtils.deleteFileByPath(currentVideo.url);

                    videoList.clear();
                    List<Video> newVideos = loadVideoList();
                    videoList.addAll(newVideos);
                    if (videoList.size() > 0) {
                        currentVideo = videoList.get(0);
                        // Worked example: with the list reloaded as [A, B, C] and A made current,
                        // switchVideo finds A present, adds nothing, removes it and sorts, leaving
                        // [B, C].
                        switchVideo(currentVideo);
                        playCurrentVideo();
                        titleView.setText(currentVideo.displayName);
                        durationView.setText(JZUtils.stringForTime(currentVideo.duration));
                        sizeView.setText(getString(R.string.file_size) + FileUtils.formatFileSize(currentVideo.size));
                    } else {
                        finish();
                    }

                    // Tells the main video page to reload, since the deleted video is still listed
                    // there.
                    EventBus.getDefault().post(new RefreshMainVideoPage());

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastMaker.makeText(VideoPlayActivity.this, getString(R.string.failed_text), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Destroys the shown ad and its loader; both fields keep their references, and requestNativeAd
     * replaces moPubNative on the next request.
     */
    private void destroyNativeAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        if (moPubNative != null) {
            moPubNative.destroy();
        }
    }

    /**
     * Returns a new list copied from the database on each call, so callers may change it without
     * touching the activity's list.
     */
    private List<Video> loadVideoList() {
        List<Video> videoList = new ArrayList<>();
        videoList.clear();

        List<Video> tempList = DaoUtil.getAllVideos(getApplicationContext());
        videoList.addAll(tempList);

        return videoList;
    }

    private void requestNativeAdIfNeeded() {
        // if no premium, load ad
        if (!PremiumManager.shouldRemoveAds(this)) {
            requestNativeAd();
        }
    }

    /**
     * Title, description and main image are not clickable on this ad, and 0 is passed where the
     * splash request passes its image view id. Build or request errors are only printed and leave
     * the ad slot empty.
     */
    private void requestNativeAd() {

        final MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder();
        builder.withActivity(this);
        builder.withAdId("YOUR_NATIVE_AD_UNIT_ID")
                .descClickable(false)
                .titleClickable(false)
                .mainImageClickable(false);

        NativeAdUtils.filterChannelDemand(this, builder, "YOUR_NATIVE_AD_UNIT_ID");
        NativeAdUtils.filterClickable(builder, "YOUR_NATIVE_AD_UNIT_ID");

        builder.nativeRender(R.layout.layout_ad_unified, 0, R.id.nativeAdViewLayout, R.id.adicon,
                R.id.btnCallToAction, R.id.adtitle, R.id.adText)
        .networkListener(new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                // Stored so destroyNativeAd can release it later.
                VideoPlayActivity.this.nativeAd = nativeAd;
                VideoPlayActivity.this.showNativeAd(nativeAd);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
            }
        });

        try {
            moPubNative = builder.build();

            RequestParameters requestParameters = new RequestParameters.Builder().build();
            moPubNative.makeRequest(requestParameters);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isInterstitialReady() {
        // Stores the fetched ad in interstitialAd even when it is not ready yet; the cast requires
        // this slot to hold a MoPubInterstitial.
        Object adObj = AdLoadHelper.getAd(adConfig, this);
        if (adObj != null) {
            interstitialAd = (MoPubInterstitial) adObj;

            return interstitialAd.isReady();
        }

        return false;
    }

    private void preloadInterstitialAd() {
        if (PremiumManager.shouldRemoveAds(this)) {
            return;
        }

        AdLoadHelper.loadCacheAd(adConfig);
    }

    private void playCurrentVideo() {
        int defaultOrientation = Jzvd.FULLSCREEN_ORIENTATION;
        // FULLSCREEN_ORIENTATION is static and shared by every player, so a video without an
        // orientation keeps whatever value the previous video set. A non-empty orientation must be
        // a decimal integer, or parseInt throws NumberFormatException.
        Jzvd.FULLSCREEN_ORIENTATION = !TextUtils.isEmpty(currentVideo.orientation) ? Integer.parseInt(currentVideo.orientation) : defaultOrientation;
        videoPlayer.setUp(currentVideo.url, currentVideo.displayName);
        // Playback starts 10 ms later by clicking the player's own start button, so it goes
        // through the player's normal start path once setUp has run.
        videoPlayer.postDelayed(startPlayRunnable, 10);

        onVideoStart();
    }

    /**
     * Removed from videoPlayer in onDestroy; the null checks cover a run that happens after the
     * views are gone.
     */
    protected Runnable startPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoPlayer != null && videoPlayer.startButton != null) {
                videoPlayer.startButton.performClick();
            }
        }
    };

    /**
     * Null means reload from the database. The current video is removed using equals, so only the
     * other recordings are listed; example: reloaded [A, B, C] with B current becomes [A, C].
     */
    private void refreshVideoList(List<Video> videos) {
        if (adapter == null) {
            return;
        }

        if (videos == null) {
            videos = loadVideoList();
        }
        videoList.clear();
        videoList.addAll(videos);
        if (videoList.contains(currentVideo)) {
            videoList.remove(currentVideo);
        }
        adapter.setVideos(videoList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Example: list [A, C] with B current and C chosen becomes sorted [A, B] with C current.
     * Playback is not started here; callers call playCurrentVideo next.
     */
    private void switchVideo(Video video) {
        if (video == null) {
            return;
        }

        if (!videoList.contains(currentVideo)) {
            videoList.add(currentVideo);
        }
        if (videoList.contains(video)) {
            videoList.remove(video);
        }
        currentVideo = video;

        AppUtils.sortVideos(videoList);
        adapter.setVideos(videoList);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases every player so nothing keeps playing once the activity is no longer visible.
        Jzvd.releaseAllVideos();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position 0 is the list header
        if (position < 1) {
            return;
        }

        // Subtracts the header: list position 3 is adapter item 2.
        Video video = (Video) adapter.getItem(position - 1);
        if (video == null) {
            return;
        }

        switchVideo(video);
        playCurrentVideo();
        titleView.setText(currentVideo.displayName);
        durationView.setText(JZUtils.stringForTime(currentVideo.duration));
        sizeView.setText(getString(R.string.file_size) + FileUtils.formatFileSize(currentVideo.size));
    }

    private void onVideoStart() {

    }

    @Override
    public void onDestroy() {
        // Teardown order: native ad, event bus subscription, cached interstitial, then the player
        // hooks.
        super.onDestroy();

        destroyNativeAd();

        unregisterEventBus();

        AdLoadHelper.destroyAd(adConfig);

        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        if (videoPlayer != null) {
            videoPlayer.removeCallbacks(startPlayRunnable);
            // setStateInterface is static, so clearing it stops state callbacks from reaching this
            // destroyed activity.
            JzvdStd.setStateInterface(null);
        }
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Shows an already fetched interstitial without checking readiness; otherwise fetches one,
     * checks it and shows it. Returns whether show succeeded.
     */
    private boolean showInterstitialAd() {
        if (interstitialAd != null) {
            return interstitialAd.show();
        }

        if (isInterstitialReady()) {
            return interstitialAd.show();
        }

        return false;
    }

    /**
     * Player state callback. States 2 and 3 offer an interstitial only while getScreen() is 1.
     * States 0, 3, 6 and 7 (cn.jzvd.Jzvd STATE_*) show the floating window and 5 (playing) hides it.
     */
    @Override
    public void onEvent(int state, int screen) {
        switch (state) {
            case Jzvd.STATE_PREPARING_CHANGE_URL:
                if (videoPlayer != null) {
                    if (videoPlayer.getScreen() == Jzvd.SCREEN_FULLSCREEN) {
                        showAdOnFullscreen();
                    }
                }
                break;
            case Jzvd.STATE_PREPARING_PLAYING:
                FloatManager.getInstance(getApplicationContext()).updateVisibility(true);
                if (videoPlayer != null) {
                    if (videoPlayer.getScreen() == Jzvd.SCREEN_FULLSCREEN) {
                        showAdOnFullscreen();
                    }
                }
                break;
            case Jzvd.STATE_PLAYING:
                FloatManager.getInstance(getApplicationContext()).updateVisibility(false);
                break;
            case Jzvd.STATE_NORMAL:
            case Jzvd.STATE_PAUSE:
            case Jzvd.STATE_AUTO_COMPLETE:
                FloatManager.getInstance(getApplicationContext()).updateVisibility(true);
                break;
        }
    }

    /**
     * Only onAdClosed adds behaviour; the other overrides just call the base class.
     */
    private class AdEventListener extends AdListener {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();

        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            // Clearing the field makes the next isInterstitialReady fetch a fresh ad from
            // AdLoadHelper.
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }

            // Finishes only when the ad was shown from the back path, and skips a finish already
            // in progress.
            if (finishAfterAd && !isFinishing()) {
                finish();
            }
        }
    }

    private void showNativeAd(NativeAd nativeAd) {
        // Nothing is shown before initViews sets adContainer or while no loader exists.
        if (adContainer == null || moPubNative == null) {
            return;
        }

        View nativeView = nativeAd.createAdView(VideoPlayActivity.this, null);
        nativeAd.renderAdView(nativeView);
        nativeAd.prepare(nativeView);
        nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {

            }

            @Override
            public void onClick(View view) {
                // destroy the clicked ad
                destroyNativeAd();

                // remove ad view from container
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);

                // request new one
                requestNativeAd();
            }
        });

        // Made visible first, because animateAdIn only animates a visible container.
        adContainer.setVisibility(View.VISIBLE);
        adContainer.removeAllViews();
        adContainer.addView(nativeView);

        animateAdIn();
    }

    private void showAdOnFullscreen() {
        if (PremiumManager.shouldRemoveAds(this)) {
            return;
        }

        if (isInterstitialReady()) {
            showInterstitialAd();
        }
    }

    private void animateAdIn() {
        if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
            Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);

            adContainer.clearAnimation();
            adContainer.startAnimation(slideInAnimation);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Jzvd.backPress returns true when the player handles the press itself, and the activity then
     * stays open. For users who see ads, a ready interstitial takes priority over the player's own
     * back handling, and finishing is left to onAdClosed.
     */
    private void handleBackPress() {
        // if premium, dismiss Jzvd directly
        if (PremiumManager.shouldRemoveAds(this)) {
            if (Jzvd.backPress()) {
                return;
            }

            super.onBackPressed();
            return;
        }

        if (isInterstitialReady()) {
            finishAfterAd = true;
            showInterstitialAd();
        } else {
            if (Jzvd.backPress()) {
                return;
            }

            super.onBackPressed();
        }
    }

    protected void initViews() {
        headerView = getLayoutInflater().inflate(R.layout.view_video_playing, null);
        titleView = headerView.findViewById(R.id.video_title);
        durationView = headerView.findViewById(R.id.video_length);
        sizeView = headerView.findViewById(R.id.video_size);

        titleView.setText(currentVideo.displayName);
        durationView.setText(JZUtils.stringForTime(currentVideo.duration));
        sizeView.setText(getString(R.string.file_size) + FileUtils.formatFileSize(currentVideo.size));

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new VideoListAdapter(this);
        adapter.setPageType(1);
        adapter.setVideos(videoList);
        // The header is added before setAdapter and is not selectable; it takes list position 0,
        // which onItemClick skips.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        adapter.notifyDataSetChanged();

        View shareButton = headerView.findViewById(R.id.video_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads currentVideo at click time, so sharing follows any later switch.
                AppUtils.shareVideo(getApplicationContext(), "", currentVideo.url);
            }
        });

        View deleteButton = headerView.findViewById(R.id.video_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });

        // The native ad container lives in the list header, so the ad scrolls with the list.
        adContainer = headerView.findViewById(R.id.ad_container);

        videoPlayer = findViewById(R.id.video_player);
        // Registers this activity as the static player state callback, which routes player events
        // to onEvent.
        JzvdStd.setStateInterface(this);
    }

    // EventBus functions start

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ExitActivity(ExitActivity event) {
        // Handled the same way as the back key, including a possible interstitial first.
        handleBackPress();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshPlayVideoPage(RefreshPlayVideoPage event) {
        Log.d(TAG, "event bus  RefreshPlayVideoPage()");
        // Null makes refreshVideoList reload from the database.
        refreshVideoList(null);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    // EventBus functions end


    // AdLoadHelper.EntityAdListener
    @Override
    public AdListener getAdListener(AdConfig.AdItemConfig adItemConfig) {
        // Compared by identity; every other ad slot gets null.
        if (adItemConfig == adConfig) {
            return adListener;
        }

        return null;
    }
}
