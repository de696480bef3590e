/*
 * Runs the app's main screen: it hosts MainFragment and, around it, a one-time floating-window
 * guide, an update summary dialog, the storage permission flow and the sync of purchase state into
 * preferences. onCreate reads the launch extras, starts billing and ads, decides whether the
 * fragment shows a splash, registers for event bus events and then starts the record service and
 * checks storage permission. The permission request uses code 6, and PermissionHelper results for
 * that code come back through onPermissionsDenied and onPermissionsGranted, which may show the
 * rationale dialog or refresh the current page by posting an event. The isMainFlow field is shared
 * by every storage step and selects which analytics event names are logged.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.pageIndicatorView.PageIndicatorView;
import screen.recorder.Thirdparty.pageIndicatorView.animation.type.AnimationType;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.billing.util.BillingManager;
import screen.recorder.common.firebase.push.PushData;
import screen.recorder.common.firebase.push.PushUtils;
import screen.recorder.base.BaseActivity;
import screen.recorder.floatwindow.FloatManager;
import screen.recorder.modules.event.ExitAppEvent;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.modules.event.RestartAppEvent;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.service.ScreenRecordService;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.prefs.ScreenSizeUtils;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;

/**
 * Implements both PermissionHelper.PermissionCallbacks and BillingManager.BillingListener, so
 * permission results and purchase updates are delivered to this activity rather than to the
 * fragment it hosts.
 */
public class MainActivity extends BaseActivity implements PermissionHelper.PermissionCallbacks, BillingManager.BillingListener {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
     * creation and after a destroy.
     */
    private static MainActivity instance;
    private MainFragment mainFragment;
    private AlertDialog permissionDialog;
    private BillingManager billingManager;
    /**
     * Purchase flags rebuilt in onPurchasesUpdated: oldSub for the four sub_month and sub_year
     * SKUs, newSub for the two new_user SKUs and oldPremium for sr_pro_no_ads.
     */
    private boolean oldSub;
    private boolean newSub;
    private boolean oldPremium;
    private ViewPager guidePager;
    private PageIndicatorView guideIndicator;
    private RelativeLayout guideFloatLayout;
    private ViewStub guideStub;
    /**
     * Picks between the storage_main_* and storage_perm_whole_* analytics names; it starts true, a
     * RequestSDPermission event sets it false, and onDestroy sets it back to true.
     */
    private boolean isMainFlow = true;
    /**
     * Copied from the launch_sub intent extra in onCreate; showSubscriptionGuide opens the billing
     * screen only while this is true.
     */
    private boolean launchSub = false;
    /**
     * Last page that onPageSelected saw. Comparing against it means the step events are logged
     * only when the user moves forward.
     */
    int lastGuidePage = 0;

    /**
     * Builds a new MainFragment on each call and replaces whatever is in fragment_container. The
     * fragment gets show_splash and selected_item as arguments, for example selectIndex 2 when the
     * app is launched through the alias.
     */
    private void showFragment(boolean showSplash, int selectIndex) {
        mainFragment = new MainFragment();

        Bundle args = new Bundle();
        args.putBoolean("show_splash", showSplash);
        args.putInt("selected_item", selectIndex);
        mainFragment.setArguments(args);

        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.replace(R.id.fragment_container, mainFragment);
        fragTran.commit();
    }

