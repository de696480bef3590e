package screen.recorder.modules.live.platforms.youtube.event;

/**
 * Posted when the bound stream reports active, so the broadcast can switch to live.
 */
public class YoutubeErrorDetails {
}
