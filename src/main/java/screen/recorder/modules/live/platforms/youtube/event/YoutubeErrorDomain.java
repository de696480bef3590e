package screen.recorder.modules.live.platforms.youtube.event;

/**
 * Posted when the broadcast and its stream are created and bound.
 */
public class YoutubeErrorDomain {
}
