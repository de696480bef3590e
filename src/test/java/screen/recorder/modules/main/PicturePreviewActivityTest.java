/*
 * Exercises the picture preview opened on b.png, the middle of three pictures: where it opens, the
 * info dialog before the list loads, editing, renaming and deleting. setUp resets the database,
 * creates a.png, b.png and c.png in that order, starts the activity with b in the picture extra,
 * and waits until the pager holds all three.
 */
package screen.recorder.modules.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import screen.recorder.R;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.dao.entity.Picture;
import screen.recorder.database.DaoUtil;
import screen.recorder.modules.edit.picture.picker.ui.ImageEditActivity;

@RunWith(RobolectricTestRunner.class)
public class PicturePreviewActivityTest {

    private PicturePreviewActivity activity;
    private Picture chosen;

    @Before
    public void setUp() throws Exception {
        ListsFixtures.reset();
        ListsFixtures.picture("a.png");
        chosen = ListsFixtures.picture("b.png");
        ListsFixtures.picture("c.png");
        Intent intent = new Intent(ListsFixtures.app(), PicturePreviewActivity.class).putExtra("picture", chosen);
        activity = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.vp_gallery_vp);
        ListsFixtures.waitFor(() -> pager.getAdapter().getCount() == 3);
    }

    @Test
    public void opensAtTheChosenPicture() {
        // b.png is second of the three created, so the pager opens at index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_gallery_vp)).getCurrentItem());
        assertEquals("b.png", ((TextView) activity.findViewById(R.id.pic_title)).getText().toString());
    }

    @Test
    public void tapBeforeTheListLoadsShowsTheChosenPicture() throws Exception {
        // the picture query is held back until after the tap
        List<Runnable> query = new ArrayList<>();
        // The executor stores each task instead of running it, so the picture list stays unloaded
        // until the tasks are run by hand.
        ShadowPausedAsyncTask.overrideExecutor(query::add);
        Intent intent = new Intent(ListsFixtures.app(), PicturePreviewActivity.class).putExtra("picture", chosen);
        PicturePreviewActivity early = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
        early.findViewById(R.id.pic_menu).performClick();
        // The info dialog shows the chosen picture's path, taken from the intent extra, because no
        // list has loaded yet.
        assertEquals("Location:" + chosen.url, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_location)).getText().toString());

        // Runs the held queries, then waits for the pager to fill and checks that it still lands
        // on the chosen picture.
        query.forEach(Runnable::run);
        ViewPager pager = early.findViewById(R.id.vp_gallery_vp);
        ListsFixtures.waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void editOpensTheEditorWithThePicture() {
        activity.findViewById(R.id.pic_edit).performClick();
        assertEquals(ImageEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The editor reads its input from the PictureRepository singleton, so the chosen path must
        // be its first selected image.
        assertEquals(chosen.url, PictureRepository.getInstance().getSelectedImages().get(0).path);
    }

    @Test
    public void renameToAnotherPicturesNameKeepsBothFilesAndRows() {
        activity.findViewById(R.id.pic_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_edit)).setText("c");
        // The rename to "c" is confirmed with c.png already present beside it.
        dialog.findViewById(R.id.confirm).performClick();

        // only the title and the row's name change: b.png and c.png both stay
        assertEquals("c", ((TextView) activity.findViewById(R.id.pic_title)).getText().toString());
        assertTrue(new File(chosen.url).exists() && new File(new File(chosen.url).getParent(), "c.png").exists());
        List<Picture> rows = DaoUtil.getAllPictures(activity);
        // Rows come back in creation order here, so index 1 is b's row.
        assertEquals(chosen.url, rows.get(1).url);
        assertEquals("c", rows.get(1).displayName);
        // Three distinct urls mean no two rows now point at the same file.
        assertEquals(3, rows.stream().map(p -> p.url).distinct().count());
    }

    @Test
    public void deleteRemovesThePicture() {
        activity.findViewById(R.id.pic_delete).performClick();
        // ok confirms the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        assertFalse(new File(chosen.url).exists());
        assertEquals(2, DaoUtil.getAllPictures(activity).size());
        // With its picture gone, the preview closes itself.
        assertTrue(activity.isFinishing());
    }
}
