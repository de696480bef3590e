/*
 * Shows the about screen: it fills in the app version, wires each row to a FeedbackLauncher action
 * followed by an AnalyticsLogger event, and marks whether an update is flagged. onCreate binds the
 * views and reads the stored "pref_has_new_version_code" flag into hasNewVersion. onResume then
 * uses that flag to set the check-version row's clickability, the badge and the status text, so it
 * depends on onCreate having bound statusText, newVersionBadge and checkVersionItem first.
 * getDeviceInfo builds a bracketed device summary that only the email action uses.
 */
package screen.recorder.modules.settings;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.utils.AppUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private TextView statusText;
    private TextView newVersionBadge;
    private RelativeLayout checkVersionItem;
    /**
     * onCreate overwrites this with the stored preference, which defaults to false, so the initial
     * true only holds until onCreate finishes.
     */
    private boolean hasNewVersion = true;

    /**
     * Joins model, API level, display size and version name into one bracketed line, e.g. a device
     * with API 30, a 1080 by 2340 display and version 1.2 ends in "/ 30 / 1080x2340 / 1.2]". Any
     * exception is printed and leaves the empty string, so callers get a non-null value either
     * way.
     */
    private String getDeviceInfo() {
        String deviceInfo = "";
        try {
            int apiLevel;
            String deviceName;
            String version;
            String screenSize = "";
            apiLevel = Build.VERSION.SDK_INT;
            deviceName = Build.MODEL;
            version = AppUtils.getVersionName(this);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width comes first, e.g. widthPixels 1080 and heightPixels 2340 give "1080x2340".
            screenSize = dm.widthPixels + "x" + dm.heightPixels;
            StringBuffer infoBuffer = new StringBuffer();
            infoBuffer.append("[Screen Recorder");
            infoBuffer.append(" / ");
            infoBuffer.append("Android");
            infoBuffer.append(" : ");
            infoBuffer.append(" / ");
            infoBuffer.append(deviceName);// 机型
            infoBuffer.append(" / ");
            infoBuffer.append(apiLevel);// sdk版本 or API Level
            infoBuffer.append(" / ");
            infoBuffer.append(screenSize);// 分辨率
            infoBuffer.append(" / ");
            infoBuffer.append(version);// 应用版本号
            infoBuffer.append("]");
            deviceInfo = infoBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Each action is paired with its own analytics event
        // name, and the web row only logs its event.
        switch (v.getId()) {
            case R.id.about_back:
                finish();
                break;
            case R.id.share_us:
                // The store listing URL is handed to the share action as the text to share.
                FeedbackLauncher.shareApp(this, "https://play.google.com/store/apps/details?id=screen.recorder");
                AnalyticsLogger.logEvent(getApplicationContext(), "about_share");
                break;
            case R.id.rate_us:
                // Rate and check-new-version both open the store page with the application
                // context; only the logged event differs.
                FeedbackLauncher.openStore(getApplicationContext());
                AnalyticsLogger.logEvent(getApplicationContext(), "about_rate_us");
                break;
            case R.id.like_us:
                FeedbackLauncher.likeUs(this);
                AnalyticsLogger.logEvent(getApplicationContext(), "about_like_us");
                break;
            case R.id.email_us:
                // The email action gets the summary from getDeviceInfo.
                FeedbackLauncher.emailUs(this, getDeviceInfo());
                AnalyticsLogger.logEvent(getApplicationContext(), "about_email_us");
                break;
            case R.id.web_us:
                AnalyticsLogger.logEvent(getApplicationContext(), "about_website");
                break;
            case R.id.check_new_version:
                FeedbackLauncher.openStore(getApplicationContext());
                AnalyticsLogger.logEvent(getApplicationContext(), "about_check_new_version");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_about_layout);
        // 显示自己的Link
        TextView linkText = (TextView) findViewById(R.id.about_link);
        linkText.setMovementMethod(LinkMovementMethod.getInstance()); //否则点击无反应
        findViewById(R.id.share_us).setOnClickListener(this);
        findViewById(R.id.rate_us).setOnClickListener(this);
        findViewById(R.id.like_us).setOnClickListener(this);
        findViewById(R.id.email_us).setOnClickListener(this);
        findViewById(R.id.web_us).setOnClickListener(this);
        findViewById(R.id.about_back).setOnClickListener(this);
        // version
        TextView versionText = (TextView) findViewById(R.id.ScreenRecorderVersionNameId);
        String version = AppUtils.getVersionName(getApplicationContext());
        // The layout's own text stays in place when the version name is empty.
        if (!TextUtils.isEmpty(version)) {
            versionText.setText(version);
        }
        checkVersionItem = (RelativeLayout) findViewById(R.id.check_new_version);
        checkVersionItem.setOnClickListener(this);
        statusText = (TextView) findViewById(R.id.new_version_status);
        newVersionBadge = (TextView) findViewById(R.id.new_version_icon);
        // A missing preference reads as false. The cast expects the helper to return a Boolean for
        // this key.
        hasNewVersion = (boolean) PrefsHelper.getPref(this, "pref_has_new_version_code", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the flag on every resume. The row only accepts clicks when an update is
        // flagged, and INVISIBLE keeps the badge's space so the row layout does not shift.
        if (hasNewVersion) {
            checkVersionItem.setClickable(true);
            newVersionBadge.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(R.string.screen_recorder_new_version_available_text));
        } else {
            checkVersionItem.setClickable(false);
            newVersionBadge.setVisibility(View.INVISIBLE);
            statusText.setText(getResources().getString(R.string.screen_recorder_already_latest_version_text));
        }
    }

}
