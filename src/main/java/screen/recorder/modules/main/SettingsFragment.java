/*
 * Settings page that reads its values from preferences, shows them, and writes each change back at
 * once: record mode and shake switch from their listeners, frame rate and quality through a
 * single-choice dialog that refreshes the shown values. Frame rate and quality are stored as raw
 * numbers, the quality in bits per second from the Mbit/s list. Rows for the save folder, FAQ and
 * About open other screens. A recommended app passed in the arguments is listed unless ads are
 * removed, and callers can place, hide or clear the ad and recommendation views later.
 */
package screen.recorder.modules.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;

import screen.recorder.R;
import screen.recorder.base.BaseFragment;
import screen.recorder.modules.settings.AboutActivity;
import screen.recorder.modules.settings.FaqActivity;
import screen.recorder.modules.settings.FeedbackLauncher;
import screen.recorder.modules.settings.FileManagerSDActivity;
import screen.recorder.modules.settings.RecommendAdapter;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.prefs.PremiumManager;
import screen.recorder.storage.FileUtils;
import screen.recorder.utils.recommend.RecommendAppInfo;

/**
 * Settings tab: the recording settings that the recorder reads (record mode, frame rate, quality,
 * shake to stop), the save folder, FAQ and About, the recommended app and the page's native ad.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Values stored as pref_record_mode.
     */
    private static final int RECORD_MODE_STANDARD = 0;
    private static final int RECORD_MODE_BASICS = 1;
    /**
     * Choices for pref_video_frame_key, in frames per second.
     */
    private static final int[] FRAME_RATES = {5, 10, 15, 20, 25, 30, 40, 50, 60};
    /** Video quality in Mbit/s; stored in bit/s as pref_video_quality_key (5 Mbit/s = 5242880). */
    private static final float[] QUALITIES = {1f, 1.5f, 2f, 3f, 4f, 5f, 8f, 12f};

    private TextView frameRateText;
    private TextView qualityText;
    private TextView savePathText;
    private ViewGroup recommendContainer;
    private ViewGroup recommendList;
    private RecommendAdapter recommendAdapter;
    private RecommendAppInfo recommendAppInfo;

    /**
     * The current page and recommended app travel in the arguments bundle.
     */
    public static SettingsFragment newInstance(MainFragment.CurrentPage currentPage, String title, int position,
                                               RecommendAppInfo recommendAppInfo) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setTitle(title);
        fragment.setPosition(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_page", currentPage);
        bundle.putParcelable("recommend_info_menu", recommendAppInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        RadioGroup modeGroup = view.findViewById(R.id.rg_mode);
        int mode = (int) PrefsHelper.getPref(activity, "pref_record_mode", RECORD_MODE_STANDARD);
        // Any stored value other than RECORD_MODE_BASICS shows as standard.
        modeGroup.check(mode == RECORD_MODE_BASICS ? R.id.rb_mode_basics : R.id.rb_mode_standard);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Written on every change, with no save step.
                PrefsHelper.putPref(activity, "pref_record_mode",
                        checkedId == R.id.rb_mode_basics ? RECORD_MODE_BASICS : RECORD_MODE_STANDARD);
            }
        });

        CompoundButton shakeSwitch = view.findViewById(R.id.shake);
        shakeSwitch.setChecked((boolean) PrefsHelper.getPref(activity, "pref_enable_shake_key", false));
        shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.putPref(activity, "pref_enable_shake_key", isChecked);
            }
        });

        frameRateText = view.findViewById(R.id.frame_rate_value);
        qualityText = view.findViewById(R.id.quality_value);
        savePathText = view.findViewById(R.id.save_path_value);
        recommendContainer = view.findViewById(R.id.recommend_app);
        recommendList = view.findViewById(R.id.recommend_list);
        // One click handler serves all five rows and tells them apart by id in onClick.
        for (int id : new int[]{R.id.frame_rate, R.id.quality, R.id.audio_file_path, R.id.faq, R.id.about}) {
            view.findViewById(id).setOnClickListener(this);
        }
        showValues();

        // No arguments or no entry leaves recommendAppInfo null and the list empty.
        recommendAppInfo = getArguments() != null ? (RecommendAppInfo) getArguments().getParcelable("recommend_info_menu") : null;
        recommendAdapter = new RecommendAdapter(activity);
        // Users for whom ads are removed get no recommended app.
        if (recommendAppInfo != null && !PremiumManager.shouldRemoveAds(activity)) {
            recommendAdapter.setApps(Collections.singletonList(recommendAppInfo));
        }
        showRecommendApps();
        // the billing answer at start may come before this page exists
        applyDefaultResolution();
    }

    @Override
    public void onResume() {
        super.onResume();
        // savePathText is null before initView binds the views; after that the values are reread
        // each time the page resumes, for instance after returning from the save folder screen.
        if (savePathText != null) {
            showValues();
        }
    }

    private void showValues() {
        // 30 is shown when no frame rate has been stored.
        frameRateText.setText(getString(R.string.settings_fps, (int) PrefsHelper.getPref(activity, "pref_video_frame_key", 30)));
        int bps = (int) PrefsHelper.getPref(activity, "pref_video_quality_key", 5242880);
        // 1048576 bit/s make 1 Mbit/s here, so the default 5242880 shows as 5 and 1572864 as 1.5.
        qualityText.setText(getString(R.string.settings_mbps, formatMbps(bps / 1048576f)));
        savePathText.setText(FileUtils.getSaveDirPath(activity));
    }

    private static String formatMbps(float mbps) {
        // Whole numbers lose the trailing ".0": 5.0 gives "5", 1.5 gives "1.5".
        return mbps == (int) mbps ? String.valueOf((int) mbps) : String.valueOf(mbps);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.frame_rate) {
            String[] labels = new String[FRAME_RATES.length];
            // -1 leaves no item checked when the stored value is not in the list.
            int checked = -1;
            int current = (int) PrefsHelper.getPref(activity, "pref_video_frame_key", 30);
            for (int i = 0; i < FRAME_RATES.length; i++) {
                labels[i] = getString(R.string.settings_fps, FRAME_RATES[i]);
                // List values are distinct, so at most one index matches.
                checked = FRAME_RATES[i] == current ? i : checked;
            }
            choose(R.string.settings_frame_rate, labels, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrefsHelper.putPref(activity, "pref_video_frame_key", FRAME_RATES[which]);
                }
            });
        } else if (id == R.id.quality) {
            String[] labels = new String[QUALITIES.length];
            int checked = -1;
            int current = (int) PrefsHelper.getPref(activity, "pref_video_quality_key", 5242880);
            for (int i = 0; i < QUALITIES.length; i++) {
                labels[i] = getString(R.string.settings_mbps, formatMbps(QUALITIES[i]));
                // Compares in bit/s, matching how choices are stored: 1.5 becomes (int)(1.5 *
                // 1048576) = 1572864.
                checked = (int) (QUALITIES[i] * 1048576) == current ? i : checked;
            }
            choose(R.string.settings_quality, labels, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes QUALITIES in the same order as the labels.
                    PrefsHelper.putPref(activity, "pref_video_quality_key", (int) (QUALITIES[which] * 1048576));
                }
            });
        } else if (id == R.id.audio_file_path) {
            startActivity(new Intent(activity, FileManagerSDActivity.class));
        } else if (id == R.id.faq) {
            startActivity(new Intent(activity, FaqActivity.class));
        } else if (id == R.id.about) {
            startActivity(new Intent(activity, AboutActivity.class));
        }
    }

    /**
     * A single tap commits: the handler stores the choice, the page refreshes its values and the
     * dialog closes, with no OK button.
     */
    private void choose(int title, String[] labels, int checked, final DialogInterface.OnClickListener onChosen) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onChosen.onClick(dialog, which);
                        showValues();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showRecommendApps() {
        // The rows are rebuilt from the adapter each time, so clearing the adapter and calling
        // this empties the list.
        recommendList.removeAllViews();
        for (int i = 0; i < recommendAdapter.getCount(); i++) {
            final RecommendAppInfo app = (RecommendAppInfo) recommendAdapter.getItem(i);
            // A null convertView makes the adapter build a new row.
            View row = recommendAdapter.getView(i, null, recommendList);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row opens the url of the app captured for that row.
                    FeedbackLauncher.openLink(activity, app.url);
                }
            });
            recommendList.addView(row);
        }
    }

    /**
     * Shows the page's native ad view, taking it from the page that showed it before.
     */
    public void attachRecommendView(View adView) {
        // Ignored before the views exist, for a null view, or when ads are removed.
        if (recommendContainer == null || adView == null || PremiumManager.shouldRemoveAds(activity)) {
            return;
        }
        // A view can have only one parent, so it is taken off its old container before being added
        // here.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // The container holds at most this one ad view.
        recommendContainer.removeAllViews();
        recommendContainer.addView(adView);
        recommendContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the native ad view (the ad was clicked and is released).
     */
    public void hideRecommendContainer() {
        // Null before initView; then the call does nothing.
        if (recommendContainer != null) {
            recommendContainer.removeAllViews();
            recommendContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A paying user sees no recommended apps.
     */
    public void clearRecommendAdapter() {
        // Null before initView; then the call does nothing.
        if (recommendAdapter != null) {
            recommendAdapter.clearData();
            showRecommendApps();
        }
    }

    /**
     * 1080p is for premium users: without premium a stored 1080p goes back to the default 720p.
     */
    public void applyDefaultResolution() {
        // Returns when the fragment has no activity, and for premium users who keep 1080p.
        if (activity == null || PremiumManager.isPremium(activity)) {
            return;
        }
        // Only a stored width of 1080 is reset; with no width stored the default 720 leaves
        // everything untouched.
        if ((int) PrefsHelper.getPref(activity, "pref_video_resolution_width_key", 720) == 1080) {
            // The selected item index, width and height are written together so the three stay
            // consistent: item 1 with 720 x 1280.
            PrefsHelper.putPref(activity, "pref_video_resolution_selected_item_key", 1);
            PrefsHelper.putPref(activity, "pref_video_resolution_width_key", 720);
            PrefsHelper.putPref(activity, "pref_video_resolution_height_key", 1280);
        }
    }
}
