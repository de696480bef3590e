/*
 * Checks the drawing tools, graffiti, mosaic, stickers and text, by opening each on a generated
 * picture, touching its canvas and reading pixels from what it shows or saves. Each test uses the
 * EditTools helpers in the same order: make a picture, open the tool on its path, drive it with
 * drags and clicks, then wait for the saved result and compare colours with near's tolerance.
 * Native graphics mode is required so drawing really changes pixels.
 */
package screen.recorder.modules.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static screen.recorder.modules.edit.EditTools.click;
import static screen.recorder.modules.edit.EditTools.drag;
import static screen.recorder.modules.edit.EditTools.idle;
import static screen.recorder.modules.edit.EditTools.near;
import static screen.recorder.modules.edit.EditTools.open;
import static screen.recorder.modules.edit.EditTools.picture;
import static screen.recorder.modules.edit.EditTools.result;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import screen.recorder.R;
import screen.recorder.base.image.picker.util.BitmapDecoder;
import screen.recorder.modules.edit.picture.operation.addtext.AddStickerActivity;
import screen.recorder.modules.edit.picture.operation.addtext.AddTextActivity;
import screen.recorder.modules.edit.picture.operation.graffiti.GraffitiActivity;
import screen.recorder.modules.edit.picture.operation.graffiti.MosaicActivity;

/** Graffiti, mosaic, stickers and text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawEditTest {

    /**
     * The tools put their canvas as the first child of a container, so tests reach it by container
     * id.
     */
    private static View child(android.app.Activity a, int container) {
        return ((ViewGroup) a.findViewById(container)).getChildAt(0);
    }

    @Test
    public void aStrokeChangesThePixelsUnderItAndUndoRestoresThem() throws Exception {
        GraffitiActivity graffiti = open(GraffitiActivity.class, picture("draw", 200, 100, "plain"));
        View canvas = child(graffiti, R.id.ga);
        // The canvas may be scaled to fit the view, so s maps picture pixels to view pixels; with
        // a 400-pixel-wide canvas s is 2, and picture point (100, 50) is touched at (200, 100).
        float s = canvas.getWidth() / 200f;
        drag(canvas, 20 * s, 50 * s, 180 * s, 50 * s);
        // The middle of the stroke shows the stroke colour on screen, and after undo the same
        // pixel is white again.
        assertTrue(near(BitmapDecoder.captureBitmap(canvas).getPixel(Math.round(100 * s), Math.round(50 * s)), 0xFF9E9E9E));
        click(graffiti, R.id.remove);
        assertTrue(near(BitmapDecoder.captureBitmap(canvas).getPixel(Math.round(100 * s), Math.round(50 * s)), Color.WHITE));
        // Drawn again after the undo, so the saved picture has exactly one stroke.
        drag(canvas, 20 * s, 50 * s, 180 * s, 50 * s);
        click(graffiti, R.id.confirm);
        Bitmap out = result(graffiti);
        // The saved picture is at picture scale: the stroke is at (100, 50), while (100, 5), far
        // from the stroke, is still white.
        assertTrue(near(out.getPixel(100, 50), 0xFF9E9E9E));
        assertTrue(near(out.getPixel(100, 5), Color.WHITE));
        // the screen still draws until it goes
        BitmapDecoder.captureBitmap(graffiti.getWindow().getDecorView());
    }

    @Test
    public void aPictureThatCannotBeOpenedShowsOneMessageAndClosesGraffiti() throws Exception {
        // A path with no file behind it must close the tool with exactly one toast.
        GraffitiActivity graffiti = open(GraffitiActivity.class, picture("gone", 20, 20, "plain") + ".missing");
        assertTrue(graffiti.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void mosaicBlursTheTouchedPartOnly() throws Exception {
        MosaicActivity mosaic = open(MosaicActivity.class, picture("mosaic", 200, 100, "stripes"));
        View canvas = child(mosaic, R.id.mosaic_container);
        float s = canvas.getWidth() / 200f;
        // A horizontal drag across the middle of the 1-pixel black and white stripes.
        drag(canvas, 20 * s, 50 * s, 180 * s, 50 * s);
        click(mosaic, R.id.mosaic_confirm);
        Bitmap out = result(mosaic);
        int grey = out.getPixel(100, 50);
        // Under the drag the stripes are mixed into grey, so red lies strictly between 60 and 200.
        assertTrue(Color.red(grey) > 60 && Color.red(grey) < 200);
        // Row 2 is far from the drag and keeps its stripes; either of two neighbouring columns may
        // be the black one, which allows a shift of one column.
        assertTrue(near(out.getPixel(100, 2), Color.BLACK) || near(out.getPixel(101, 2), Color.BLACK));
    }

    @Test
    public void aStickerLandsWhereItWasDragged() throws Exception {
        AddStickerActivity sticker = open(AddStickerActivity.class, picture("sticker", 300, 200, "plain"));
        RecyclerView list = sticker.findViewById(R.id.sticker_act_sticker_list);
        // Picks the first sticker in the list, which places it on the container.
        list.getChildAt(0).findViewById(R.id.sticker_item_iv).performClick();
        // Drags the sticker from the centre (150, 100) to (90, 100); afterwards its colour is at
        // (90, 100), and (250, 100) is still plain white.
        drag(child(sticker, R.id.sticker_act_sticker_container), 150, 100, 90, 100);
        click(sticker, R.id.sticker_act_confirm_btn);
        Bitmap out = result(sticker);
        assertTrue(near(out.getPixel(90, 100), 0xFFE53935));
        assertTrue(near(out.getPixel(250, 100), Color.WHITE));
    }

    @Test
    public void aTextIsDrawnIntoTheSavedPicture() throws Exception {
        AddTextActivity text = open(AddTextActivity.class, picture("text", 300, 200, "plain"));
        // The add-text button opens a dialog; its OK button places the typed text on the picture.
        click(text, R.id.tv_add_text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_et_note)).setText("Hi");
        dialog.findViewById(R.id.edit_tv_ok).performClick();
        idle();
        click(text, R.id.iv_confirm);
        Bitmap out = result(text);
        int red = 0;
        int edge = 0;
        // Counts pixels of the text colour, and pixels whose green lies between 90 and 220, which
        // leaves out pure white, whose green is 255, and counts pixels blended between the text
        // and the white picture.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                red += near(out.getPixel(x, y), 0xFFE53935) ? 1 : 0;
                edge += Color.green(out.getPixel(x, y)) > 90 && Color.green(out.getPixel(x, y)) < 220 ? 1 : 0;
            }
        }
        assertTrue(red > 100);
        // smooth letters: their edges blend into the picture
        assertTrue(edge > 20);
        // The text is not drawn in the corner, and the saved picture keeps its 300-pixel width.
        assertFalse(near(out.getPixel(5, 5), 0xFFE53935));
        assertEquals(300, out.getWidth());
    }
}
