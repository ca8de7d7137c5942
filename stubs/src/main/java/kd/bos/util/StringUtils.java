/* Stand-in for the host platform's kd.bos.util.StringUtils. */
package kd.bos.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True for an optionally signed decimal number. */
	public static boolean isNumericString(String s) {
		return s != null && s.matches("[-+]?\\d+(\\.\\d+)?");
	}
}
