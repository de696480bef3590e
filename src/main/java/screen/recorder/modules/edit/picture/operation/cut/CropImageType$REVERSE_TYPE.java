package screen.recorder.modules.edit.picture.operation.cut;

/**
 * Only two directions exist: UP_DOWN and LEFT_RIGHT.
 */
public enum CropImageType$REVERSE_TYPE {
    UP_DOWN, LEFT_RIGHT
}
