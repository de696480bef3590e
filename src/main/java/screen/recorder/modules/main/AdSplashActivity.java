package screen.recorder.modules.main;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;

/**
 * Hosts AdSplashFragment, the full-screen splash ad. Skipping the splash closes it.
 */
public class AdSplashActivity extends BaseActivity {

    /**
     * Opens the splash ad; with a view, the ad image moves in from it ("ad_image").
     */
    public static void startWithSharedElement(Activity activity, View sharedView) {
        Intent intent = new Intent(activity, AdSplashActivity.class);
        if (sharedView != null) {
            activity.startActivity(intent,
                    ActivityOptions.makeSceneTransitionAnimation(activity, sharedView, "ad_image").toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_splash);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ad_splash_container, AdSplashFragment.newInstance())
                    .commit();
        }
    }
}
