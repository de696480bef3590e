/*
 * Names two flip directions: vertical (up-down) and horizontal (left-right).
 */
package screen.recorder.modules.edit.picture.operation.cut;

public enum ReverseType {
    UP_DOWN, LEFT_RIGHT
}
