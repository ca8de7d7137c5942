/* Stand-in for the host platform's ResManager: there is one language, so the text is the resource. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
	public static String loadKDString(String text, String resId, String project, Object... args) {
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
