package screen.recorder.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    /**
     * Check if pref has the key or not.
     *
     * @param key The key.
     */
    public static boolean hasPref(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains(key);
    }

    /**
     * Get the value of key from SharedPreferences. The type of defaultValue could only be one of
     * String, Integer, Float, Boolean and Long.
     *
     * @param key          The key.
     * @param defaultValue Default value, which is also used to hint the type of the value.
     * @return The value, or null, if defaultValue is not one of [String, Integer, Float, Boolean, Long].
     */
    public static Object getPref(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultValue instanceof String) {
            return preferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        } else {
            return null;
        }
    }

    /**
     * Put a tuple into SharedPreferences.
     *
     * @param key   The key.
     * @param value The value. The type of the value could only be one of [String, Integer, Boolean
     *              Float, Long ]; any other non-null value is stored as its toString().
     */
    public static void putPref(Context context, String key, Object value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value != null) {
            editor.putString(key, value.toString());
        }
        // apply() writes asynchronously. The in-memory preferences reflect the change immediately.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return getPref(context, key, defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        putPref(context, key, value);
    }
}
