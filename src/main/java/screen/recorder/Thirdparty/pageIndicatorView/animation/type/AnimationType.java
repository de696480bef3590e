package screen.recorder.Thirdparty.pageIndicatorView.animation.type;

/**
 * How the selected dot moves to the next one; the app uses no animation.
 */
public enum AnimationType {
    NONE
}
