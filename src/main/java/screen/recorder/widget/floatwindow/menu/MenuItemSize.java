/*
 * Holds the width and height, in pixels, of one float menu row; the height also sizes the row's
 * square icon.
 */
package screen.recorder.widget.floatwindow.menu;

public class MenuItemSize {
    public int width;
    public int height;

    public MenuItemSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
