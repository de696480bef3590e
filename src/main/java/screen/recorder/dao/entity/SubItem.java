/*
 * Pairs an image resource id with a description text; no behaviour.
 */
package screen.recorder.dao.entity;

public class SubItem {
    public int imageRes;
    public String description;
}
