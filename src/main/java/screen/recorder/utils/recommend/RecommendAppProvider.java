/*
 * Loads the recommended apps from a bundled JSON asset and picks one to show, optionally skipping
 * apps already on the device. getRecommendApp parses the asset again on every call through
 * getRecommendApps, then asks isAppInstalled about each candidate in file order.
 */
package screen.recorder.utils.recommend;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The recommended apps, read from the asset "recommend_apps.json": a JSON array of objects with
 * packageName, title, description, iconUrl and url.
 */
public class RecommendAppProvider {

    public static List<RecommendAppInfo> getRecommendApps(Context context) {
        List<RecommendAppInfo> apps = new ArrayList<>();
        try (InputStream in = context.getAssets().open("recommend_apps.json")) {
            // available() is taken as the whole asset's size, and a single read fills the buffer.
            // read returns -1 on an empty asset; Math.max turns that into an empty string, and
            // parsing an empty string throws.
            byte[] bytes = new byte[in.available()];
            int read = in.read(bytes);
            JSONArray array = new JSONArray(new String(bytes, 0, Math.max(read, 0), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                RecommendAppInfo info = new RecommendAppInfo();
                // optString gives an empty string for a missing key, so no field is left null.
                info.packageName = item.optString("packageName");
                info.title = item.optString("title");
                info.description = item.optString("description");
                info.iconUrl = item.optString("iconUrl");
                info.url = item.optString("url");
                apps.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apps;
    }

    /**
     * The first recommended app; with skipInstalled, the first one not installed. Null if none.
     */
    public static RecommendAppInfo getRecommendApp(Context context, boolean skipInstalled) {
        for (RecommendAppInfo info : getRecommendApps(context)) {
            // Passes enabledOnly as false, so a disabled but installed app still counts as
            // installed and is skipped.
            if (!skipInstalled || !isAppInstalled(context, info.packageName, false)) {
                return info;
            }
        }
        return null;
    }

    /**
     * @param enabledOnly count a disabled app as not installed
     */
    public static boolean isAppInstalled(Context context, String packageName, boolean enabledOnly) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            boolean enabled = context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
            return !enabledOnly || enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
