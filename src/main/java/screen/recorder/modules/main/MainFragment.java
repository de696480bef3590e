/*
 * Runs the app's main screen: a four-page ViewPager with a sliding tab strip, a toolbar with an
 * optional premium icon and a shaking recommended-app menu icon, and one action-mode bar shared by
 * the video and picture lists. onCreate builds the child page fragments, registers for EventBus
 * events and an ad-refresh broadcast, and starts preloading a native ad, while initView wires the
 * views. Each page change updates currentPage, reloads that page's list, clears selections and
 * passes the held native ad view to the page that shows ads. Child pages report back through
 * EventBus events that toggle the action-mode bar, set its counts and trigger reloads, and
 * onDestroy undoes the registrations, the ad and the animation.
 */
package screen.recorder.modules.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.mopub.nativeads.NativeAd;
import screen.recorder.R;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.Thirdparty.slidingtab.SlidingTabLayout;
import screen.recorder.base.BaseFragment;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.modules.event.RefreshActionModeView;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshSelectedNumView;
import screen.recorder.modules.event.TryToShowPictureAds;
import screen.recorder.storage.FileUtils;
import screen.recorder.utils.recommend.RecommendAppInfo;
import screen.recorder.utils.recommend.RecommendAppProvider;

public class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener{

    private SplashPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Order here fixes pager positions: 0 video, 1 picture, 2 tools, 3 settings, which
     * onPageSelected and selectSettingTab rely on. onDestroy clears it and sets it to null, so
     * selectTab checks for null.
     */
    private LinkedList<BaseFragment> pages = new LinkedList<>();
    /**
     * Chooses which child page gets action-mode clicks and the ad view. Only onPageSelected
     * changes it, and the starting value matches position 0.
     */
    private CurrentPage currentPage = CurrentPage.VIDEO_PAGE;
    private VideoListFragment videoFragment;
    private PictureListFragment pictureFragment;
    private ToolFragment toolsFragment;
    private SettingsFragment settingFragment;
    private TextView storageText;

    private View actionModeLayout;
    private ImageView checkAllIcon;
    private ImageView pictureActionIcon;
    private TextView selectedNumText;
    private TextView allNumText;

    /**
     * Set first thing in onDestroy so isActivityUnavailable reports true during teardown and
     * showNativeAd stops building ad views.
     */
    private boolean destroyed;

    /**
     * Stays null when ads are removed at creation. Each page receives it, and showRecommendIcon
     * returns early on null.
     */
    private RecommendAppInfo recommendAppInfo;
    private MenuItem recommendItem;
    private ImageView recommendIcon;
    /**
     * Holds the one running shake. It is cancelled by a new shake, by a click on the icon and in
     * onDestroy.
     */
    private AnimatorSet iconAnimator;
    private Toolbar toolbar;

