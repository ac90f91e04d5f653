// Stand-in for the platform's resource manager: the given text, filled by MessageFormat only when arguments are given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

	public static String loadKDString(String text, String key, String module, Object... args) {
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
