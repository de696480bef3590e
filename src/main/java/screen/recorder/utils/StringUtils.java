/*
 * Null-tolerant string helpers. isEmptyString also treats the literal text null in any casing as
 * empty, but not whitespace.
 */
package screen.recorder.utils;

public class StringUtils {

    public static boolean isEmptyString(String string) {
        if (string == null || string.length() == 0 || string.equalsIgnoreCase("null")) {
            return true;
        }
        return false;
    }

    public static boolean isNotEmptyString(String string) {
        return !isEmptyString(string);
    }

    public static String trimToEmpty(String str) {
    	return str == null ? "" : str.trim();
    }
}
