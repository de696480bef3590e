/*
 * Shows the YouTube live-streaming settings screen: rows for resolution, latency and bitrate read
 * their current values from PrefsHelper, and tapping a row opens a radio-button dialog whose
 * choice is written straight back to those preferences and copied into the row's value label. All
 * three pickers reuse one lazily created Dialog, so each opening replaces its content view and
 * dismiss listener, and each dismissal logs the stored value through AnalyticsLogger. A logout
 * button asks for confirmation, then disconnects the LocationClientManager, clears the saved
 * account name, notifies YoutubeCreateLiveActivity and closes the screen. A cover image path can
 * be picked from the media store and handed to YoutubeManager.
 */
package screen.recorder.modules.live.platforms.youtube.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.location.LocationClientManager;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.modules.live.platforms.youtube.YoutubeAccountUtils;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;

/**
 * The activity itself is the click listener for every settings row and the back and logout
 * buttons, so onClick dispatches on the view id.
 */
public class YoutubeSettingActivity extends BaseActivity implements OnClickListener {
    /**
     * Created on first use by getSettingDialog and then shared by the resolution, latency and
     * bitrate pickers; only one picker can be showing at a time.
     */
    private Dialog settingDialog;

    /**
     * The four row layouts are kept as fields so onDestroy can drop the click listeners set on
     * them.
     */
    private RelativeLayout resolutionLayout;
    private RelativeLayout latencyLayout;
    private RelativeLayout bitrateLayout;
    private RelativeLayout coverLayout;

    /**
     * Value labels on the rows; the picker listeners rewrite them as soon as the user checks a
     * different option, so the screen matches the preferences without reloading.
     */
    private TextView resolutionText;
    private TextView latencyText;
    private TextView bitrateText;
    /**
     * Stays null unless initViews found a non-empty account name, which is why the logout handler
     * checks it before clearing.
     */
    private TextView accountText;

    /**
     * Lazily builds the single Dialog with the my_dialog style and hands the same instance back on
     * every later call.
     */
    private Dialog getSettingDialog(){
        if(settingDialog == null){
            settingDialog = new Dialog(this, R.style.my_dialog);
        }
        return settingDialog;
    }

    /**
     * Fills each settings row, which shares the same child ids icon, text and text_value, with its
     * icon and title, then loads the stored values into the value labels. Must run after
     * setContentView, since every lookup goes through findViewById.
     */
    private void initViews(){
        // Back button
        findViewById(R.id.back_img).setOnClickListener(this);
        // logout
        findViewById(R.id.logout_btn).setOnClickListener(this);

        // resolution
        resolutionLayout = findViewById(R.id.setting_resolution);
        resolutionLayout.setOnClickListener(this);
        ImageView imageView = resolutionLayout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.icon_ic_resolution_24dp);
        TextView textView = resolutionLayout.findViewById(R.id.text);
        textView.setText(R.string.initials_res_title);
        resolutionText = resolutionLayout.findViewById(R.id.text_value);
        resolutionText.setVisibility(View.VISIBLE);

