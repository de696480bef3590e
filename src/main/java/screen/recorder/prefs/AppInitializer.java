package screen.recorder.prefs;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Sets up, once per process, what the app's analytics and crash reporting need before they are used.
 */
public class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();
    private boolean initialized;

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application application) {
        if (initialized) {
            return;
        }
        FirebaseApp.initializeApp(application);
        initialized = true;
    }
}
