package screen.recorder.widget.floatwindow.menu;

/**
 * One button of a FloatMenuGroup: an id, its icon and what a tap does.
 */
public abstract class FloatMenuItem {
    public int id;
    public int drawableRes;

    public FloatMenuItem(int id, int drawableRes) {
        this.id = id;
        this.drawableRes = drawableRes;
    }

    public abstract void onAction();
}
