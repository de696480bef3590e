/*
 * Hands out one shared AsyncHttpClient, created lazily on the first call. The method is
 * synchronized so that concurrent first calls still get the same instance.
 */
package screen.recorder.common.net.http.client;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The app's one HTTP client.
 */
public class HttpClientProvider {

    private static AsyncHttpClient client;

    public static synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }
}
