/*
 * Covers the picture picker and the editor with its crop, rotate, flip, filter and frame tools,
 * checking sizes and pixels of what each tool saves and that saving from the editor stores a row
 * and opens the preview. A one-row content provider registered under the media authority feeds the
 * picker, so its grid always shows a single picture at a known path. The tool tests use the
 * EditTools helpers in order: write a picture, open the tool, click, then wait for the saved
 * result.
 */
package screen.recorder.modules.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static screen.recorder.modules.edit.EditTools.click;
import static screen.recorder.modules.edit.EditTools.idle;
import static screen.recorder.modules.edit.EditTools.near;
import static screen.recorder.modules.edit.EditTools.open;
import static screen.recorder.modules.edit.EditTools.picture;
import static screen.recorder.modules.edit.EditTools.result;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import screen.recorder.R;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.dao.entity.Picture;
import screen.recorder.database.DaoUtil;
import screen.recorder.modules.edit.picture.operation.cut.CropActivity;
import screen.recorder.modules.edit.picture.operation.filter.FilterActivity;
import screen.recorder.modules.edit.picture.operation.photoframe.PhotoFrameActivity;
import screen.recorder.modules.edit.picture.operation.revolve.RevolveActivity;
import screen.recorder.modules.edit.picture.picker.ui.ImageEditActivity;
import screen.recorder.modules.edit.picture.picker.ui.ImagesGridActivity;
import screen.recorder.modules.main.PicturePreviewActivity;

