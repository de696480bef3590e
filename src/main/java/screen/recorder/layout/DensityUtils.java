/*
 * Converts dp values to pixels using the display's scaledDensity, which is first rounded up to one
 * of a few fixed steps so sizes come out in coarse buckets.
 */
package screen.recorder.layout;

import android.content.Context;

/**
 * 单位转换类
 */
public class DensityUtils {

	/**
	 * 按归一化后的 scaledDensity 把数值转换为像素
	 */
	public static int dpToPx(Context context, float dpValue) {
		return (int) (dpValue * getScaledDensity(context) + 0.5f);
	}

	private static float getScaledDensity(Context context) {
		return normalizeDensity(context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * 向上取到 1.0 / 1.5 / 2.0 / 3.0 档位，大于 3.0 时保持原值
	 */
	private static float normalizeDensity(float density) {
		// Example: a scaledDensity of 2.625 becomes 3.0, so dpToPx(10) returns 30.
		if (density <= 1.0f) {
			density = 1.0f;
		} else if (density <= 1.5f) {
			density = 1.5f;
		} else if (density <= 2.0f) {
			density = 2.0f;
		} else if (density <= 3.0f) {
			density = 3.0f;
		}
		return density;
	}
}
