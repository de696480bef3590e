/*
 * Checks the player opened on clip.mp4, with other.mp4 as the only other recording. setUp resets
 * the database, creates other.mp4 and then clip.mp4, and starts the player with clip in the video
 * extra. The tests cover what the player shows and lists, and a delete that removes the file and
 * the row and then moves on to the remaining video.
 */
package screen.recorder.modules.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import screen.recorder.R;
import screen.recorder.dao.entity.Video;
import screen.recorder.database.DaoUtil;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    private VideoPlayActivity activity;
    private Video clip;

    @Before
    public void setUp() throws Exception {
        ListsFixtures.reset();
        ListsFixtures.video("other.mp4", 1);
        clip = ListsFixtures.video("clip.mp4", 2);
        Intent intent = new Intent(ListsFixtures.app(), VideoPlayActivity.class).putExtra("video", clip);
        activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheRecordingAndListsTheOthers() {
        assertEquals("clip.mp4", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
        ListView list = activity.findViewById(R.id.list_view);
        // Header views are subtracted, so the remaining single entry is other.mp4.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void deleteRemovesTheFileAndRowAndPlaysTheNext() {
        activity.findViewById(R.id.video_delete).performClick();
        // del_text_ok confirms the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.del_text_ok).performClick();

        assertFalse(new File(clip.url).exists());
        assertEquals(1, DaoUtil.getAllVideos(activity).size());
        // With clip.mp4 gone, the player's title changes to the only recording left.
        assertEquals("other.mp4", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
    }
}
