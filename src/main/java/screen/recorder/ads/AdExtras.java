package screen.recorder.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Extras handed to the native ad requests.
 */
public class AdExtras {
    public static final Map<String, Object> extras = new HashMap<>();
}
