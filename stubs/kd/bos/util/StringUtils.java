// Stand-in for the platform's string utilities.
package kd.bos.util;

public class StringUtils {

	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
