package screen.recorder.modules.live.platforms.youtube.event;

/**
 * Posted when the broadcast has switched to live.
 */
public class YoutubeErrorInfo {
}
