/*
 * Declares an empty interface in the graffiti package, with no methods.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

public interface GraffitiCallback {
}