    /**
     * Returns the guide pages in display order: the two float-window pages when overlay permission
     * is held, then the start page. The next buttons jump to fixed pager indices 1 and 2, which
     * match that three-page order.
     */
    private List<View> buildGuidePages() {
        List<View> guidePages = new ArrayList<>();
        View view;

        if (PermissionHelper.hasOverlayPermission(getApplicationContext())) {
            view = View.inflate(getApplicationContext(), R.layout.view_guide_float_1, null);
            View hideFloatPage = View.inflate(getApplicationContext(), R.layout.view_guide_float_3, null);

            if (view != null) {
                View next = view.findViewById(R.id.tv_guide_next1);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (guidePager != null) {
                            guidePager.setCurrentItem(1);
                        }
                    }
                });
                guidePages.add(view);
            }

            if (hideFloatPage != null) {
                View next = hideFloatPage.findViewById(R.id.tv_guide_next2);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (guidePager != null) {
                            guidePager.setCurrentItem(2);
                        }
                    }
                });
                guidePages.add(hideFloatPage);
            }
            // These events and the pref write happen while the overlay pages are being built, not
            // when the user taps.
            AnalyticsLogger.logEvent(getApplicationContext(), "guide_flwin_click_next");
            AnalyticsLogger.logEvent(getApplicationContext(), "show_float_guide");
            // Writes pref_update_guide_float as false whenever the overlay pages are built.
            PrefsHelper.putPref(getApplicationContext(), "pref_update_guide_float", false);
        }

        // The start page is inflated whether or not overlay permission is held, so the list
        // normally has at least this one page.
        view = View.inflate(getApplicationContext(), R.layout.view_guide_float_2, null);
        if (view != null) {
            View start = view.findViewById(R.id.tv_guide_start);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "click_notification_guide_start");
                    if (guideFloatLayout != null) {
                        guideFloatLayout.setVisibility(View.GONE);
                    }
                    // The guide layout is hidden first and the float window shown after it; the
                    // menu visibility refresh is posted for later instead of being run here.
                    FloatManager.getInstance(getApplicationContext()).show();
                    if (guideFloatLayout != null) {
                        // The menu refresh runs on the main thread about 100 ms after show(). If
                        // guideFloatLayout is null, it is skipped.
                        guideFloatLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FloatManager.getInstance(getApplicationContext()).refreshMenuVisibility();
                            }
                        }, 100);
                    }
                }
            });
            guidePages.add(view);
        }
        // A single page means only the start page was added, as happens when overlay permission is
        // missing, so this case is logged as the notification guide.
        if (guidePages.size() == 1) {
            AnalyticsLogger.logEvent(getApplicationContext(), "show_notification_guide");
        }
        return guidePages;
    }

    /**
     * Only drops this activity's reference; the fragment stays attached to the fragment manager.
     */
    private void clearFragment() {
        if (mainFragment != null) {
            mainFragment = null;
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Opens BillingActivity only when all three hold: AppUtils reports a new day, the user is not
     * premium and the launch set launch_sub. Any exception is printed and swallowed, so neither
     * caller, onPermissionRationaleDone nor onPurchasesUpdated, sees a failure from here.
     */
    private void showSubscriptionGuide() {
        try {
            if (AppUtils.isNewDayForSubscription(getApplicationContext())
                    && !PremiumManager.isPremium(getApplicationContext())
                    && launchSub) {
                Intent intent = new Intent();
                intent.setClass(this, BillingActivity.class);
                intent.putExtra("extra_from", "app_guide");
                intent.putExtra("extra_is_sub", PremiumManager.isPremium(getApplicationContext()));
                startActivity(intent);
                AnalyticsLogger.logEvent(getApplicationContext(), "sub_launch_guide");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs while pref_guide_float is true, which is its default. The flag is written false only
     * after the stub inflates and the pager is set up, so later launches skip the guide. A
     * ViewStub leaves the view hierarchy once inflated, so a second call in the same activity
     * would find no stub.
     */
    private void showGuideFloat() {
        boolean isFirstTimeShow = (boolean) PrefsHelper.getPref(getApplicationContext(), "pref_guide_float", true);
        if (!isFirstTimeShow) {
            return;
        }

        guideStub = (ViewStub) findViewById(R.id.guide_float);
        if (guideStub != null) {
            View view = guideStub.inflate();
            if (view == null) {
                return;
            }

            guideFloatLayout = (RelativeLayout) view.findViewById(R.id.guide_float_layout);
            guidePager = (ViewPager) view.findViewById(R.id.float_guide_container);

            ViewListPagerAdapter adapter = new ViewListPagerAdapter();
            // The pages come from buildGuidePages, whose buttons call guidePager; guidePager is
            // already assigned above, so those clicks can reach it.
            adapter.setViews(buildGuidePages());
            guidePager.setAdapter(adapter);

            guideIndicator = (PageIndicatorView) view.findViewById(R.id.guide_indicator);
            guideIndicator.setAnimationType(AnimationType.NONE);
            guideIndicator.setSelectedColor(getResources().getColor(R.color.colorPrimary));
            guideIndicator.setUnselectedColor(getResources().getColor(R.color.dark_gray_guide));

            // Example: without overlay permission the adapter holds one page, so the count is set
            // to 0; with it, three pages give three dots.
            int count = adapter.getCount();
            // 当只有一页的时候，不显示指示器
            if (count <= 1) {
                guideIndicator.setCount(0);
            } else {
                guideIndicator.setCount(count);
            }

            // Keeps the indicator on the selected page and logs forward steps only. Going from
            // page 0 to 1 logs guide_flwin_click_next and from 1 to 2 logs
            // guide_cloflw_click_next. Swiping back logs nothing because lastGuidePage is then
            // larger than position.
            guidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    guideIndicator.setSelection(position);
                    if(lastGuidePage < position){
                        if(position == 1){
                            AnalyticsLogger.logEvent(getApplicationContext(), "guide_flwin_click_next");
                        } else if(position == 2){
                            AnalyticsLogger.logEvent(getApplicationContext(), "guide_cloflw_click_next");
                        }
                    }
                    lastGuidePage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            PrefsHelper.putPref(getApplicationContext(), "pref_guide_float", false);
        }
    }

    /**
     * Asks for a native ad at startup unless PremiumManager reports that ads are removed.
     */
    private void startSetupTask() {
        if (!PremiumManager.shouldRemoveAds(getApplicationContext())) {
            NativeAdManager.getInstance(getApplicationContext()).requestAd(getApplicationContext());
        }
    }

    /**
     * The isRegistered check keeps this idempotent, since EventBus throws if the same subscriber
     * registers twice.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Does nothing once all STORAGE_PERMISSIONS are held. If pref_record_key or pref_sd_key is
     * set, the rationale dialog is shown instead of the system prompt; otherwise the system
     * request goes out with code 6, the code that onPermissionsDenied and onPermissionsGranted
     * handle.
     */
    private void checkStoragePermission() {
        if (!PermissionHelper.hasAllPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            boolean recordOpen = (boolean) PrefsHelper.getPref(getApplicationContext(), "pref_record_key", false);
            boolean sdOpen = (boolean) PrefsHelper.getPref(getApplicationContext(), "pref_sd_key", false);
            if (recordOpen || sdOpen) {
                showStorageRationaleDialog();
            } else {
                if (isMainFlow) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "storage_main_show");
                } else {
                    AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_show");
                }
                PermissionHelper.requestPermissions(this, 6, PermissionHelper.STORAGE_PERMISSIONS);
            }
        }
    }

    /**
     * The dialog is built once and cached in permissionDialog, so later calls only show it and log
     * again. Its click handlers read isMainFlow and the prefs when clicked, not when built, so
     * they follow whatever has changed in the meantime.
     */
    private void showStorageRationaleDialog() {
        if (permissionDialog == null) {
            View contentView = View.inflate(getApplicationContext(), R.layout.dialog_permission_request, null);
            if (contentView == null) {
                return;
            }

            TextView content = (TextView) contentView.findViewById(R.id.content_text);
            content.setText(getString(R.string.storage_permission_title));

            TextView cancel = (TextView) contentView.findViewById(R.id.btn_cancel);
            TextView go = (TextView) contentView.findViewById(R.id.btn_go);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionDialog.dismiss();
                    if (isMainFlow) {
                        AnalyticsLogger.logEvent(getApplicationContext(), "storage_main_refuse_noti_cancel");
                    } else {
                        AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_cancle_noti_cancle");
                    }
                    screen.recorder.utils.ToastMaker.makeText(getApplicationContext(), getString(R.string.storage_cancel_toast), Toast.LENGTH_SHORT).show();
                }
            });
            go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionDialog.dismiss();
                    if (isMainFlow) {
                        AnalyticsLogger.logEvent(getApplicationContext(), "storage_main_refuse_noti_go");
                    } else {
                        AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_cancle_noti_go");
                    }
                    // The prefs are read again at click time: once onPermissionsDenied has set
                    // pref_sd_key, Go opens the app settings instead of asking again.
                    boolean recordOpen = (boolean) PrefsHelper.getPref(getApplicationContext(), "pref_record_key", false);
                    boolean sdOpen = (boolean) PrefsHelper.getPref(getApplicationContext(), "pref_sd_key", false);
                    if (recordOpen || sdOpen) {
                        PermissionHelper.openAppSettings(MainActivity.this);
                    } else {
                        PermissionHelper.requestPermissions(MainActivity.this, 6, PermissionHelper.STORAGE_PERMISSIONS);
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.permission_dialog);
            builder.setView(contentView);
            permissionDialog = builder.create();
            // Outside taps are ignored, and consuming the Back key-up keeps Back from cancelling
            // the dialog, so it closes only through Cancel or Go.
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }
        // The dialog is shown and the event logged on every call, including each repeated denial.
        permissionDialog.show();
        if (isMainFlow) {
            AnalyticsLogger.logEvent(getApplicationContext(), "storage_main_refuse_noti");
        } else {
            AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_cancle_noti");
        }
    }

    /**
     * Runs while pref_show_update_summary is true. The flag is then written false even if the
     * package lookup fails and no dialog appears; only an inflation failure returns before the
     * write.
     */
    private void showUpdateSummary() {
        boolean shouldShowSummary = (boolean) PrefsHelper.getPref(getApplicationContext(), "pref_show_update_summary", true);
        if (shouldShowSummary) {
            PackageInfo packageInfo = null;
            try {
                // A NameNotFoundException leaves packageInfo null, which skips the dialog but
                // still clears the flag below.
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }

            String updateContent = AppUtils.readAssetFile(getApplicationContext(), "release.log");
            if (packageInfo != null) {
                View contentView = View.inflate(getApplicationContext(), R.layout.dialog_update_summary, null);
                if (contentView == null) {
                    return;
                }

                // The dialog is shown before its views are filled in; the texts and the OK handler
                // are set on the already-visible content view.
                Dialog dlg = AppUtils.showCenteredDialog(this, contentView);
                dlg.setCanceledOnTouchOutside(true);
                dlg.setCancelable(true);

                TextView title = (TextView) contentView.findViewById(R.id.title);
                TextView content = (TextView) contentView.findViewById(R.id.content);
                TextView btnOk = (TextView) contentView.findViewById(R.id.btn_ok);

                title.setText(getString(R.string.update_summay_title, packageInfo.versionName));
                content.setText(updateContent);
                btnOk.setText(getString(R.string.ok));

                View drawView = contentView.findViewById(R.id.api_content);
                // INVISIBLE hides api_content but still keeps its space in the layout.
                drawView.setVisibility(View.INVISIBLE);

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
            }

            PrefsHelper.putPref(getApplicationContext(), "pref_show_update_summary", false);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Finishes only this activity when an ExitAppEvent is posted; delivery is on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ExitAppEvent(ExitAppEvent event) {
        finish();
    }

    /**
     * A storage check started by an event switches analytics to the perm_whole names for the rest
     * of this activity's life, then runs the same check as the launch flow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RequestSDPermission(RequestSDPermission event) {
        isMainFlow = false;
        checkStoragePermission();
    }

    /**
     * Hides the float window and starts MainActivity with NEW_TASK and CLEAR_TASK; CLEAR_TASK
     * removes the existing task first, so this instance is destroyed and onCreate runs in a new
     * one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RestartAppEvent(RestartAppEvent event) {
        Log.d("MainActivity", "event bus  RefreshMainPicturePage()");
        try {
            FloatManager.getInstance(getApplicationContext()).hide();
            Intent intent=new Intent();
            intent.setClass(this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For code 6, a true shouldShowRationale result sets pref_sd_key, which sends later checks
     * through the rationale dialog and makes its Go button open the app settings. The refuse event
     * and the dialog follow every denial of code 6, whichever branch ran.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 6:
                if (PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefsHelper.putPref(getApplicationContext(), "pref_sd_key", true);
                    if (isMainFlow) {
                        AnalyticsLogger.logEvent(getApplicationContext(), "storage_main_never_ask");
                    } else {
                        AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_never_ask");
                    }
                }
                if (isMainFlow) {
                    AnalyticsLogger.logEvent(getApplicationContext(), "storage_main_refuse");
                } else {
                    AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_refuse");
                }
                showStorageRationaleDialog();
                break;
            default:
                break;
        }
    }

    /**
     * After a code 6 grant, the current video or picture page is told to reload by an event now
     * that storage can be read; the granted event is logged only when the fragment exists.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 6:
                if (mainFragment != null) {
                    switch (mainFragment.getCurrentPage()) {
                        case VIDEO_PAGE:
                            EventBus.getDefault().post(new RefreshMainVideoPage());
                            break;
                        case PICTURE_PAGE:
                            EventBus.getDefault().post(new RefreshMainPicturePage());
                            break;
                        default:
                            break;
                    }
                    if (isMainFlow) {
                        AnalyticsLogger.logEvent(getApplicationContext(), "storage_main_got");
                    } else {
                        AnalyticsLogger.logEvent(getApplicationContext(), "storage_perm_whole_got");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when the permission rationale step ends; it gives the subscription guide its chance
     * to open under the same conditions as after a billing update.
     */
    public void onPermissionRationaleDone(int requestCode) {
        showSubscriptionGuide();
    }

    @Override
    public void onBillingReady() {

    }

    /**
     * A null or empty list resets all three flags to false; otherwise flags are only ever set to
     * true, so a true from an earlier call stays until an empty list arrives. Example: purchases
     * of sub_year and sr_pro_no_ads set oldSub and oldPremium true and leave newSub as it was,
     * false on the first call.
     */
    @Override
    public void onPurchasesUpdated(List<com.android.billingclient.api.Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            oldSub = false;
            oldPremium = false;
            newSub = false;
        } else {
            for (com.android.billingclient.api.Purchase p : purchases) {
                String sku = p.getSku();
                if (sku.equals("sr_pro_no_ads")) {
                    oldPremium = true;
                }
                if (sku.equals("sub_month")
                        || sku.equals("sub_year")
                        || sku.equals("sub_month_new")
                        || sku.equals("sub_year_new")) {
                    oldSub = true;
                }
                if (sku.equals("sub_month_new_user")
                        || sku.equals("sub_year_new_user")) {
                    newSub = true;
                }
            }
        }

        Log.e("Billing", "mOldSub = " + oldSub + "  mOldPremium = " + oldPremium + "  mNewSub = " + newSub);

        // pref_messages_premium is stored as the int 1 or 0, not as a boolean.
        if (oldPremium) {
            PrefsHelper.putPref(getApplicationContext(), "pref_messages_premium", 1);
        } else {
            PrefsHelper.putPref(getApplicationContext(), "pref_messages_premium", 0);
        }

        PremiumManager.setSubscriber(getApplicationContext(), oldSub);
        PremiumManager.setNewSubscriber(getApplicationContext(), newSub);

        // Child pages are paused only for the older subscriptions or the no-ads purchase; the
        // new_user subscriptions alone do not pause them.
        if (oldSub || oldPremium) {
            if (mainFragment != null) {
                mainFragment.pauseChildPages();
            }
        }

        // The navigation icon and settings page are refreshed after every update, whatever the
        // purchases were, provided the fragment exists.
        if (mainFragment != null) {
            mainFragment.hideNavigationIcon();
            mainFragment.resumeSettingPage();
        }
        showSubscriptionGuide();
    }

    /**
     * Returning true without inflating anything leaves the options menu empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 1001 refreshes the current list page the same way a storage grant does; results
     * that arrive with no fragment are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case 1001:
                if (mainFragment == null) {
                    return;
                }
                switch (mainFragment.getCurrentPage()) {
                    case VIDEO_PAGE:
                        EventBus.getDefault().post(new RefreshMainVideoPage());
                        break;
                    case PICTURE_PAGE:
                        EventBus.getDefault().post(new RefreshMainPicturePage());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back first closes an open action mode in the fragment; the activity's default Back runs only
     * when none was open.
     */
    @Override
    public void onBackPressed() {
        if (mainFragment.dismissActionMode()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Launch extras are read before anything uses them. Billing starts before showFragment, so a
     * purchase callback that arrives first finds mainFragment null and skips the fragment work.
     * The event bus is registered before the storage check, so a RequestSDPermission event can
     * only change the flow after the launch check has begun.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Removes the window background drawable, so only the layout draws the screen.
        getWindow().setBackgroundDrawable(null);

        int startMode = 0;
        boolean isAlias = false;
        boolean firstTime = false;
        int selectTab = 0;
        PushData pushData = null;
        Intent intent = getIntent();
        if (intent != null) {
            launchSub = intent.getBooleanExtra("launch_sub", false);
            startMode = intent.getIntExtra("start_mode", 0);
            firstTime = intent.getBooleanExtra("pref_app_start_first_time", false);
            pushData = intent.getParcelableExtra("push_data");
            intent.getIntExtra("launch_by", 1);
            isAlias = intent.getBooleanExtra("is_alias", false);
            // An alias launch selects tab index 2; every other launch starts on tab 0.
            if(isAlias){
                selectTab = 2;
            }
        }

        if (launchSub) {
            AnalyticsLogger.logEvent(getApplicationContext(), "launch_app");
        }

        instance = this;

        billingManager = new BillingManager(this, this);
        PremiumManager.checkMainlandIp(getApplicationContext());
        startSetupTask();

        // versionChanged also becomes true for a push launch below, and either case stops the
        // splash from showing.
        boolean versionChanged = false;
        boolean newVersion = ScreenSizeUtils.isNewVersion(getApplicationContext());
        if (newVersion) {
            ScreenSizeUtils.saveVersionCode(this);
        }

        PrefsHelper.putPref(getApplicationContext(), "pref_has_new_version_code", newVersion);

        // When the version has changed, the update summary is offered and the
        // VersionChecker_show_whats_new pref is turned off.
        if (ScreenSizeUtils.isVersionChanged(this)) {
            PrefsHelper.putPref(this, "VersionChecker_show_whats_new", false);
            showUpdateSummary();
            versionChanged = true;
        }


        if (pushData != null) {
            PushUtils.showPushWindow(getApplicationContext(), pushData);
            versionChanged = true;
        }

        PremiumManager.checkMainlandIp(getApplicationContext());

        // The float window appears at once only for returning users: overlay permission is held,
        // the guide has already been shown and no YouTube live session is running. First-time
        // users get it from the guide's start button instead.
        if (PermissionHelper.hasOverlayPermission(this)) {
            boolean isFirstGuide = (boolean) PrefsHelper.getPref(getApplicationContext(),
                    "pref_guide_float", true);
            if (!isFirstGuide && !YoutubeManager.getInstance(getApplicationContext()).isLive()) {
                FloatManager.getInstance(getApplicationContext()).show();
            }
        }
        showGuideFloat();

        // Example: a push launch sets versionChanged, so showSplash is false even for a user who
        // still sees ads.
        boolean showSplash = !PremiumManager.shouldRemoveAds(this)
                && !versionChanged && startMode == 0 && !firstTime;
        showFragment(showSplash, selectTab);

        registerEventBus();

        // runOnUiThread called from the UI thread runs its action at once, so the service start
        // and the storage check happen before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScreenRecordService.startRecordService(getApplicationContext(),  false);
                checkStoragePermission();
            }
        });
    }

    /**
     * Releases billing, clears the static instance, detaches the pager and dialog key listeners
     * and unregisters from the event bus, so event posts after destroy no longer reach this
     * object.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearFragment();

        if(billingManager != null){
            billingManager.destroy();
        }

        if (instance != null) {
            instance = null;
        }

        if (guidePager != null) {
            guidePager.setOnPageChangeListener(null);
        }

        unregisterEventBus();

        if (permissionDialog != null) {
            permissionDialog.setOnKeyListener(null);
        }
        permissionDialog = null;
        isMainFlow = true;
    }

    /**
     * setIntent makes later getIntent calls see the newest extras. When the fragment exists,
     * selected_setting takes priority; otherwise the alias flag picks tab 2 or tab 0 as in
     * onCreate. Without a fragment nothing is selected.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("MainActivity", "onNewIntent()   intent = " + intent);

        setIntent(intent);
        if (intent == null) {
            return;
        }

        if (intent.getBooleanExtra("selected_setting", false)) {
            if (mainFragment != null) {
                mainFragment.selectSettingTab();
                return;
            }
        }

        if (mainFragment != null) {
            int selectTab = 0;
            if (intent.getBooleanExtra("is_alias", false)) {
                selectTab = 2;
            }
            mainFragment.selectTab(selectTab);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Passes the system result to PermissionHelper, with this activity as the target for the
     * onPermissionsGranted and onPermissionsDenied callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
