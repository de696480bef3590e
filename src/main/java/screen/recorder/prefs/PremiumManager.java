/*
 * Decides whether the app hides ads or treats the user as premium, using flags in the default
 * SharedPreferences plus device signals. shouldRemoveAds walks an ordered chain and returns at the
 * first hit, logging most hits through AnalyticsLogger: purchase, subscription, an installed
 * package that forces ads on, missing Play Services, phone country or language, a stored app flag,
 * and a stored IP flag. checkMainlandIp is the only writer of the IP flag shown; it queries a
 * server asynchronously at most once per 7 seconds. As a result, shouldRemoveAds sees an IP result
 * only after an earlier check's response has arrived. isPremium repeats just the first three
 * checks, without logging.
 */
package screen.recorder.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import cz.msebera.android.httpclient.Header;

import screen.recorder.common.net.http.client.HttpClientProvider;
import screen.recorder.utils.AppUtils;

public class PremiumManager {

    public static void checkMainlandIp(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing timestamp reads as 0, so the first call passes the gap test below.
        long prevTime = preferences.getLong("pref_check_mainland_ip_time", 0);
        long curTime = System.currentTimeMillis();
        int interValPeriod = 7000;
        // Math.abs also lets the check run after the clock moves back by more than 7 seconds.
        // Example: stored 10000 and now 15000 gives 5000, so the check is skipped. Now 18000 gives
        // 8000, so it proceeds.
        if (Math.abs(prevTime - curTime) > interValPeriod) {
            // The time is saved before the request is sent. A failed or slow request therefore
            // still holds off the next attempt for 7 seconds.
            preferences.edit().putLong("pref_check_mainland_ip_time", curTime).apply();

            AsyncHttpClient mClient = HttpClientProvider.getClient();
            mClient.setEnableRedirects(true);
            // The same 7000 also serves as the client timeout in milliseconds.
            mClient.setTimeout(interValPeriod);
            // The check's address is a setting (system property "ip.check.url"); the tests point it at this machine.
            mClient.get(System.getProperty("ip.check.url", "https://ip-check.example/check_ip.php"), new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    // Only logs; the stored IP flag keeps its previous value, and the saved
                    // timestamp still throttles the next attempt.
                    Log.w("PrimeManager", " check ip onFailure " + responseBody + " throwable: " + error.getMessage());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    Log.v("PrimeManager", "  check ip onFailure " + responseBody);
                    // The body is read as two colon-separated parts with the country second.
                    // "x:CN" sets the flag true after lowercasing, and "x:us" sets it false.
                    if (!TextUtils.isEmpty(responseBody)) {
                        String[] segments = responseBody.split(":");
                        // Any other shape leaves the stored flag unchanged. "a:b:c" has three
                        // parts, and "x:" has one because split drops trailing empty strings.
                        if (segments.length == 2) {
                            String country = segments[1];
                            String prefKey = "pref_has_mainland_ip";
                            // Uses the context captured when the check started, since this
                            // callback runs later, after the response arrives.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            try {
                                if (!TextUtils.isEmpty(country) && country.toLowerCase().equals("cn")) {
                                    prefs.edit().putBoolean(prefKey, true).apply();
                                } else {
                                    prefs.edit().putBoolean(prefKey, false).apply();
                                }
                            } catch (Exception e) {
                                Log.w("PrimeManager", "Cannot put value to preference." + e.getMessage());
                            }
                        }
                    }
                }
            });
        }
    }

    public static String getMobileCountryCode(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                // Takes the first three characters of the operator string. A shorter string makes
                // substring throw; that exception, like a missing telephony service, is caught and
                // the method returns null.
                String mcc = networkOperator.substring(0, 3);
                return mcc;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String getSimCountry(Context context) {
        // Unlike getMobileCountryCode there is no try here, so only a null service is handled, by
        // returning null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getSimCountryIso();
        } else {
            return null;
        }
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static boolean hasGooglePlayServices(Context context) {
        return AppUtils.isAppInstalled(context, "com.google.android.gms");
    }

    private static boolean hasMainlandAppFlag(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("pref_has_mainland_app", false);
    }

    /**
     * Checks run in a fixed order and the first match decides the result. Analytics events are
     * logged on the purchase, no-Play-Services, phone, app-flag and IP paths. The two subscriber
     * paths return without logging.
     */
    public static boolean shouldRemoveAds(Context context) {
        if (context == null) {
            return false;
        }

        // If user has purchased Ad-Remover function, don't show ads.
        if (PremiumManager.hasPremiumMessages(context)) {
            AnalyticsLogger.logEvent(context, "remove_ad_purchase");
            return true;
        }

        // Don't show ad if it is subscriber.
        if (PremiumManager.isSubscriber(context)) {
            return true;
        }

        // Don't show ad if it is new subscriber.
        if (PremiumManager.isNewSubscriber(context)) {
            return true;
        }

        // If this package is installed, keep showing ads.
        if (AppUtils.isAppInstalled(context, "com.emojifamily.emoji.keyboard.tool.adunlocker")) {
            return false;
        }

        // Remove ads if GMS is not installed.
        if (!hasGooglePlayServices(context)) {
            AnalyticsLogger.logEvent(context, "remove_ad_no_gms");
            return true;
        }

        // Remove ads if the SIM country, phone language or operator points to mainland China.
        if (isMainlandByPhone(context)) {
            return true;
        }

        if (hasMainlandAppFlag(context)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The app-list set is optional; when it is absent, the event is still logged, with an
            // empty Bundle.
            Set<String> chineseAppList = preferences.getStringSet("pref_has_mainland_app_list", null);
            Bundle bundle = new Bundle();
            if (chineseAppList != null) {
                // Copies the set into an array because Bundle stores string arrays, not sets.
                String[] arr = new String[chineseAppList.size()];
                chineseAppList.toArray(arr);
                bundle.putStringArray("cn_app_list", arr);
            }
            AnalyticsLogger.logEventWithParams(context, "remove_ad_cn_app", bundle);
            return true;
        }

        // This flag stays false until a checkMainlandIp response has been stored, so calls before
        // that fall through to false.
        if (isMainlandIpFlag(context)) {
            AnalyticsLogger.logEvent(context, "remove_ad_cn_ip");
            return true;
        }

        return false;
    }

    /**
     * Tests SIM country, then default-locale language, then operator code. The first match
     * returns, so each call logs at most one of the three events.
     */
    private static boolean isMainlandByPhone(Context context) {
        String simCountry = getSimCountry(context);
        if (simCountry != null && "cn".equals(simCountry.toLowerCase())) {
            AnalyticsLogger.logEvent(context, "remove_ad_cn_sim");
            return true;
        }

        // getLanguage drops the region, so a default locale of zh_TW also yields "zh" and matches.
        if ("zh".equals(getDeviceLanguage().toLowerCase())) {
            AnalyticsLogger.logEvent(context, "remove_ad_cn_lang");
            return true;
        }

        String mcc = getMobileCountryCode(context);
        // Compares the code from getMobileCountryCode with the string "460"; a null result fails
        // the isEmpty test first.
        if (!TextUtils.isEmpty(mcc) && "460".equals(mcc)) {
            AnalyticsLogger.logEvent(context, "remove_ad_cn_mcc");
            return true;
        }
        return false;
    }

    private static boolean isMainlandIpFlag(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("pref_has_mainland_ip", false);
    }

    public static boolean isNewSubscriber(Context context) {
        String key = "pref_new_subs_user";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, false);
    }

    public static boolean isSubscriber(Context context) {
        String key = "pref_subs_user";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, false);
    }

    public static boolean hasPremiumMessages(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int messagesPremium = sharedPreferences.getInt("pref_messages_premium", 0);

        // Any non-zero stored value, negative included, counts as a purchase; a missing key reads
        // as 0.
        return messagesPremium != 0;
    }

    /**
     * Check if the user has premium functions.
     * @param context The context.
     * @return true if it is premium user, false otherwise.
     */
    public static boolean isPremium(Context context) {
        // Same three paid checks as shouldRemoveAds, in the same order, but with no analytics
        // events. A null context gives false.
        if (context == null) {
            return false;
        }

        // If user has purchased Ad-Remover function, don't show ads.
        if (PremiumManager.hasPremiumMessages(context)) {
            return true;
        }

        // Don't show ad if it is subscriber.
        if (PremiumManager.isSubscriber(context)) {
            return true;
        }

        // Don't show ad if it is new subscriber.
        if (PremiumManager.isNewSubscriber(context)) {
            return true;
        }
        return false;
    }

    public static void setNewSubscriber(Context context, boolean newSubscriber) {
        // Goes through PrefsHelper.putPref, which stores a boolean in the same default preferences
        // that isNewSubscriber reads. apply() updates memory at once, so the next read already
        // sees the value.
        PrefsHelper.putPref(context, "pref_new_subs_user", newSubscriber);
    }

    public static void setSubscriber(Context context, boolean subscriber) {
        // Same store and key as isSubscriber reads, written as a boolean through
        // PrefsHelper.putPref.
        PrefsHelper.putPref(context, "pref_subs_user", subscriber);
    }

    /**
     * appNames below relies on each entry's position in this array, so reordering or inserting
     * entries shifts their names.
     */
    public static final String[] MAINLAND_APP_PACKAGES = {
            "com.eg.android.AlipayGphone",       // 支付宝
            "com.taobao.taobao",                 // 淘宝
            "com.tencent.mm",                    // 微信
            "com.tencent.mobileqq",              // QQ
            "com.jingdong.app.mall",             // JD
            "com.sankuai.meituan",               // 美团
            "me.ele",                            // 饿了吗
            "com.baidu.searchbox",               // Baidu
            "com.sina.weibo",                    // 微博
            "com.dianping.v1",                   // 大众点评
            "com.zhihu.android",                 // 知乎
    };

    /**
     * Filled once when the class loads by mapping each package to a display name chosen by its
     * index. Cases 0 to 10 cover all 11 entries; an index with no case would get no entry.
     */
    public static Map<String, String> appNames = new HashMap<>();
    static {
        for (int i=0; i<MAINLAND_APP_PACKAGES.length; ++i) {
            switch (i) {
                case 0:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Aplipay");
                    break;
                case 1:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Taobao");
                    break;
                case 2:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Wechat");
                    break;
                case 3:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "QQ");
                    break;
                case 4:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "JD");
                    break;
                case 5:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Meituan");
                    break;
                case 6:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Ele");
                    break;
                case 7:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Baidu");
                    break;
                case 8:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Weibo");
                    break;
                case 9:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Dianping");
                    break;
                case 10:
                    appNames.put(MAINLAND_APP_PACKAGES[i], "Zhihu");
                    break;
            }

        }
    }

}
