/*
 * Checks the screen shown after a broadcast ends. It reads the chat count from preferences, and
 * the thumbnail path and live address from its intent. It must keep showing the count after the
 * activity is recreated, and open the watch address when its button is pressed.
 */
package screen.recorder.modules.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import screen.recorder.R;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeEndLiveActivity;
import screen.recorder.prefs.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class YoutubeEndLiveTest {

    @Test
    public void showsTheChatCountAfterARotationAndOpensTheWatchUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.putPref(app, "chat_count", 7);
        File thumb = new File(app.getCacheDir(), "thumb.png");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            // A real 4x4 PNG is written so the screen has a decodable image at the path it is
            // given.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, YoutubeEndLiveActivity.class)
                .putExtra("live_address", "https://www.youtube.com/watch?v=bc1").putExtra("video_thumb", thumb.getPath());
        ActivityController<YoutubeEndLiveActivity> screen = Robolectric.buildActivity(YoutubeEndLiveActivity.class, intent).setup();
        assertEquals("7", ((TextView) screen.get().findViewById(R.id.live_comment)).getText().toString());

        // recreate() tears the activity down and builds a new one, as a rotation does, so the
        // count must come back as "7".
        Activity end = screen.recreate().get();
        assertEquals("7", ((TextView) end.findViewById(R.id.live_comment)).getText().toString());
        end.findViewById(R.id.button_enter).performClick();
        Intent view = shadowOf(end).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=bc1", view.getDataString());
        // Opening the watch address must also finish the end screen.
        assertTrue(end.isFinishing());
    }
}
