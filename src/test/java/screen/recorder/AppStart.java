/*
 * Drives the app's start in Robolectric. launch finds the launcher activity, builds it and follows
 * each activity it starts until one stays. The start test lays that screen out at 480×800, saves
 * it as a PNG, and prints its class and visible texts. Other tests reuse visibleTexts to read what
 * a view tree shows.
 */
package screen.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: the launcher activity, then each activity it starts, to the screen that
 * stays. `mvn test -Dtest=AppStart` prints that screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the app's launcher and follows the activities it opens; returns the one that stays. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Every launcher entry of this package that is not an alias sets the class name, so when
        // there are several, the last one wins.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.targetActivity == null) {
                intent.setClassName(intent.getPackage(), info.activityInfo.name);
            }
        }
        Activity activity = null;
        // Allows at most ten hops, which ends a chain of activities that keep starting each other.
        for (int i = 0; i < 10 && intent != null; i++) {
            Activity next = Robolectric.buildActivity(classOf(intent), intent).setup().get();
            intent = shadowOf(next).getNextStartedActivity();
            // The first activity is kept even if it finishes; later ones replace it only while
            // still open. So a splash that finishes after starting the main screen yields the main
            // screen.
            if (activity == null || !next.isFinishing()) {
                activity = next;
            }
            // An intent without a component cannot be mapped to a class for buildActivity, so the
            // chain stops at the last activity built.
            if (intent != null && intent.getComponent() == null) {
                break;
            }
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Texts come in depth-first order, parent before children; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View decor = activity.getWindow().getDecorView();
        // Exact measure specs make the tree fill the 480×800 bitmap it is drawn into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : visibleTexts(decor)) {
            System.out.println("  " + text);
        }
    }
}
