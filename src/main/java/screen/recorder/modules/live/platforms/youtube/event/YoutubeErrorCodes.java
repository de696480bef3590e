package screen.recorder.modules.live.platforms.youtube.event;

/**
 * Posted when a live step failed: errorCodeOne for the audio encoder, errorCodeTwo for the stream
 * state check. Holds the exception when there is one.
 */
public class YoutubeErrorCodes {

    public final int errorCodeOne = 1;
    public final int errorCodeTwo = 2;

    private int errorCode;
    private Exception exception;

    public void handleErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void handleException(Exception exception) {
        this.exception = exception;
    }

}
