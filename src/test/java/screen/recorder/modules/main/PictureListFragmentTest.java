/*
 * Checks the picture grid: a tap opens the preview with the tapped picture, and a long press
 * followed by share sends a FileProvider URI that reads the file's current bytes. setUp resets the
 * database, creates two pictures, hosts the fragment, reloads, waits until two pictures are
 * counted, then measures and lays out the grid so it has child views to click.
 */
package screen.recorder.modules.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screen.recorder.R;
import screen.recorder.dao.entity.Picture;

@RunWith(RobolectricTestRunner.class)
public class PictureListFragmentTest {

    private Picture first;
    private PictureListFragment fragment;
    private AppCompatActivity host;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        ListsFixtures.reset();
        first = ListsFixtures.picture("first.png");
        ListsFixtures.picture("second.png");
        // The arguments are the page, its title, the index 1 and null.
        fragment = PictureListFragment.newInstance(MainFragment.CurrentPage.PICTURE_PAGE, "Pictures", 1, null);
        host = ListsFixtures.host(fragment);
        fragment.reloadPictures();
        grid = host.findViewById(R.id.gridview);
        ListsFixtures.waitFor(() -> fragment.getPictureCount() == 2);
        // Without a measure and layout pass the grid creates no children, and getChildAt would
        // return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    /** Grid position of the older picture: the header row takes the first numColumns positions. */
    private int firstPosition() {
        // With 3 columns, positions 0 to 2 are header, the newer picture sits at 3, and first is
        // at 3 + 1 = 4.
        return grid.getNumColumns() + 1;
    }

    @Test
    public void tapOnAPictureOpensItsPreview() {
        // The child index is the position minus the first visible position, because the grid only
        // holds views for visible positions.
        grid.performItemClick(grid.getChildAt(firstPosition() - grid.getFirstVisiblePosition()), firstPosition(), 0);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PicturePreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(first.url, ((Picture) intent.getParcelableExtra("picture")).url);
    }

    @Test
    public void longPressAndShareSendsAUriThatOpens() throws Exception {
        // The long-click listener is called directly to select the picture.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(firstPosition() - grid.getFirstVisiblePosition()), firstPosition(), 0);
        byte[] bytes = {1, 2, 3, 4};
        // The file is rewritten after it is selected, so the byte check proves the URI reads the
        // file as it is now.
        Files.write(new File(first.url).toPath(), bytes);
        fragment.onShareClick();

        // The started intent is a wrapper, and the send intent inside it is carried under
        // EXTRA_INTENT.
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // The authority must match the app's FileProvider declaration for the URI to resolve.
        assertEquals("screen.recorder.fileProvider", uris.get(0).getAuthority());
        try (InputStream in = host.getContentResolver().openInputStream(uris.get(0))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
