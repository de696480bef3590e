/*
 * Turns a string into a sticker bitmap, using a chosen font, size, color and bold or italic style.
 * renderText sets up the text paint, splits the text on newlines and, when a width limit is set,
 * breaks each line that is too wide into chunks of characters. It then sizes a new bitmap to the
 * widest line and the number of lines, draws each line on its own baseline and refreshes the
 * parent's corner geometry. The setters only store values, so refresh has to be called for a
 * change to show.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextSticker extends StickerItem {

    private String fontName;
    private String text;
    /**
     * Also the line height: baselines are placed textSize px apart.
     */
    private int textSize = 90;//in pixel
    private int textColor = Color.BLACK;
    private boolean bold = false;
    private boolean italic = false;
    private int maxWidth = -1;//-1: no limit
    private Context context;
    public TextSticker(Context context, String text, int maxWidth, int x, int y, Bitmap rotateIcon, Bitmap deleteIcon) {
        super(text);
        this.context = context;
        this.text = text;
        this.maxWidth = maxWidth;
        this.position.x = x;
        this.position.y = y;

        this.rotateIcon = rotateIcon;
        this.deleteIcon = deleteIcon;

        renderText();
    }

    public TextSticker() {}

    /**
     * Field initializers run before the constructor body, so this paint already exists when the
     * constructor calls renderText.
     */
    Paint textPaint = new Paint();

    private String insertLineBreaks(String text, int chars){
        char[] str = text.toCharArray();
        StringBuffer sb = new StringBuffer();
        int count = 0;
        for (int i = 0; i < str.length; i++) {
            // Characters below 0xff count as one unit and all others as two, so wide scripts break
            // after about half as many characters.
            if(str[i] < 0xff){
                count ++;
            }
            else{
                count += 2;
            }
            sb.append(str[i]);
            // Example: "abcdef" with chars 2 gives "ab\ncd\nef\n"; when chars is 0 every character
            // ends up on its own line.
            if (count >= chars) {
                sb.append("\n");
                count = 0;
            }
        }
        return sb.toString();
    }

    private String[] wrapLines(String[] lines){
        // A null result tells renderText to keep the lines as they were split.
        if(maxWidth == -1 || lines == null || lines.length == 0){
            return null;
        }
        try {
            Rect bounds = new Rect();
            List<String> linesWrapped = new ArrayList<>();
            for(String line : lines){
                textPaint.getTextBounds(line, 0, line.length(), bounds);
                int lineWidth = bounds.width();
                if(lineWidth > maxWidth){
                    // Rounds lineWidth/maxWidth up, e.g. width 250 with limit 100 gives 3
                    // segments, so a 12-character line is cut every 4 units.
                    int segments = (lineWidth % maxWidth == 0 ? (lineWidth / maxWidth) : (lineWidth / maxWidth + 1));
                    String wrapedLines = insertLineBreaks(line, line.length() / segments);
                    // split drops the trailing empty string left by a final break.
                    linesWrapped.addAll(Arrays.asList(wrapedLines.split("\n")));//one line -> multiple lines
                }
                else{
                    linesWrapped.add(line);//use original
                }
            }
            return linesWrapped.toArray(new String[linesWrapped.size()]);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void refresh() {
        renderText();
    }

    public Typeface getTypeface(){
        Typeface typeface = Typeface.DEFAULT;
        if(fontName != null){
            // Only these names are loaded from the fonts asset folder; any other name keeps the
            // default typeface.
            if("pacifico".equals(fontName)
                    || "inglobal".equals(fontName)
                    || "bubblerone".equals(fontName)
                    || "caviardreams".equals(fontName)
                    || "bernardomoda".equals(fontName)
                    || "windsong".equals(fontName)){
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
            }
        }
        // The three checks exclude one another, so at most one style is applied on top of the base
        // typeface.
        if(bold && !italic){
            typeface = Typeface.create(typeface, Typeface.BOLD);
        }
        if(italic && !bold){
            typeface = Typeface.create(typeface, Typeface.ITALIC);
        }
        if(italic && bold){
            typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
        }
        return typeface;
    }

    public void renderText(){
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(getTypeface());
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setDither(true);
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        String[] lines = text.split("\n");
        String[] linesWrapped = wrapLines(lines);
        if(linesWrapped != null){
            lines = linesWrapped;
        }
        int maxLineWidth = 0;
        for(String line : lines){
            int width = (int) textPaint.measureText(line);
            if(width > maxLineWidth){
                maxLineWidth = width;
            }
        }
        // Keeps the width at least 1 px, e.g. for empty text, since a bitmap needs a positive
        // size.
        if(maxLineWidth < 1){
            maxLineWidth = 1;
        }
        if(bitmap != null){
            // Frees the old bitmap's pixels before the field is replaced.
            bitmap.recycle();
        }
        // Height gives each line textSize px, plus 50 px below the last baseline.
        bitmap = Bitmap.createBitmap(maxLineWidth, textSize * lines.length + 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);
        for (int i = 1; i <= lines.length; i++) {
            // Line i is drawn with its baseline at textSize*i, so the first baseline lies one text
            // size below the top.
            canvas.drawText(lines[i - 1], 0, textSize * i, textPaint);
        }
        // The bitmap's size changed, so the corners used for hit tests and handles have to be
        // recomputed.
        recalculateDiagonal();
    }

    public void setColor(int color){
        this.textColor = color;
    }

    public void setText(String text){
        this.text = text;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }
}
