/*
 * Shows the recorded videos as a list, with an optional native ad row, a promo card for another
 * app, a footer link row and a multi-select delete mode. Videos load off the UI path through an
 * AsyncTaskQueue from DaoUtil. showVideos then swaps them into the shared videos list that the
 * adapter renders. A broadcast from VideoNativeAdLoader triggers refreshNativeAd, which puts an ad
 * placeholder at index 1. A long click enters select mode, later taps toggle entries in
 * selectedVideos, and clearSelection or a confirmed delete returns to normal mode. Selection
 * counts, action-bar visibility and storage permission requests are all posted as EventBus events.
 */
package screen.recorder.modules.main;

import androidx.core.view.ViewCompat;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.nativeads.NativeAd;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.base.BaseFragment;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.dao.entity.Video;
import screen.recorder.database.DaoUtil;
import screen.recorder.modules.event.RefreshActionModeView;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshSelectedNumView;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.modules.settings.FeedbackLauncher;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.asynctask.AsyncTaskEx;
import screen.recorder.utils.asynctask.AsyncTaskQueue;
import screen.recorder.utils.recommend.RecommendAppInfo;

public class VideoListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Loaded videos in display order. When an ad is shown, a placeholder Video of type "ad" sits
     * at index 1, so counts should go through getVideoCount. The list is set to null in onDestroy.
     */
    private ArrayList<Video> videos = new ArrayList<>();
    /**
     * Videos picked in select mode. They are the same objects as in videos, so the click handlers,
     * selectAll and clearSelection keep their selectState and their membership here in step.
     */
    private List<Video> selectedVideos = new ArrayList<>();
    /**
     * Read once, in initView, to decide whether to open the interstitial, so it only takes effect
     * if set before the view is built.
     */
    private boolean selectMode = false;
    private MainFragment.CurrentPage currentPage;
    private LinearLayout emptyLayout;
    private TextView permissionButton;
    private TextView emptyText;
    private ListView listView;
    private VideoListAdapter adapter;

    private RelativeLayout musicTipLayout;
    private View deleteDialogView;
    private Dialog deleteDialog;

    /**
     * Set from DaoUtil.isVideoDataEmpty. True means the store had no videos at the last check and
     * no ad was requested; showVideos uses it to request one once videos appear.
     */
    private boolean adEnabled = false;

    /**
     * Set at the start of onDestroy so that isUnavailable makes clearSelection skip its redraw
     * during and after teardown.
     */
    private boolean destroyed = false;

    /**
     * Created on the first reload and cancelled together with its tasks in onDestroy, so pending
     * loads end with the fragment.
     */
    private AsyncTaskQueue taskQueue = null;

    public VideoListFragment() {
    }

    /**
     * Runs inside the background step of the load task in reloadVideos. It reads through the
     * application context and returns a new list, leaving the shared videos list alone until
     * showVideos gets the result.
     */
    private List<Video> loadVideos() {
        List<Video> dataList = new ArrayList<>();
        dataList.clear();

        dataList.addAll(DaoUtil.getAllVideos(activity.getApplicationContext()));
        return dataList;
    }

    /**
     * Requests a native ad only when ads are not removed for premium and the store already holds
     * videos. The loader's broadcast later brings the result to refreshReceiver.
     */
    private void refreshAdState(){
        adEnabled = DaoUtil.isVideoDataEmpty(getContext());
        // 提前一次性加载好广告
        if(!PremiumManager.shouldRemoveAds(getContext()) && !adEnabled) {
            VideoNativeAdLoader.getInstance(getContext()).loadAd(getContext());
        }
    }

    private boolean isUnavailable() {
        return activity == null || activity.isFinishing() || destroyed;
    }

    /**
     * The page value is stored under "current_page" and read back in onCreate; title and position
     * go through BaseFragment setters.
     */
    public static VideoListFragment newInstance(MainFragment.CurrentPage currentPage, String title,
                                                int position, RecommendAppInfo recommendAppInfo) {
        VideoListFragment fragment = new VideoListFragment();
        fragment.setTitle(title);
        fragment.setPosition(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_page", currentPage);
        bundle.putParcelable("recommend_info_menu", recommendAppInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Decides whether the promo card is visible. It is hidden for premium users or when the
     * promoted app is already installed. Otherwise it can show in one of three day windows counted
     * from the first time this runs, and each window has its own dismiss flag.
     */
    private void setupMusicTip(View root) {
        musicTipLayout = (RelativeLayout) root.findViewById(R.id.video_list_music_tip);

        if (PremiumManager.shouldRemoveAds(getActivity())) {
            musicTipLayout.setVisibility(View.GONE);
        } else if (!AppUtils.isAppInstalled(getContext(), "free.music.tube.player")) {
            // Hidden until the day's window below shows it.
            musicTipLayout.setVisibility(View.GONE);
            RelativeLayout tipButton = (RelativeLayout) musicTipLayout.findViewById(R.id.recommend_shadow);
            ImageView ivClose = (ImageView) musicTipLayout.findViewById(R.id.view_close);

            // The first run stores the current time, so the day count starts at 0 from here.
            String prefDate = (String) PrefsHelper.getPref(getActivity(), "pref_recommend_free_music_tip_date", "");
            if (TextUtils.isEmpty(prefDate)) {
                PrefsHelper.putPref(getActivity(), "pref_recommend_free_music_tip_date", AppUtils.getCurrentDateTime());
            }
            // Example: a stored date five days back gives days = 5, which is the third window, so
            // the card shows only while pref_is_show_free_music_tip3 is still true.
            int days = AppUtils.getDaysSince(getActivity(), "pref_recommend_free_music_tip_date");

            // A negative day count matches no window, so the card then stays hidden.
            if (0 <= days && days < 2
                    && (Boolean) PrefsHelper.getPref(getActivity(), "pref_is_show_free_music_tip1", true)) {
                musicTipLayout.setVisibility(View.VISIBLE);
            } else if (2 <= days && days < 4
                    && (Boolean) PrefsHelper.getPref(getActivity(), "pref_is_show_free_music_tip2", true)) {
                musicTipLayout.setVisibility(View.VISIBLE);
            } else if (days >= 4
                    && (Boolean) PrefsHelper.getPref(getActivity(), "pref_is_show_free_music_tip3", true)) {
                musicTipLayout.setVisibility(View.VISIBLE);
            }

            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    musicTipLayout.setVisibility(View.GONE);
                    disableMusicTipAt(days);
                }
            });
            tipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without an app that handles the store link, startActivity throws
                    // ActivityNotFoundException. It is caught so the card still hides and the
                    // window's flag is still cleared.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=free.music.tube.player&referrer=utm_source%3Dappcross%26utm_medium%3Drecommend%26utm_campaign%3DScreenRecorder_banner"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    musicTipLayout.setVisibility(View.GONE);
                    disableMusicTipAt(days);
                }
            });
        } else {
            musicTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list contents with a freshly loaded result and updates the empty state. It
     * returns without change before initView has created the adapter, or when no page came in the
     * arguments. Exceptions are caught and printed.
     */
    private void showVideos(List<Video> dataList)
    {
        try {
            if (currentPage == null || adapter == null) {
                return;
            }
            if (dataList==null) {
                return;
            }

            // An earlier refreshAdState found no videos and skipped the request. If the loader is
            // idle (state 0) and the new result has videos, the request is made now.
            if (dataList!=null && !dataList.isEmpty() && VideoNativeAdLoader.getInstance(getContext()).getState() == 0 && adEnabled) {
                refreshAdState();
            }

            // The list is replaced before refreshNativeAd so that an available ad is inserted into
            // the new data rather than the old.
            videos.clear();
            videos.addAll(dataList);
            refreshNativeAd();
            adapter.setVideos(videos);
            // The empty layout, also used for the missing-permission state, is switched to the
            // no-videos message and its permission button is hidden.
            if (getVideoCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                permissionButton.setVisibility(View.INVISIBLE);
                emptyText.setText(getString(R.string.no_videos));
            } else {
                emptyLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fired by VideoNativeAdLoader after a load succeeds or fails. Registered in onCreate and
     * unregistered in onDestroy; the two must stay paired.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("screen.recorder.ACTION_REFRESH_VIDEO_NATIVE_AD".equals(action)) {
                refreshNativeAd();
            }
        }
    };

    /**
     * Registers on the fragment's context, so the fragment must be attached; onCreate calls it.
     */
    private void registerAdReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("screen.recorder.ACTION_REFRESH_VIDEO_NATIVE_AD");
        getContext().registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * Clears the dismiss flag for the window that days falls in, and from day 4 on clears all
     * three. Example: days = 3 clears only tip2, leaving the day-4 window free to show later. A
     * negative days clears nothing.
     */
    private void disableMusicTipAt(int days) {
        if (0 <= days && days < 2) {
            PrefsHelper.putPref(getActivity(), "pref_is_show_free_music_tip1", false);
        } else if (2 <= days && days < 4) {
            PrefsHelper.putPref(getActivity(), "pref_is_show_free_music_tip2", false);
        } else if (days >= 4) {
            PrefsHelper.putPref(getActivity(), "pref_is_show_free_music_tip1", false);
            PrefsHelper.putPref(getActivity(), "pref_is_show_free_music_tip2", false);
            PrefsHelper.putPref(getActivity(), "pref_is_show_free_music_tip3", false);
        }
    }

    /**
     * Confirms deletion of selectedVideos; without storage permission it posts a permission
     * request instead. The dialog and its view are created once and reused, while the button
     * listeners are set again on each call.
     */
    private void showDeleteDialog() {
        if (!PermissionHelper.hasAllPermissions(activity,
                PermissionHelper.STORAGE_PERMISSIONS)) {
            EventBus.getDefault().post(new RequestSDPermission());
            return;
        }
        if (deleteDialogView == null) {
            deleteDialogView = View.inflate(getContext(), R.layout.dialog_confirm, null);
        }
        if (deleteDialogView == null) {
            return;
        }
        if (deleteDialog == null) {
            deleteDialog = AppUtils.showCenteredDialog(activity, deleteDialogView);
            AppUtils.setupDialogWindow(activity.getApplicationContext(), deleteDialog);
        }
        TextView tvContent = (TextView) deleteDialogView.findViewById(R.id.content_text);
        tvContent.setText(activity.getApplicationContext().getString(R.string.text_confirm_delete));
        View cancelBtn  = deleteDialogView.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel empties the selection before leaving select mode, so nothing is deleted.
                if(selectedVideos!=null) {
                    selectedVideos.clear();
                }
                deleteDialog.dismiss();
                clearSelection();
            }
        });
        View retryBtn  = deleteDialogView.findViewById(R.id.retry);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm deletes each selected video, then posts RefreshMainVideoPage so the list
                // reloads, and leaves select mode.
                deleteDialog.dismiss();
                if (selectedVideos!=null && selectedVideos.size()>0) {
                    for (int i = 0; i < selectedVideos.size(); i++) {
                        AppUtils.deleteVideo(activity.getApplicationContext(), selectedVideos.get(i));
                    }
                }
                EventBus.getDefault().post(new RefreshMainVideoPage());
                clearSelection();
            }
        });
        deleteDialog.show();
    }

    /**
     * Opens AdSplashActivity, passing the row's card_view as the shared element when a row view is
     * given, or none otherwise.
     */
    private void showInterstitialAd(View view) {
        if (view == null) {
            AdSplashActivity.startWithSharedElement(getActivity(), null);
            return;
        }
        View bannerView = view.findViewById(R.id.card_view);
        AdSplashActivity.startWithSharedElement(getActivity(), bannerView);
    }

    private void unregisterAdReceiver() {
        getContext().unregisterReceiver(refreshReceiver);
    }

    /**
     * Inserts the ad placeholder at index 1 only when at least one video exists, so the first
     * video stays on top. With three videos the list becomes video, ad, video, video, and
     * getVideoCount still returns 3.
     */
    private void addAdItem() {
        if (getVideoCount() > 0) {
            Video videoAd = new Video();
            videoAd.displayName = "ad";
            videoAd.type = "ad";
            videos.add(1, videoAd);
            adapter.setVideos(videos);
        }
    }

    private void releaseAdLoader() {
        VideoNativeAdLoader.getInstance(getContext()).release();
    }

    //---------------------- public methods ------------------------------//

    public int getVideoCount()
    {
        // Counts real videos only: it returns one less than the list size when hasAdItem finds the
        // placeholder, and 0 after onDestroy has nulled the list.
        if (videos == null) {
            return 0;
        }
        if (hasAdItem()) {
            return videos.size() - 1;
        }
        return videos.size();
    }

    /**
     * Checks only index 1, where addAdItem puts the placeholder, so a list of one item never has
     * an ad row.
     */
    public boolean hasAdItem() {
        return (videos.size() > 1 && videos.get(1).type.equals("ad"));
    }

    /**
     * Compares counts, not members. With 4 videos and 4 entries in selectedVideos it returns true,
     * and with no videos and nothing selected it also returns true.
     */
    public boolean isAllSelected() {
        int videosCount = getVideoCount();
        int selectedCount = selectedVideos != null ? selectedVideos.size() : 0;
        return videosCount == selectedCount;
    }

    /**
     * Does nothing once the activity is gone or finishing. Without storage permission it shows the
     * empty layout in place of the list and loads nothing. Otherwise it restores the list and
     * queues a background load whose non-null result goes to showVideos.
     */
    public void reloadVideos() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!PermissionHelper.hasAllPermissions(activity.getApplicationContext(),
                PermissionHelper.STORAGE_PERMISSIONS)) {
            if (listView != null && listView.getVisibility() == View.VISIBLE) {
                listView.setVisibility(View.GONE);
            }
            if (emptyLayout != null && emptyLayout.getVisibility() != View.VISIBLE) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            return;
        } else {
            if (listView != null && listView.getVisibility() != View.VISIBLE) {
                listView.setVisibility(View.VISIBLE);
            }
            if (emptyLayout != null && emptyLayout.getVisibility() != View.GONE) {
                emptyLayout.setVisibility(View.GONE);
            }
        }


        if (taskQueue == null) {
            taskQueue = new AsyncTaskQueue();
        }

        AsyncTaskEx loadTask = new AsyncTaskEx<Void, Void, List<Video>>() {
            @Override
            public List<Video> doInBackground(Void... params) {
                return loadVideos();
            }

            @Override
            public void onPostExecute(List<Video> videos) {
                super.onPostExecute(videos);

                if (videos == null) {
                    return;
                }
                showVideos(videos);
            }
        };
        taskQueue.addTask(loadTask);
    }

    /**
     * Shows the ad the loader holds, if any: an existing ad row is only redrawn, otherwise a
     * placeholder is inserted. It is called on resume, after each load and on every refresh
     * broadcast.
     */
    public void refreshNativeAd() {
            NativeAd nativeAd = VideoNativeAdLoader.getInstance(getContext()).takeAd();

            if (nativeAd == null) {
                return;
            }

            if (hasAdItem()) {
                adapter.notifyDataSetChanged();
            } else {
                addAdItem();
            }
        }

    public void hideMusicTip() {
        if (musicTipLayout != null) {
            musicTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Marks every non-ad row selected (state 2) or unselected within select mode (state 1). It
     * rebuilds selectedVideos from scratch and then posts the new counts.
     */
    public void selectAll(boolean select) {
        if (selectedVideos == null) {
            selectedVideos = new ArrayList<>();
        }
        selectedVideos.clear();
        for (int i = 0; i < videos.size(); i++) {
            Video video = videos.get(i);
            if (!video.type.equals("ad")) {
                if (select) {
                    video.selectState = 2;
                    selectedVideos.add(video);
                } else {
                    video.selectState = 1;
                }
            }
        }
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
        int allNum = getVideoCount();
        int selectNum = selectedVideos != null ? selectedVideos.size() : 0;

        RefreshSelectedNumView refreshSelectedNumView = new RefreshSelectedNumView();
        refreshSelectedNumView.setAllNum(allNum);
        refreshSelectedNumView.setSelectNum(selectNum);
        EventBus.getDefault().post(refreshSelectedNumView);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_list;
    }

    /**
     * Binds the views, adds the footer link row and the adapter, and loads videos right away only
     * for the video page. It then sets up the promo card and falls back to the empty layout when
     * storage permission is missing.
     */
    @Override
    protected void initView(View root, Bundle savedInstanceState) {
        emptyLayout = (LinearLayout) root.findViewById(R.id.empty_layout);
        emptyText = (TextView) root.findViewById(R.id.content_text);
        permissionButton = (TextView) root.findViewById(R.id.permission_btn);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new RequestSDPermission());
            }
        });

        listView = (ListView) root.findViewById(R.id.video_listview);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setNestedScrollingEnabled(listView, true);
        }

        // The footer sits after the adapter's rows, so its position equals adapter.getCount();
        // onItemClick relies on this.
        View moreView = View.inflate(activity.getApplicationContext(), R.layout.layout_watch_more, null);
        if (moreView!=null) {
            TextView textView = (TextView) moreView.findViewById(R.id.watch_txt);
            textView.setText(getString(R.string.watch_more));
            listView.addFooterView(moreView);
            moreView.findViewById(R.id.watch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedbackLauncher.openLink(VideoListFragment.this.activity, "https://www.youtube.com/watch?v=kKpZg4wtYIA");
                }
            });
        }

        adapter = new VideoListAdapter((AppCompatActivity) activity);
        adapter.setPageType(0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);//item长按

        if (currentPage == MainFragment.CurrentPage.VIDEO_PAGE) {
            reloadVideos();
        }

        // In select mode the interstitial uses the second list child as its shared element, and
        // with fewer children it opens without one. Premium users skip it.
        if (!PremiumManager.shouldRemoveAds(getContext())) {
            if (selectMode) {
                if (listView.getChildCount() > 1) {
                    showInterstitialAd(listView.getChildAt(1));
                } else {
                    showInterstitialAd(null);
                }
            }
        }

        setupMusicTip(root);

        if (!PermissionHelper.hasAllPermissions(activity.getApplicationContext(),
                PermissionHelper.STORAGE_PERMISSIONS)) {
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * currentPage must be set here, before initView, because initView and showVideos check it. The
     * receiver and the first ad request start with the fragment, before the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            currentPage = (MainFragment.CurrentPage) args.getSerializable("current_page");
        }
        registerAdReceiver();
        refreshAdState();
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
        if (taskQueue != null) {
            taskQueue.cancelAll(true);
            taskQueue = null;
        }
        unregisterAdReceiver();
        // The loader is a singleton, so releasing it drops the held ad and the current request for
        // every other caller too.
        releaseAdLoader();
        if (listView!=null) {
            listView.setOnItemClickListener(null);
            listView.setOnItemLongClickListener(null);
        }
        if (videos!=null) {
            videos.clear();
            // With videos nulled, later getVideoCount calls return 0.
            videos = null;
        }
        if (adapter != null) {
            adapter.dismissPopup();
            adapter = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (permissionButton!=null) {
            permissionButton.setOnClickListener(null);
        }
    }

    /**
     * Handles taps in both adapter modes. Mode 0 opens a video or the footer link, and mode 1
     * toggles the tapped row's selection and posts new counts.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Video video = null;
        // The footer row has no adapter item, so a Video with source "course" is built for it and
        // the checks below skip playback for it.
        if(position == adapter.getCount()) {
            video = new Video();
            video.displayName = getString(R.string.watch_more);
            video.url = "https://youtu.be/9Wp9sYTYyb8";
            video.source = "course";
        }else {
            video = (Video) adapter.getItem(position);
        }
        int mode = adapter.getMode();
        if (mode == 0) {
            if (video.type.equals("ad")) {
                return;
            }
            File file = new File(video.url);
            // A row whose file no longer exists goes to the else branch, which shows a toast and
            // reloads the list.
            if(file.exists() && !TextUtils.equals(video.source, "course")) {
                Intent intent = new Intent(activity.getApplication(), VideoPlayActivity.class);
                intent.putExtra("video", video);
                startActivity(intent);
            } else {
                // The footer opens its link in any app that handles a view intent, and shows a
                // failure toast if none can.
                if(position == adapter.getCount()){
                    try{
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri uri = Uri.parse("https://youtu.be/9Wp9sYTYyb8");
                        intent.setData(uri);
                        startActivity(intent);
                    }catch(Exception e){
                        e.printStackTrace();
                        Toast.makeText(activity, getString(R.string.failed_text), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(activity, getString(R.string.thumb_no_video), Toast.LENGTH_SHORT).show();
                    reloadVideos();
                }
            }
            AnalyticsLogger.logEvent(activity, "recorder_videopage_item_click");
        } else if (mode == 1) {
            if (video == null) {
                return;
            }
            if (!video.type.equals("ad")) {
                if (TextUtils.equals(video.source, "course") || position == adapter.getCount()) {
                    return;
                } else {
                    // selectState 2 means selected. A tap on a selected row sets 1 and removes it;
                    // any other state sets 2 and adds it. The contains checks keep duplicates out
                    // of selectedVideos.
                    boolean needSelect = video.selectState != 2;//需要选中
                    if (needSelect) {
                        video.selectState = 2;
                        if (!selectedVideos.contains(video)) {
                            selectedVideos.add(video);
                        }
                    } else {
                        video.selectState = 1;
                        if (selectedVideos.contains(video)) {
                            selectedVideos.remove(video);
                        }
                    }

                    Video listVideo = videos.get(position);
                    listVideo.selectState = video.selectState;
                }
            }

            adapter.notifyDataSetChanged();

            int allNum = getVideoCount();
            int selectNum = selectedVideos.size();

            RefreshSelectedNumView refreshSelectedNumView = new RefreshSelectedNumView();
            refreshSelectedNumView.setAllNum(allNum);
            refreshSelectedNumView.setSelectNum(selectNum);

            EventBus.getDefault().post(refreshSelectedNumView);
        }
    }

    /**
     * Enters select mode with only the pressed row selected. It returns false without permission,
     * with no videos, on the ad row, or when already selecting. The long-click listener is then
     * removed; clearSelection reattaches it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!PermissionHelper.hasAllPermissions(activity,
                PermissionHelper.STORAGE_PERMISSIONS)) {
            EventBus.getDefault().post(new RequestSDPermission());
            return false;
        }

        if (adapter == null || videos == null) {
            return false;
        }
        // Position 1 is the ad row when hasAdItem is true, and long-pressing it does not start
        // select mode.
        if (getVideoCount() == 0 || (position == 1 && hasAdItem())) {
            return false;
        }

        if (adapter.getMode() == 1) {
            return false;
        }

        // Puts every row into select mode: the pressed row becomes the only selected one (2), and
        // all others are marked unselected (1).
        for (int i = 0; i < videos.size(); i++) {
            if (i == position) {
                videos.get(position).selectState = 2;
                if (selectedVideos == null) {
                    selectedVideos = new ArrayList<>();
                }
                selectedVideos.clear();
                selectedVideos.add(videos.get(position));
            } else {
                videos.get(i).selectState = 1;
            }
        }

        adapter.setMode(1);//设置listview为多选模式
        adapter.notifyDataSetChanged();

        RefreshActionModeView actionView = new RefreshActionModeView();
        actionView.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(actionView);

        int allNum = getVideoCount();
        int selectNum = selectedVideos != null ? selectedVideos.size() : 0;

        RefreshSelectedNumView refreshSelectedNumView = new RefreshSelectedNumView();
        refreshSelectedNumView.setAllNum(allNum);
        refreshSelectedNumView.setSelectNum(selectNum);

        EventBus.getDefault().post(refreshSelectedNumView);

        listView.setOnItemLongClickListener(null);//不需要触发listview长按事件
        AnalyticsLogger.logEvent(activity, "video_list_long_press");
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Applies any ad the loader holds each time the fragment resumes.
        refreshNativeAd();
    }

    /**
     * Leaves select mode: it hides the action view, resets every row to state 0, switches the
     * adapter to mode 0 and empties selectedVideos.
     */
    public void clearSelection() {
        RefreshActionModeView actionView = new RefreshActionModeView();
        actionView.setVisibility(View.GONE);
        EventBus.getDefault().post(actionView);

        if (videos != null && videos.size() > 0) {
            for (int i = 0; i < videos.size(); i++) {
                videos.get(i).selectState = 0;
            }
        }
        if (adapter != null) {
            adapter.setMode(0);
        }
        if (!selectedVideos.isEmpty()) {
            selectedVideos.clear();
        }
        // The redraw is skipped once the fragment is destroyed or the activity is finishing.
        if (adapter!=null && !isUnavailable()) {
            adapter.notifyDataSetChanged();
        }

        // The long-click listener removed by onItemLongClick is set again so that another long
        // press can start a new selection.
        if (listView != null) {
            listView.setOnItemLongClickListener(null);
            listView.setOnItemLongClickListener(this);
        }
    }

    /**
     * With nothing selected it shows a toast instead of the dialog; the analytics event is logged
     * either way.
     */
    public void deleteSelected() {
        if (selectedVideos == null || selectedVideos.size() == 0) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getResources().getString(R.string.text_no_files_selected),
                    Toast.LENGTH_SHORT).show();
        } else {
            showDeleteDialog();
        }
        AnalyticsLogger.logEvent(activity, "screenshot_tool_delete_click");
    }

}