        // latency
        latencyLayout = findViewById(R.id.setting_latency);
        latencyLayout.setOnClickListener(this);
        imageView = latencyLayout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.icon_ic_latency_24dp);
        textView = latencyLayout.findViewById(R.id.text);
        textView.setText(R.string.live_settinglist_latency);
        latencyText = latencyLayout.findViewById(R.id.text_value);
        latencyText.setVisibility(View.VISIBLE);

        // bitrate
        bitrateLayout = findViewById(R.id.setting_bitrate);
        bitrateLayout.setOnClickListener(this);
        imageView = bitrateLayout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.icon_ic_traffic_24dp);
        textView = bitrateLayout.findViewById(R.id.text);
        textView.setText(R.string.initials_videobr_title);
        bitrateText = bitrateLayout.findViewById(R.id.text_value);
        bitrateText.setVisibility(View.VISIBLE);

        // cover (hidden, not clickable)
        coverLayout = findViewById(R.id.setting_cover);
        // The cover row is hidden and gets no click listener here, so the setting_cover branch in
        // onClick is reached only if that changes.
        coverLayout.setVisibility(View.GONE);
        imageView = coverLayout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.icon_ic_cover_24dp);
        textView = coverLayout.findViewById(R.id.text);
        textView.setText(R.string.settings_title_stream_cover_photo);

        // logout button
        final RelativeLayout logoutLayout = findViewById(R.id.setting_logout);
        imageView = logoutLayout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_account_circle_24dp);
        textView = logoutLayout.findViewById(R.id.text);
        textView.setText(R.string.settings_social_accounts);
        //hide more icon
        View rightIconView = logoutLayout.findViewById(R.id.iv_more_icon);
        rightIconView.setVisibility(View.INVISIBLE);
        TextView accountTextView = logoutLayout.findViewById(R.id.acc_value);
        LocationClientManager manager = LocationClientManager.getInstance(getApplicationContext());
        String accountName = manager.getAccountName();
        // The account label is shown, and remembered in accountText, only when the manager reports
        // a name; otherwise it keeps its layout visibility and accountText stays null.
        if(!TextUtils.isEmpty(accountName)){
            accountText = accountTextView;
            accountTextView.setText(accountName);
            accountTextView.setVisibility(View.VISIBLE);
        }
             
        // Defaults 720, "low" and 2500 match the defaults the picker listeners fall back to. The
        // casts assume the width and bitrate keys were stored as Integer, as the pickers do.
        int width = (Integer) PrefsHelper.getPref(getApplicationContext(), "pref_live_resolution_width_key", 720);
        String latency = (String) PrefsHelper.getPref(getApplicationContext(), "pref_live_latency_key", "low");
        int bitrate = (Integer) PrefsHelper.getPref(getApplicationContext(), "pref_live_rate_key", 2500);
        // Any stored latency other than exactly "low", including "normal", shows the normal label.
        if("low".equals(latency)){
            latencyText.setText(R.string.live_settinglist_low);
        }else{
            latencyText.setText(R.string.live_settinglist_normal);
        }
        // The label is built from the stored width alone, for example width 720 gives "720p" and
        // bitrate 2500 gives "2500kbps".
        resolutionText.setText(String.valueOf(width) + "p");
        bitrateText.setText(String.valueOf(bitrate) + "kbps");
    }

    private void showLogoutDialog(){
        final LocationClientManager manager = LocationClientManager.getInstance(getApplicationContext());
        // Without a connected manager the button does nothing and no dialog appears.
        if(manager == null || !manager.isConnected()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.live_disconnect_message);
        builder.setCancelable(true);
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Confirming closes the dialog, disconnects, blanks the stored account
                        // name by saving an empty string, clears the visible label if one was
                        // shown, logs the logout, tells YoutubeCreateLiveActivity through its
                        // static hook and finally finishes this screen.
                        dialog.cancel();
                        manager.disconnect();
                        YoutubeAccountUtils.setAccountName(getApplicationContext(), "");
                        if (accountText != null) accountText.setText("");
                        AnalyticsLogger.logEvent(getApplicationContext(), "live_logout_youtube");
                        YoutubeCreateLiveActivity.onAccountLogout();
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Styles whichever dialog is passed: a 30 percent dim behind it, a fixed width from the
     * setting_dialog_width dimension, height wrapping its content, centered. A null dialog is
     * ignored.
     */
    private void applyDialogWindowStyle(Dialog dialog){
        if(dialog != null){
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Plain assignment replaces every flag already on the window with FLAG_DIM_BEHIND
            // alone.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.dimAmount = 0.3f;
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.setting_dialog_width);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Opens the bitrate picker. Its options map to 4500, 2500, 1000, 750 and 400 kbps at
     * radio-group positions 0 through 4.
     */
    private void showBitrateDialog(){
        // Inflated with the application context and no parent; a null result stops before the
        // dialog is touched.
        View dialogView = View.inflate(getApplicationContext(), R.layout.live_bitrate_setting_layout, null);
        if(dialogView == null){
            return;
        }
        // The shared dialog is reused, so setContentView swaps out whatever picker it held before.
        final Dialog dialog = getSettingDialog();
        dialog.setContentView(dialogView);
        applyDialogWindowStyle(dialog);
        dialog.setCanceledOnTouchOutside(true); // close dialog when touching outside
        dialog.show();

        RadioGroup pickerGroup = dialogView.findViewById(R.id.bd_radio_group);
        // The saved position is used directly as the child index in the radio group, so it relies
        // on the layout listing the buttons in the same order as the switch below. The default 1
        // selects the 2500 kbps button.
        int index = (Integer) PrefsHelper.getPref(getApplicationContext(), "pref_live_rate_selected_item", 1);
        // getChildAt returns null for an index outside the group, in which case nothing is
        // preselected.
        RadioButton savedButton = (RadioButton) pickerGroup.getChildAt(index);
        if(savedButton != null) savedButton.setChecked(true);
        // The listener is attached after the preselection, so opening the dialog does not itself
        // write preferences or change the label.
        pickerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId){
                // If the checked id matches none of the cases, 2500 kbps and index 0 are what get
                // written.
                int bitrate = 2500;
                int index = 0;
                int selected = group.getCheckedRadioButtonId();
                switch (selected){
                    // For example, checking the 1000 kbps button stores index 2 and bitrate 1000,
                    // and the row label becomes "1000kbps".
                    case R.id.rb_killerweb_bitrate_4500kbps:
                        bitrate = 4500;
                        index = 0;
                        break;
                    case R.id.rb_killerweb_bitrate_2500kbps:
                        bitrate = 2500;
                        index = 1;
                        break;
                    case R.id.rb_killerweb_bitrate_1000kbps:
                        bitrate = 1000;
                        index = 2;
                        break;
                    case R.id.rb_killerweb_bitrate_750kbps:
                        bitrate = 750;
                        index = 3;
                        break;
                    case R.id.rb_killerweb_bitrate_400kbps:
                        bitrate = 400;
                        index = 4;
                        break;
                }
                if(bitrateText != null){
                    bitrateText.setText(String.valueOf(bitrate) + "kbps");
                }
                // Both the button position and the bitrate are saved on every change, so reopening
                // the picker and initViews both see the new choice.
                PrefsHelper.putPref(getApplicationContext(), "pref_live_rate_selected_item", index);
                PrefsHelper.putPref(getApplicationContext(), "pref_live_rate_key", bitrate);
            }
        });
        View dialogCloseView = dialogView.findViewById(R.id.back_img);
        dialogCloseView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss(); // dismiss dialog when click close button
            }
        });
        // Setting this replaces the dismiss listener left by any earlier picker on the shared
        // dialog. It logs the bitrate stored at dismissal, whether or not the user changed it.
        dialog.setOnDismissListener(new OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                Bundle bundle = new Bundle();
                int bitrate = (Integer) PrefsHelper.getPref(getApplicationContext(), "pref_live_rate_key", 2500);
                bundle.putInt("bitrate", bitrate);
                AnalyticsLogger.logEventWithParams(getApplicationContext(), "bitrates_changed", bundle);
            }
        });

    }

    /**
     * Opens the latency picker, which stores either "low" or "normal" under the latency key.
     */
    private void showLatencyDialog(){
        View dialogView = View.inflate(getApplicationContext(), R.layout.live_latency_setting_layout, null);
        if(dialogView == null){
            return;
        }
        final Dialog dialog = getSettingDialog();
        dialog.setContentView(dialogView);
        applyDialogWindowStyle(dialog);
        dialog.setCanceledOnTouchOutside(true); //close dialog when touching outside
        dialog.show();

        RadioGroup pickerGroup = dialogView.findViewById(R.id.bd_radio_group);
        // As with bitrate, the saved position indexes the radio group's children directly; the
        // default 1 is the position the listener records for the low option.
        int index = (Integer) PrefsHelper.getPref(getApplicationContext(), "pref_live_latency_selected_item", 1);
        RadioButton savedButton = (RadioButton) pickerGroup.getChildAt(index);
        if(savedButton != null) savedButton.setChecked(true);
        pickerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId){
                String latency = "low";
                // Positions are reversed relative to the labels' order in code: low is saved as
                // index 1 and normal as index 0.
                int index = 0;
                int selected = group.getCheckedRadioButtonId();
                switch (selected){
                    case R.id.rb_low:
                        latency = "low";
                        index = 1;
                        break;
                    case R.id.rb_normal:
                        latency = "normal";
                        index = 0;
                        break;
                }
                if(latencyText != null){
                    if(latency == "low"){
                        latencyText.setText(R.string.live_settinglist_low);
                    }else{
                        latencyText.setText(R.string.live_settinglist_normal);
                    }
                }
                // The string saved here is what initViews compares against "low" when the screen
                // is rebuilt.
                PrefsHelper.putPref(getApplicationContext(), "pref_live_latency_selected_item", index);
                PrefsHelper.putPref(getApplicationContext(), "pref_live_latency_key", latency);
            }
        });
        View dialogCloseView = dialogView.findViewById(R.id.back_img);
        dialogCloseView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss(); // dismiss dialog when click close button
            }
        });
        dialog.setOnDismissListener(new OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                // The event name is built from the stored value, giving "latency_low" or
                // "latency_normal" for the two values the picker writes.
                Object latency = PrefsHelper.getPref(getApplicationContext(), "pref_live_latency_key", "low");
                AnalyticsLogger.logEvent(getApplicationContext(), "latency_" + latency);
            }
        });

    }

    /**
     * Opens the resolution picker, which saves both a width and a height for portrait streaming,
     * from 1080 by 1920 down to 240 by 426.
     */
    private void showResolutionDialog(){
        View dialogView = View.inflate(getApplicationContext(), R.layout.live_resolution_setting_layout, null);
        if(dialogView == null){
            return;
        }

        final Dialog dialog = getSettingDialog();
        dialog.setContentView(dialogView);
        applyDialogWindowStyle(dialog);
        dialog.setCanceledOnTouchOutside(true); // close dialog when touching outside
        dialog.show();

        RadioGroup pickerGroup = dialogView.findViewById(R.id.bd_radio_group);
        // The default position 1 corresponds to 720p in the switch below; positions run from 1080p
        // at 0 to 240p at 4.
        int index = (Integer) PrefsHelper.getPref(getApplicationContext(), "pref_live_resolution_selected_item", 1);
        RadioButton savedButton = (RadioButton) pickerGroup.getChildAt(index);
        if(savedButton != null) savedButton.setChecked(true);
        pickerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId){
                int width = 720;
                int height = 1280;
                int index = 0;
                int selected = group.getCheckedRadioButtonId();
                // For example, checking 480p stores index 2, width 480 and height 854, and the row
                // label becomes "480p". An unmatched id leaves 720 by 1280 with index 0.
                switch (selected){
                    case R.id.rb_videores_240p:
                        width = 240;
                        height = 426;
                        index = 4;
                        break;
                    case R.id.rb_videores_360p:
                        width = 360;
                        height = 640;
                        index = 3;
                        break;
                    case R.id.rb_videores_480p:
                        width = 480;
                        height = 854;
                        index = 2;
                        break;
                    case R.id.rb_videores_720p:
                        width = 720;
                        height = 1280;
                        index = 1;
                        break;
                    case R.id.rb_videores_1080p:
                        width = 1080;
                        height = 1920;
                        index = 0;
                        break;
                }
                if(resolutionText != null){
                    resolutionText.setText(String.valueOf(width) + "p");
                }
                // Three separate writes; the height key is read back only by the dismiss logger on
                // this screen.
                PrefsHelper.putPref(getApplicationContext(), "pref_live_resolution_selected_item", index);
                PrefsHelper.putPref(getApplicationContext(), "pref_live_resolution_width_key", width);
                PrefsHelper.putPref(getApplicationContext(), "pref_live_resolution_height_key", height);
            }
        });
        View dialogCloseView = dialogView.findViewById(R.id.back_img);
        dialogCloseView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss(); // dismiss dialog when click close button
            }
        });
        dialog.setOnDismissListener(new OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                Bundle bundle = new Bundle();
                // Defaults 720 by 1280 match the listener's fallback values.
                int width = (Integer) PrefsHelper.getPref(getApplicationContext(), "pref_live_resolution_width_key", 720);
                int height = (Integer) PrefsHelper.getPref(getApplicationContext(), "pref_live_resolution_height_key", 1280);
                bundle.putInt("width", width);
                bundle.putInt("height", height);
                AnalyticsLogger.logEventWithParams(getApplicationContext(), "liveresolution_changed", bundle);
            }
        });
    }

    /**
     * Launches the system image picker; the request code 100 is the one onActivityResult checks
     * for. Any launch failure is printed and swallowed.
     */
    private void pickCoverImage(){
        try{
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 100);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the image picker with data attached is handled; everything
        // else just passes through to the superclass.
        if(requestCode == 100 && resultCode == RESULT_OK && data != null){
            try{
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // get the cursor
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if(cursor == null){
                    return;
                }
                // Only the first row of the query is used, and its DATA column is taken as the
                // file path.
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String path = cursor.getString(columnIndex);
                // The path goes straight to YoutubeManager as the stream thumbnail; any exception
                // in this block is printed and the thumbnail is left unchanged.
                YoutubeManager.getInstance(getApplicationContext()).setVideoThumb(path);
                cursor.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View view){
        // Back logs an event before finishing; logout, resolution, bitrate and latency open their
        // dialogs; the cover id logs and opens the image picker; other ids are ignored.
        switch(view.getId()){
            case R.id.back_img:
                AnalyticsLogger.logEvent(getApplicationContext(), "live_setting_back");
                finish();
                break;

            case R.id.logout_btn:
                showLogoutDialog();
                break;

            case R.id.setting_resolution:
                showResolutionDialog();
                break;

            case R.id.setting_bitrate:
                showBitrateDialog();
                break;

            case R.id.setting_latency:
                showLatencyDialog();
                break;

            case R.id.setting_cover:
                AnalyticsLogger.logEvent(getApplicationContext(), "live_setting_cover");
                pickCoverImage();
                break;

            default:
                break;                
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, which looks up every row by id.
        setContentView(R.layout.live_settings_layout);
        initViews();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Drops the click listeners on the four rows, each guarded in case initViews never
        // assigned it.
        if(null!=resolutionLayout)resolutionLayout.setOnClickListener(null);
        if(null!=bitrateLayout)bitrateLayout.setOnClickListener(null);
        if(null!=latencyLayout)latencyLayout.setOnClickListener(null);
        if(null!=coverLayout)coverLayout.setOnClickListener(null);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
}
