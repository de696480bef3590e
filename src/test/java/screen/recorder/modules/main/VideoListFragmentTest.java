/*
 * Checks the video list: newest first, the duration format, tap to play, the empty tip, rename
 * from the row's popup, and delete. setUp resets the database and grants storage. Each test then
 * creates its rows and only afterwards calls start, which hosts the fragment, waits until the
 * adapter holds one more entry than there are videos, and lays out the list so its rows exist as
 * views.
 */
package screen.recorder.modules.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import screen.recorder.R;
import screen.recorder.dao.entity.Video;
import screen.recorder.database.DaoUtil;

@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest {

    /**
     * Set by start, and used by popup and by the assertions.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        ListsFixtures.reset();
        ListsFixtures.app();
    }

    private View start(int rows) throws Exception {
        VideoListFragment fragment = VideoListFragment.newInstance(MainFragment.CurrentPage.VIDEO_PAGE, "Videos", 0, null);
        View root = ListsFixtures.host(fragment).findViewById(android.R.id.content);
        list = root.findViewById(R.id.video_listview);
        // The adapter holds one extra entry beyond the videos, so 2 videos give a count of 3, and
        // an empty folder gives 1.
        ListsFixtures.waitFor(() -> list.getAdapter().getCount() == rows + 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return root;
    }

    /** Opens the row's popup and clicks one of its items. */
    private void popup(int item) {
        // Always opens the popup of row 0, which is the newest video.
        list.getChildAt(0).findViewById(R.id.dh).performClick();
        shadowOf(ListsFixtures.app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void listsTheRecordingNewestFirst() throws Exception {
        // new.mp4 gets the higher id and is inserted last, and it is expected at the top.
        ListsFixtures.video("old.mp4", 1);
        ListsFixtures.video("new.mp4", 2);
        start(2);
        // The row shows the name without its extension: "new.mp4" becomes "new".
        assertEquals("new", ((TextView) list.getChildAt(0).findViewById(R.id.gn)).getText().toString());
        // 65000 ms is 65 s, which is 1 minute 5 seconds, shown as "01:05".
        assertEquals("01:05", ((TextView) list.getChildAt(0).findViewById(R.id.gl)).getText().toString());
        assertEquals("old", ((TextView) list.getChildAt(1).findViewById(R.id.gn)).getText().toString());

        // a tap plays it
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(ListsFixtures.app()).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("new.mp4", ((Video) intent.getParcelableExtra("video")).displayName);
    }

    @Test
    public void emptyFolderShowsTheEmptyTip() throws Exception {
        View root = start(0);
        // The tip can turn visible after the adapter count settles, so this waits for it
        // separately.
        ListsFixtures.waitFor(() -> root.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_layout).getVisibility());
        assertEquals("No videos yet", ((TextView) root.findViewById(R.id.content_text)).getText().toString());
    }

    @Test
    public void renameToAnotherVideosNameKeepsBothFilesAndRows() throws Exception {
        Video beta = ListsFixtures.video("beta.mp4", 3);
        // alpha gets the higher id, so it is row 0, and that is the row whose name the popup
        // renames to "beta".
        Video alpha = ListsFixtures.video("alpha.mp4", 4);
        start(2);
        popup(R.id.ge);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bn)).setText("beta");
        dialog.findViewById(R.id.bf).performClick();
        // Runs any work the confirm click posted before the files and rows are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // only the shown name changes: each row keeps its own file
        assertTrue(new File(alpha.url).exists() && new File(beta.url).exists());
        List<Video> rows = DaoUtil.getAllVideos(ListsFixtures.app());
        // getAllVideos lists alpha's row first, which now shows "beta" but still points at alpha's
        // file.
        assertEquals("beta", rows.get(0).displayName);
        assertEquals(alpha.url, rows.get(0).url);
        assertEquals(beta.url, rows.get(1).url);
    }

    @Test
    public void deleteRemovesTheFileAndTheRow() throws Exception {
        Video video = ListsFixtures.video("clip.mp4", 4);
        start(1);
        popup(R.id.gi);
        // cg confirms the delete dialog opened by item gi.
        ShadowDialog.getLatestDialog().findViewById(R.id.cg).performClick();

        assertFalse(new File(video.url).exists());
        assertTrue(DaoUtil.isVideoDataEmpty(ListsFixtures.app()));
    }
}
