/*
 * Identifies the device and its vendor system: the model, an API-level check, substring matching
 * on the model, and MIUI and Flyme detection. System properties are read by reflection on the
 * hidden SystemProperties class, with a default value whenever that fails. MIUI detection checks
 * the manufacturer first and otherwise reads build.prop under the system root directory.
 */
package screen.recorder.utils;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DeviceUtils {	
	public static String getDeviceModel() {
		// Never returns null: a null model becomes an empty string, and surrounding whitespace is
		// trimmed.
		return StringUtils.trimToEmpty(Build.MODEL);
	}

	/**
	 * Reads ro.build.display.id.
	 */
	private static String getBuildDisplayId() {
		return getSystemProperty("ro.build.display.id", "");
	}

	private static String getSystemProperty(String name, String defaultValue) {
		try {
			final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			final Method get = systemProperties.getMethod("get", String.class, String.class);
			// get is static, so invoke ignores the receiver passed here. Any reflection failure
			// lands in the catch and returns defaultValue.
			return (String) get.invoke(systemProperties, name, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Whether the device runs API level 9 (Android 2.3) or later.
	 */
	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= 9;
	}

	/**
	 * Whether the device model contains any of the given strings.
	 * @param models strings to look for in the model
	 */
	public static boolean modelContains(String... models) {
		final String model = getDeviceModel();
		if (models != null && model != null) {
			for (String md : models) {
				// The match is a case-sensitive substring test. An empty entry in models matches
				// any model, because indexOf of an empty string is 0.
				if (model.indexOf(md) != -1) return true;
			}
		}
		return false;
	}

	public static boolean isMiui() {
		try {
			// A Xiaomi manufacturer returns true at once and skips the file read.
			if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) return true;

			Properties properties = new Properties();
            properties.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));

            // Any one of the three keys being present is enough.
            return properties.getProperty("ro.miui.ui.version.code", null) != null
                    || properties.getProperty("ro.miui.ui.version.name", null) != null
                    || properties.getProperty("ro.miui.internal.storage", null) != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isFlyme() {
        try {
			// The display id is lowercased first, so the vendor name matches in any casing.
			return getBuildDisplayId().toLowerCase().contains("flyme");
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        }
	}
}
