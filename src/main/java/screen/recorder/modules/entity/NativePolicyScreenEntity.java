/*
 * Holds four public integer fields, each starting at 120, with no logic of its own.
 */
package screen.recorder.modules.entity;

public class NativePolicyScreenEntity {
    public int gp = 120;
    public int ad = 120;
    public int app = 120;
    public int thr = 120;
}
