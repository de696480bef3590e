/*
 * Starts outside activities for rating, links, sharing and the feedback e-mail. launch and likeUs
 * both go through openStore, which tries the store app first and falls back to the web page
 * through openLink. The store and link paths start their intents through start, which adds the
 * new-task flag for non-Activity contexts. openLink and emailUs log and swallow
 * ActivityNotFoundException, so the caller sees nothing when no app can handle the intent.
 */
package screen.recorder.modules.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import screen.recorder.R;

/**
 * Opens the store page, links, the share sheet and the feedback e-mail.
 */
public class FeedbackLauncher {

    /**
     * Rating from the app: the app's store page.
     */
    public static void launch(Context context) {
        openStore(context);
    }

    public static void openStore(Context context) {
        String pkg = context.getPackageName();
        try {
            // When no app handles the market: scheme, start throws ActivityNotFoundException and
            // the web URL is opened instead; for package a.b that is the details page with id=a.b.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            openLink(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /**
     * "Like us": the app's store page, where it can be rated.
     */
    public static void likeUs(Activity activity) {
        openStore(activity);
    }

    public static void openLink(Context context, String url) {
        try {
            // Failure is caught here, so when neither a store app nor a browser exists, openStore
            // ends with only a printed stack trace.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void shareApp(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // The chooser lets the user pick the target app, titled with the share title string,
        // rather than going straight to a default handler.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_share_title)));
    }

    /**
     * The feedback e-mail, its text starting with the device line.
     */
    public static void emailUs(Activity activity, String deviceInfo) {
        // ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps; the URI carries no
        // address.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
        // The two line breaks leave room under the device line for the user's own text.
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo + "\n\n");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from an application or service context needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity context starts into its own task without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
