package screen.recorder.modules.live.platforms.youtube.event;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

/**
 * Posted when creating the broadcast failed; holds the API error, or null for other failures.
 */
public class ApiErrorHolder {

    private GoogleJsonResponseException error;

    public void setException(GoogleJsonResponseException error) {
        this.error = error;
    }

    public GoogleJsonResponseException getError() {
        return error;
    }
}
