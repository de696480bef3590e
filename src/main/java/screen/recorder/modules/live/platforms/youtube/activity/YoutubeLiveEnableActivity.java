package screen.recorder.modules.live.platforms.youtube.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import screen.recorder.R;

/**
 * Tells how to enable live streaming on the YouTube channel, opened when YouTube refuses to create
 * a broadcast because the channel can't stream yet.
 */
public class YoutubeLiveEnableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_live_enable);
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
