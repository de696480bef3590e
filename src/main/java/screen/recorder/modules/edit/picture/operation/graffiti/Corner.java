/*
 * Enumerates four rectangle corners plus an ERROR constant, with no fields or behaviour.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

public enum Corner {
   LEFTTOP,
   RIGHTTOP,
   LEFTBOTTOM,
   RIGHTBOTTOM,
   ERROR
}
