/* Stand-in for the host platform's business exception (KDBizException). */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDBizException extends KDException {
	public KDBizException(String message) {
		super(message);
	}

	/** The message is the error code's pattern with the arguments filled in ({0}, {1}, ...), else the first argument. */
	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(message(errorCode, args), cause);
	}

	private static String message(ErrorCode errorCode, Object... args) {
		String pattern = errorCode == null ? null : errorCode.getMessage();
		if (pattern == null || pattern.isEmpty()) {
			return args != null && args.length > 0 ? String.valueOf(args[0]) : pattern;
		}
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}
}
