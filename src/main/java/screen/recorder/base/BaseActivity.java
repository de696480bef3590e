package screen.recorder.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Leaves the splash page at once: the screen closes.
     */
    public void skipSplash() {
        finish();
    }
}
