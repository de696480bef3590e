package screen.recorder.prefs;

/**
 * Channel of the App.
 *
 */

public class ChannelHolder {

    private static String channel; // Initialized to null

    /**
     * This class never assigns channel, so callers must handle a null result.
     */
    public static String getChannel() {
        return channel;
    }
}
