/*
 * Six pen-mode constants with no fields or behaviour of their own.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

public enum DrawStatus {
   PEN_NORMAL,
   PEN_WATER,
   PEN_CRAYON,
   PEN_COLOR_BIG,
   PEN_ERASER,
   PEN_STAMP
}
