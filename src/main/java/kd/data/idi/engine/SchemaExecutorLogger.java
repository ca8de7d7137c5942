/*
 * Wraps one platform logger so that info and error output is written only while the static isDebug
 * flag is on, which SchemaExecutor sets from the "debug" parameter; bizError logs whatever the
 * flag.
 */
package kd.data.idi.engine;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 方案执行日志
 */
public class SchemaExecutorLogger {
	protected static boolean isDebug = false;

	private static Log logger = LogFactory.getLog(SchemaExecutorLogger.class);

	public static void info(String s, Object... param) {

		if (isDebug) {
			// Formats only when arguments are given, so a message containing % with no arguments
			// is logged verbatim.
			if (param != null && param.length > 0) {
				logger.info(String.format("\n" + s, param));
			} else {
				logger.info("\n" + s);
			}
		}
	}

	public static void error(String message) {
		if (isDebug) {
			logger.error(message);
		}
	}

	public static void error(Throwable ex) {
		if (isDebug) {
			logger.error(ex.getMessage(), ex);
		}
	}

	public static void error(String message, Throwable ex) {
		if (isDebug) {
			logger.error(message, ex);
		}
	}

	public static void bizError(Throwable ex) {
		logger.error(ex.getMessage(), ex);
	}
}
