/*
 * Shows the summary screen after a YouTube live broadcast ends. onCreate reads the live address
 * and thumbnail URL from the launching intent, using the address as the image source when no
 * thumbnail is given. It then shows the comment count stored under "chat_count" and loads the
 * image with Glide. The enter button opens the live address in whatever app handles ACTION_VIEW,
 * and both buttons close the screen.
 */
package screen.recorder.modules.live.platforms.youtube.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import screen.recorder.utils.ToastMaker;

import screen.recorder.R;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.config.Logger;

public class YoutubeEndLiveActivity extends Activity implements View.OnClickListener {

    private ImageView closeButton;
    /**
     * Comes from the "live_address" extra and stays null if the intent lacks it. It is used both
     * as the link opened by the enter button and as the thumbnail fallback.
     */
    private String liveAddress;
    private String thumbUrl;
    private int commentCount;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Any exception from parsing the address or starting the viewer, such as having no app
            // that can handle the URI, only shows a toast. The screen finishes whether or not the
            // viewer opened.
            case R.id.button_enter:
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(liveAddress);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastMaker.makeText(this, getString(R.string.open_facebook_failed_prompt), Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            case R.id.close_button:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_youtube_live);
        Intent intent = getIntent();
        if (intent != null) {
            liveAddress = intent.getStringExtra("live_address");
            thumbUrl = intent.getStringExtra("video_thumb");
        }
        // Covers both a missing and an empty "video_thumb" extra, so Glide is then given the live
        // address itself.
        if (TextUtils.isEmpty(thumbUrl)) {
            thumbUrl = liveAddress;
        }
        // Defaults to 0 when unset. It is reset to 0 in onDestroy once the screen is closed (not
        // when it is only recreated), so each end screen shows only the count gathered since the
        // last one closed.
        commentCount = (int) PrefsHelper.getPref(getApplicationContext(), "chat_count", 0);
        Logger.log("CaptureScreenRecorder", "amAddress = " + liveAddress + "\n" +
                "mCommentCount = " + commentCount + "\n" +
                "mThumbUrl = " + thumbUrl);
        findViewById(R.id.button_enter).setOnClickListener(this);
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.live_comment)).setText(String.valueOf(commentCount));

        ImageView thumbView = findViewById(R.id.facebook_live_thumb_bg);
        // Only exceptions thrown while building the request are caught here, because Glide reports
        // load failures later on its own. thumbnail(0.2f) first shows a copy at 20% of the full
        // size while the full image loads.
        try {
            RequestBuilder<Drawable> builder = Glide.with(this).load(thumbUrl);
            builder.thumbnail(0.2f);
            builder.into(thumbView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            PrefsHelper.putPref(getApplicationContext(), "chat_count", 0);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        closeButton = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
