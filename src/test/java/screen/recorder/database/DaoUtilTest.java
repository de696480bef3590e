/*
 * Checks that DaoUtil reads saved video and picture rows back, and drops a video once its file has
 * been deleted.
 */
package screen.recorder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screen.recorder.dao.entity.Picture;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.main.ListsFixtures;

@RunWith(RobolectricTestRunner.class)
public class DaoUtilTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so rows from an earlier test do not add to the counts checked
        // below.
        ListsFixtures.reset();
    }

    @Test
    public void savedRowsAreReadBackWhileTheirFilesExist() throws Exception {
        Context context = ListsFixtures.app();
        // The second argument comes back as the row's id, 7, in the read below.
        Video video = ListsFixtures.video("clip.mp4", 7);
        Picture picture = ListsFixtures.picture("shot.png");

        List<Video> videos = DaoUtil.getAllVideos(context);
        assertEquals(1, videos.size());
        assertEquals(video.url, videos.get(0).url);
        assertEquals("clip.mp4", videos.get(0).displayName);
        assertEquals(7, videos.get(0).id);
        assertEquals(picture.url, DaoUtil.getAllPictures(context).get(0).url);

        // a row whose file is gone is dropped, and its row deleted
        assertTrue(new File(video.url).delete());
        // isVideoDataEmpty agrees with the now-empty list, so it sees the same pruned rows.
        assertTrue(DaoUtil.getAllVideos(context).isEmpty());
        assertTrue(DaoUtil.isVideoDataEmpty(context));
    }
}
