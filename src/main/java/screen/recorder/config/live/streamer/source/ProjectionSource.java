package screen.recorder.config.live.streamer.source;

import android.media.projection.MediaProjection;

/**
 * The screen to record: the MediaProjection that the user granted.
 */
public class ProjectionSource {
    private final MediaProjection projection;

    public ProjectionSource(MediaProjection projection) {
        this.projection = projection;
    }

    public MediaProjection getProjection() {
        return projection;
    }
}