    // AD
    private NativeAd nativeAd;
    /**
     * View built from nativeAd and passed to the current page. It is reset to null whenever the ad
     * is destroyed or none can be shown.
     */
    private View adView = null;
    /**
     * Registered in onCreate and unregistered in onDestroy. A refresh broadcast reruns
     * showNativeAd, which reuses the held ad or takes a new one from the loader.
     */
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("screen.recorder.ACTION_REFRESH_PICTURE_NATIVE_AD".equals(intent.getAction())) {
                showNativeAd();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }


    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        initToolbar(view);
        initViews(view);
    }

    /**
     * Releases both the loader's ad and the held one, so the next showNativeAd call must take a
     * fresh ad. It is called after an ad click, when no ad view can be made, and in onDestroy.
     */
    private void destroyAd() {
        NativeAdLoader.getInstance(getContext()).destroy();
        adView = null;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Runs on an ad click before destroyAd, so each page that may hold the ad view drops or resets
     * it rather than keep showing a clicked ad.
     */
    private void notifyAdClicked() {
        if (pictureFragment != null) {
            pictureFragment.hidePreview();
        }
        if (toolsFragment != null) {
            toolsFragment.resetContent();
        }
        if (settingFragment != null) {
            settingFragment.hideRecommendContainer();
        }
    }

    private void initViews(View rootView) {
        viewPager = rootView.findViewById(R.id.view_pager);
        // A limit of 3 with four pages keeps every page alive once created, so the child fragment
        // fields stay in step with live pages while swiping.
        viewPager.setOffscreenPageLimit(3);
        // The adapter reads the pages list that initPages fills in onCreate, so that list must
        // already hold the four fragments.
        pagerAdapter = new SplashPagerAdapter(getChildFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        tabLayout = rootView.findViewById(R.id.sliding_tab);
        tabLayout.setSelectedTitleColor(activity.getResources().getColor(R.color.g1));
        tabLayout.setTitleColor(activity.getResources().getColor(R.color.g20));
        tabLayout.setSelectedIndicatorColors(activity.getResources().getColor(R.color.o1));
        tabLayout.setDividerColors(activity.getResources().getColor(R.color.o1));
        tabLayout.setCustomTabView(R.layout.tab_layout, R.id.tab_title, R.id.guide_notify);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(this);

        storageText = rootView.findViewById(R.id.storage_text);

        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/robotolight.ttf");
        if (font != null) {
            storageText.setTypeface(font);
        }

        actionModeLayout = rootView.findViewById(R.id.action_mode_parent_layout);
        selectedNumText = rootView.findViewById(R.id.selected_num_text);
        allNumText = rootView.findViewById(R.id.all_num_text);

        View closeIcon = rootView.findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this);
        View deleteIcon = rootView.findViewById(R.id.delete_icon);
        deleteIcon.setOnClickListener(this);
        pictureActionIcon = rootView.findViewById(R.id.picture_action_icon);
        pictureActionIcon.setOnClickListener(this);
        checkAllIcon = rootView.findViewById(R.id.video_check_all);
        checkAllIcon.setOnClickListener(this);

        // The arguments are not null-checked here or in initPages, so the fragment must be created
        // with a Bundle. "selected_item" picks the first page and defaults to 0, the video page.
        Bundle args = getArguments();
        int selectedItem = args.getInt("selected_item", 0);
        viewPager.setCurrentItem(selectedItem, true);
    }
    /**
     * Loads only when ads are not removed and the loader reports state 0. Any other state leaves
     * the loader untouched, so calls from onCreate and from ad clicks can repeat.
     */
    private void preloadAd(){
        if (!PremiumManager.shouldRemoveAds(getContext())) {
            if (NativeAdLoader.getInstance(getContext()).getState() == 0) {
                NativeAdLoader.getInstance(getContext()).loadAd(getContext());
            }
        }
    }
    private void initToolbar(View rootView) {
        toolbar = rootView.findViewById(R.id.sc_toolbar);
        toolbar.setTitle(R.string.main_page);
        // Without premium messages the toolbar gets a premium icon and subtitle that open billing,
        // and hideNavigationIcon removes them later. Both branches install the toolbar as the
        // support action bar, so the options menu from onCreateOptionsMenu appears in it.
        if (!PremiumManager.hasPremiumMessages(activity)) {
            toolbar.setNavigationIcon(R.drawable.ic_premium);
            toolbar.setSubtitle(R.string.billing_title);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBillingActivity();
                    AnalyticsLogger.logEvent(activity, "click_bar");
                }
            });
        } else {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
    }

    /**
     * showNativeAd checks this so no ad view is created once the activity is finishing or
     * onDestroy has begun.
     */
    private boolean isActivityUnavailable() {
        return activity == null || activity.isFinishing() || destroyed;
    }

    /**
     * "extra_is_sub" carries whether the user is already premium. A failed launch is caught and
     * printed, and the screen stays as it was.
     */
    private void openBillingActivity() {
        try {
            Intent intent = new Intent();
            intent.setClass(activity, BillingActivity.class);
            intent.putExtra("extra_from", "tool_bar");
            intent.putExtra("extra_is_sub", PremiumManager.isPremium(activity.getApplicationContext()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both the menu item and the icon view, so it only does work after onCreateOptionsMenu
     * and from onPrepareOptionsMenu. The item is hidden when the app is already installed or ads
     * are removed. An empty icon URL, or an exception while setting up the load, falls back to the
     * default image.
     */
    private void showRecommendIcon(final RecommendAppInfo info) {
        if (recommendItem == null || info == null) {
            return;
        }
        try {
            if (RecommendAppProvider.isAppInstalled(activity.getApplicationContext(), info.packageName, false) || PremiumManager.shouldRemoveAds(activity.getApplicationContext())) {
                recommendItem.setVisible(false);
                return;
            }
            if (!TextUtils.isEmpty(info.iconUrl)) {
                try {
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.ad_default_img);
                    options.error(R.drawable.ad_default_img);
                    RequestBuilder<Drawable> requestBuilder = Glide.with(activity).load(info.iconUrl);
                    requestBuilder.apply(options);
                    requestBuilder.into(recommendIcon);
                } catch (Exception e) {
                    recommendIcon.setImageResource(R.drawable.ad_default_img);
                }
            } else {
                recommendIcon.setImageResource(R.drawable.ad_default_img);
            }
            recommendItem.setVisible(true);

            // The icon shakes while the stored flag is true, which is the default. A click sets
            // the flag to false and stores the package, so later only a different package shakes.
            // Example: after a click on app A, A no longer shakes but a new app B does.
            String lastClickedPackage = (String) PrefsHelper.getPref(activity.getApplicationContext(), "the_clicked_icon_recommend_app_package_name", "");
            boolean isAnimationIcon = (Boolean) PrefsHelper.getPref(activity.getApplicationContext(), "is_animation_recommend_icon", Boolean.TRUE);
            if (isAnimationIcon) {
                shakeIcon(recommendIcon);
            } else {
                if (!TextUtils.equals(info.packageName, lastClickedPackage)) {
                    shakeIcon(recommendIcon);
                }
            }
            // Opens info.url with ACTION_VIEW and logs the package. A failed launch is only
            // printed. The prefs are written only when iconAnimator exists, which holds once
            // shakeIcon has run.
            recommendIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = Uri.parse(info.url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                        Bundle args = new Bundle();
                        args.putString("key_package_name_recommend", info.packageName);
                        AnalyticsLogger.logEventWithParams(activity.getApplicationContext(), "click_menu_about_push_icon", args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (iconAnimator != null) {
                        iconAnimator.cancel();
                        PrefsHelper.putPref(activity.getApplicationContext(), "is_animation_recommend_icon", Boolean.FALSE);
                        PrefsHelper.putPref(activity.getApplicationContext(), "the_clicked_icon_recommend_app_package_name", info.packageName);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never gets onCreateOptionsMenu or onPrepareOptionsMenu, so the
        // recommend icon is never set up.
        setHasOptionsMenu(true);

        // Must run before initPages, because every page is created with recommendAppInfo.
        if (!PremiumManager.shouldRemoveAds(activity)) {
            recommendAppInfo = RecommendAppProvider.getRecommendApp(activity.getApplicationContext(), true);
        }
        initPages();
        registerEventBus();
        registerAdReceiver();
        preloadAd();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
        // The item starts hidden, and showRecommendIcon decides later whether to show it. The
        // inflated download view becomes the item's action view, where onPrepareOptionsMenu finds
        // the icon.
        recommendItem = menu.findItem(R.id.action_recommend);
        recommendItem.setVisible(false);
        View downloadView = LayoutInflater.from(activity).inflate(R.layout.layout_recommend_download_view, null);
        if (recommendItem != null) {
            recommendItem.setActionView(downloadView);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu preparation, so visibility, icon and shake are worked out again each
        // time. shakeIcon cancels any earlier animation first.
        final MenuItem item = menu.findItem(R.id.action_recommend);
        if (item != null) {
            View actionView = item.getActionView();
            recommendIcon = actionView.findViewById(R.id.download_app_icon);
            showRecommendIcon(recommendAppInfo);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Set before any teardown so code paths still running see the fragment as unusable.
        destroyed = true;
        super.onDestroy();
        unregisterEventBus();
        unregisterAdReceiver();
        destroyAd();
        if (iconAnimator != null) {
            iconAnimator.cancel();
        }
        if (pages != null) {
            pages.clear();
            pages = null;
        }
        recommendAppInfo = null;
    }

    private void initPages() {
        // Each page gets its page id, title, icon and the shared recommendAppInfo. The video
        // page's select mode comes from the "show_splash" argument. The tools title is a string
        // resource decoded as Base64 at runtime.
        videoFragment = VideoListFragment.newInstance(CurrentPage.VIDEO_PAGE, activity.getString(R.string.my_video), R.drawable.ic_video, recommendAppInfo);
        videoFragment.setSelectMode(getArguments().getBoolean("show_splash"));
        pictureFragment = PictureListFragment.newInstance(CurrentPage.PICTURE_PAGE, activity.getString(R.string.my_picture), R.drawable.ic_picture, recommendAppInfo);
        toolsFragment = ToolFragment.newInstance(CurrentPage.TOOLS_PAGE, new String(Base64.decode(getString(R.string.apps).getBytes(), Base64.DEFAULT)), R.drawable.ic_tools, recommendAppInfo);
        settingFragment = SettingsFragment.newInstance(CurrentPage.SETTING_PAGE, activity.getString(R.string.settings), R.drawable.ic_setting, recommendAppInfo);

        // Insertion order sets pager positions 0 to 3.
        pages.add(videoFragment);
        pages.add(pictureFragment);
        pages.add(toolsFragment);
        pages.add(settingFragment);
    }

    /**
     * Clears selections on both list pages. It runs on every page change and when the action mode
     * is dismissed, so no selection survives leaving a page.
     */
    private void cancelPageActions() {
        if (pictureFragment != null) {
            pictureFragment.clearSelection();
        }
        if (videoFragment != null) {
            videoFragment.clearSelection();
        }
    }

    /**
     * Positions map to these values only through the explicit switch in onPageSelected, not
     * through ordinal().
     */
    public enum CurrentPage {
        VIDEO_PAGE,
        PICTURE_PAGE,
        TOOLS_PAGE,
        SETTING_PAGE
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                currentPage = CurrentPage.VIDEO_PAGE;
                if (videoFragment != null) {
                    videoFragment.reloadVideos();
                }
                if (FileUtils.isExternalStorageMounted()) {
                    storageText.setVisibility(View.VISIBLE);
                } else {
                    storageText.setVisibility(View.GONE);
                }

                break;
            case 1:
                currentPage = CurrentPage.PICTURE_PAGE;
                if (pictureFragment != null) {
                    pictureFragment.reloadPictures();
                }
                storageText.setVisibility(View.GONE);
                break;
            case 2:
                currentPage = CurrentPage.TOOLS_PAGE;
                storageText.setVisibility(View.GONE);
                break;
            case 3:
                currentPage = CurrentPage.SETTING_PAGE;
                storageText.setVisibility(View.GONE);
                break;
        }
        // Runs after currentPage is updated, so the ad goes to the newly selected page. The video
        // page is never handed the ad.
        showNativeAd();
        cancelPageActions();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public CurrentPage getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns true only when the bar was visible and has now been hidden with selections cleared,
     * and false otherwise.
     */
    public boolean dismissActionMode() {
        if (actionModeLayout != null && actionModeLayout.getVisibility() == View.VISIBLE) {
            actionModeLayout.setVisibility(View.GONE);
            cancelPageActions();
            return true;
        }
        return false;
    }
    /**
     * Reverses initToolbar's premium branch once premium messages exist. Nothing happens if the
     * icon is already gone.
     */
    public void hideNavigationIcon() {
        if (PremiumManager.hasPremiumMessages(getActivity())) {
            if (toolbar != null) {
                if (toolbar.getNavigationIcon() != null) {
                    toolbar.setNavigationIcon(null);
                    toolbar.setNavigationOnClickListener(null);
                    toolbar.setSubtitle(null);
                }

            }
        }
    }

    public void pauseChildPages() {
        if (settingFragment != null) {
            settingFragment.clearRecommendAdapter();
        }
        if (videoFragment != null) {
            videoFragment.hideMusicTip();
        }
    }

    public void resumeSettingPage() {
        if (settingFragment != null) {
            settingFragment.applyDefaultResolution();
        }
    }

    /**
     * Index 3 is the settings page in the order built by initPages.
     */
    public void selectSettingTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(3, true);
        }
    }

    /**
     * Does nothing before the pager exists or after onDestroy has set pages to null.
     */
    public void selectTab(int position) {
        if (viewPager != null && pages != null && position <= pages.size()) {
            viewPager.setCurrentItem(position, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_icon:
                if (pictureFragment != null && currentPage == CurrentPage.PICTURE_PAGE) {
                    pictureFragment.clearSelection();
                } else {
                    if (videoFragment != null && currentPage == CurrentPage.VIDEO_PAGE) {
                        videoFragment.clearSelection();
                    }
                }
                break;
            case R.id.delete_icon:
                AnalyticsLogger.logEvent(activity, "video_list_lp_delete");
                if (pictureFragment != null && currentPage == CurrentPage.PICTURE_PAGE) {
                    pictureFragment.onDeleteClick();
                } else {
                    if (videoFragment != null && currentPage == CurrentPage.VIDEO_PAGE) {
                        videoFragment.deleteSelected();
                    }
                }
                break;
            case R.id.picture_action_icon:
                if (pictureFragment != null && currentPage == CurrentPage.PICTURE_PAGE) {
                    pictureFragment.onShareClick();
                }
                break;
            case R.id.video_check_all:
                AnalyticsLogger.logEvent(activity, "video_list_check_all");
                if (videoFragment != null && currentPage == CurrentPage.VIDEO_PAGE) {
                    // Toggles the selection. If all items are selected, it deselects them and
                    // shows the "off" icon. Otherwise it selects all and shows the "on" icon.
                    boolean isAllSelected = videoFragment.isAllSelected();
                    videoFragment.selectAll(!isAllSelected);
                    if (isAllSelected) {
                        checkAllIcon.setImageResource(R.drawable.ic_videolist_select_off);
                    } else {
                        checkAllIcon.setImageResource(R.drawable.ic_videolist_select_on);
                    }
                }
                break;
        }
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("screen.recorder.ACTION_REFRESH_PICTURE_NATIVE_AD");
        // Registered on getContext(), and unregisterAdReceiver must use the same context in
        // onDestroy or the receiver stays registered.
        getContext().registerReceiver(adReceiver, filter);
    }

    /**
     * If an ad is already held, its view is reused. Otherwise one is taken from the loader and its
     * view is built, rendered and prepared only while the activity is usable. If no view results,
     * the method returns without giving any page a view. On a click, the pages drop the ad, it is
     * destroyed and the next one is preloaded.
     */
    private void showNativeAd() {
        if (nativeAd == null) {
            nativeAd = NativeAdLoader.getInstance(getContext()).takeNativeAd();
            if (nativeAd != null && !isActivityUnavailable()) {
                adView = nativeAd.createAdView(getContext(), null);
                if (adView != null) {
                    nativeAd.renderAdView(adView);
                    nativeAd.prepare(adView);
                    nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                        @Override
                        public void onImpression(View view) {

                        }

                        @Override
                        public void onClick(View view) {
                            notifyAdClicked();
                            destroyAd();
                            preloadAd();
                        }
                    });
                } else {
                    destroyAd();
                    return;
                }
            } else {
                // Reached when the loader has no ad or the activity cannot host one, so no page
                // receives a view on this call.
                adView = null;
                return;
            }
        }
        // Only the picture, settings and tools pages take the ad view, and the video page has no
        // case.
        switch (currentPage) {
            case PICTURE_PAGE:
                if (pictureFragment != null) {
                    pictureFragment.onPreviewRequested(adView);
                }
                break;
            case SETTING_PAGE:
                if (settingFragment != null) {
                    settingFragment.attachRecommendView(adView);
                }
                break;
            case TOOLS_PAGE:
                if (toolsFragment != null) {
                    toolsFragment.showAdView(adView);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The free and total figures are refreshed only here, on any page, so the video page shows
        // them when selected later. onPageSelected changes only the visibility of the text.
        if (FileUtils.isExternalStorageMounted()) {
            storageText.setText(getResources().getString(R.string.storage_space,
                    FileUtils.formatFileSize(FileUtils.getAvailableExternalSize()),
                    FileUtils.formatFileSize(FileUtils.getTotalExternalSize())));
        } else {
            storageText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshActionModeView(RefreshActionModeView refreshActionModeView) {
        // The bar's visibility comes straight from the event, and the switch below picks which
        // page-specific icon is shown.
        if (actionModeLayout != null && refreshActionModeView != null) {
            actionModeLayout.setVisibility(refreshActionModeView.getVisibility());
        }

        // On the tools or settings page neither branch runs, so both icons keep their last
        // visibility.
        if (currentPage == CurrentPage.VIDEO_PAGE) {
            if (checkAllIcon != null) {
                checkAllIcon.setVisibility(View.VISIBLE);
            }
            if (pictureActionIcon != null) {
                pictureActionIcon.setVisibility(View.GONE);
            }
        } else if (currentPage == CurrentPage.PICTURE_PAGE) {
            if (checkAllIcon != null) {
                checkAllIcon.setVisibility(View.GONE);
            }
            if (pictureActionIcon != null) {
                pictureActionIcon.setVisibility(View.VISIBLE);
            }
        }
        // The words beside the two page icons show and hide with them.
        if (actionModeLayout != null && checkAllIcon != null && pictureActionIcon != null) {
            actionModeLayout.findViewById(R.id.check_all_label).setVisibility(checkAllIcon.getVisibility());
            actionModeLayout.findViewById(R.id.picture_action_label).setVisibility(pictureActionIcon.getVisibility());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshMainPicture(RefreshMainPicturePage refreshMainPicturePage) {
        if (pictureFragment != null) {
            pictureFragment.reloadPictures();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshMainVideoPage(RefreshMainVideoPage page) {
        if (videoFragment != null) {
            videoFragment.reloadVideos();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshSelectedNumView(RefreshSelectedNumView refreshSelectedNumView) {
        if (refreshSelectedNumView == null) {
            return;
        }

        // The total is shown with a leading slash. For example, 3 of 10 selected shows "3" and
        // "/10".
        int selectedNum = refreshSelectedNumView.getSelectNum();
        int allNum = refreshSelectedNumView.getAllNum();
        if (selectedNumText != null) {
            selectedNumText.setText(String.valueOf(selectedNum));
        }

        if (allNumText != null) {
            allNumText.setText("/" + allNum);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void TryToShowPictureAds(TryToShowPictureAds tryToShowPictureAds) {
        // Any non-null event reruns showNativeAd for the current page.
        if (tryToShowPictureAds != null) {
            showNativeAd();
        }
    }

    /**
     * Rotates the view about its own pivot through "rotation", so the icon swings in place.
     */
    private void shakeIcon(ImageView shakeView) {
        // A menu prepared again replaces the running shake instead of adding another.
        if (iconAnimator != null) {
            iconAnimator.cancel();
        }
        iconAnimator = new AnimatorSet();
        // The swing shrinks from 20 to 12 to 6 degrees each way and ends at 0. One cycle lasts
        // 1500 ms, starts after 500 ms and repeats without end. Only cancelling iconAnimator in
        // the click handler or in onDestroy stops it.
        ObjectAnimator shake = ObjectAnimator.ofFloat(shakeView, "rotation", 0f, 20f, -20f, 12f, -12f, 6f, -6f, 0);
        shake.setRepeatCount(ValueAnimator.INFINITE);
        iconAnimator.playTogether(shake);
        iconAnimator.setDuration(1500);
        iconAnimator.setStartDelay(500);
        iconAnimator.start();
    }

    private void unregisterAdReceiver() {
        // Must match registerAdReceiver's context. It runs once, from onDestroy.
        getContext().unregisterReceiver(adReceiver);
    }

    private void unregisterEventBus() {
        // Pairs with registerEventBus in onCreate, so no events reach this fragment after
        // onDestroy.
        EventBus.getDefault().unregister(this);
    }
}