/** The picker, the editor and its tools crop, rotate, flip, filter and frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditTest {

    /** MediaStore with one picture. */
    public static class FakeMedia extends ContentProvider {
        /**
         * Set by each test before the provider is registered, since every query answers with this
         * path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the uri and selection, the answer is one row of path, "pick.png" and 1; the
         * projection must name exactly three columns, or MatrixCursor rejects the row.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{path, "pick.png", 1L});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickingAPictureOpensTheEditorOnIt() throws Exception {
        FakeMedia.path = picture("pick", 64, 64, "plain");
        // Registers the provider under the authority "media" so the picker's query reaches it.
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The repository starts the grid activity from the host; the test then builds that exact
        // intent.
        PictureRepository.getInstance().openPictureEdit(host, false);
        ImagesGridActivity grid = Robolectric.buildActivity(ImagesGridActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("All pictures", ((TextView) grid.findViewById(R.id.title_TV)).getText().toString());
        GridView cells = grid.findViewById(R.id.gv_show_photo);
        // The grid's adapter builds the cell directly, and tapping its thumbnail selects the
        // picture and opens the editor.
        cells.getAdapter().getView(0, null, cells).findViewById(R.id.thumbnail).performClick();
        assertEquals(ImageEditActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        assertEquals(FakeMedia.path, PictureRepository.getInstance().getSelectedImages().get(0).path);
    }

    @Test
    public void theGridShowsThePicturesAgainWhenItsViewIsBuiltAgain() throws Exception {
        FakeMedia.path = picture("again", 64, 64, "plain");
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        ImagesGridActivity grid = Robolectric.buildActivity(ImagesGridActivity.class).setup().get();
        idle();
        FragmentManager fm = grid.getSupportFragmentManager();
        Fragment picker = fm.findFragmentById(R.id.fragment_container);
        // Detaching and attaching the picker fragment destroys and rebuilds its view; the grid
        // must then still show the single picture.
        fm.beginTransaction().detach(picker).commitNow();
        fm.beginTransaction().attach(picker).commitNow();
        assertEquals(1, ((GridView) grid.findViewById(R.id.gv_show_photo)).getCount());
    }

    @Test
    public void cropReturnsASmallerPicture() throws Exception {
        CropActivity crop = open(CropActivity.class, picture("crop", 200, 100, "halves"));
        click(crop, R.id.iv_ok);
        Bitmap out = result(crop);
        // Confirming the crop without moving its bounds still yields a picture smaller than 200 by
        // 100 in both directions.
        assertTrue(out.getWidth() < 200 && out.getHeight() < 100);
        // the screen still draws until it goes
        BitmapDecoder.captureBitmap(crop.getWindow().getDecorView());
    }

    @Test
    public void rotateSwapsWidthAndHeightAtFullSize() throws Exception {
        RevolveActivity rotate = open(RevolveActivity.class, picture("rotate", 1200, 900, "halves"));
        // One quarter turn of the 1200 by 900 picture gives 900 by 1200; the large size checks
        // that the saved result is not scaled down.
        click(rotate, R.id.rotate_left_okay);
        click(rotate, R.id.rotate_okay_btn);
        Bitmap out = result(rotate);
        assertEquals(900, out.getWidth());
        assertEquals(1200, out.getHeight());
        // the screen still draws until it goes
        BitmapDecoder.captureBitmap(rotate.getWindow().getDecorView());
    }

    @Test
    public void flipMirrorsThePixels() throws Exception {
        RevolveActivity flip = open(RevolveActivity.class, picture("flip", 200, 100, "halves"));
        // After this button the blue right half is found at x 20 and the red at x 180, so the
        // columns are mirrored left to right.
        click(flip, R.id.flip_vertical_btn);
        click(flip, R.id.rotate_okay_btn);
        Bitmap out = result(flip);
        assertTrue(near(out.getPixel(20, 50), Color.BLUE));
        assertTrue(near(out.getPixel(180, 50), Color.RED));
    }

    @Test
    public void filterChangesTheColours() throws Exception {
        FilterActivity filter = open(FilterActivity.class, picture("filter", 200, 100, "halves"));
        // The filter moves the red half away from red to a colour near rgb(91, 76, 61).
        click(filter, R.id.item_filter_instant);
        click(filter, R.id.item_filter_confirm);
        Bitmap out = result(filter);
        assertFalse(near(out.getPixel(50, 50), Color.RED));
        assertTrue(near(out.getPixel(50, 50), Color.rgb(91, 76, 61)));
        // the screen still draws until it goes
        BitmapDecoder.captureBitmap(filter.getWindow().getDecorView());
    }

    @Test
    public void frameIsDrawnOverThePicture() throws Exception {
        PhotoFrameActivity frame = open(PhotoFrameActivity.class, picture("frame", 200, 100, "halves"));
        // Frame item 5 puts its colour at the border pixel (3, 50), while inside the frame the red
        // and blue halves keep their colours.
        click(frame, R.id.item_5);
        click(frame, R.id.ivOK);
        Bitmap out = result(frame);
        assertTrue(near(out.getPixel(3, 50), 0xFF8E24AA));
        assertTrue(near(out.getPixel(60, 50), Color.RED));
        assertTrue(near(out.getPixel(140, 50), Color.BLUE));
    }

    @Test
    public void saveKeepsTheEditAsARowAndOpensThePreview() throws Exception {
        String path = picture("save", 200, 100, "halves");
        // The editor reads its picture from the repository's selection, so it is cleared and set
        // to one picture first.
        PictureRepository.getInstance().clearSelectedImages();
        PictureRepository.getInstance().addSelectedImage(0, new PictureItem(path, "save.png", 0));
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        idle();
        RecyclerView tools = editor.findViewById(R.id.picker_gallery_recycler);
        // The fifth tool in the list opens the crop tool on the selected path through a request
        // for a result.
        tools.getChildAt(4).performClick();
        Intent toCrop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(path, toCrop.getStringExtra("picture_path"));
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
        idle();
        click(crop, R.id.iv_ok);
        result(crop);
        // The crop's own result intent is handed back to the editor, as the system would on the
        // crop's return.
        shadowOf(editor).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        click(editor, R.id.saveButton);
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(PicturePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Saving hands the preview a Picture whose url names an existing file starting with edit_,
        // stores a matching row in the database and closes the editor.
        Picture saved = preview.getParcelableExtra("picture");
        assertTrue(new File(saved.url).getName().startsWith("edit_") && new File(saved.url).exists());
        assertTrue(DaoUtil.getAllPictures(editor).stream().anyMatch(p -> saved.url.equals(p.url)));
        assertTrue(editor.isFinishing());
    }
}
