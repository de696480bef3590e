package screen.recorder.modules.live.platforms.youtube.event;

/**
 * Posted when a chat message send has finished.
 */
public class YoutubeErrorReasons {
}
