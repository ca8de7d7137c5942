/* Stand-in for the host platform's LogFactory: logs through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			public void info(String message) {
				logger.info(message);
			}

			public void info(String format, Object... args) {
				logger.info(String.format(format, args));
			}

			public void warn(String message) {
				logger.warning(message);
			}

			public void error(String message) {
				logger.severe(message);
			}

			public void error(Throwable e) {
				logger.log(Level.SEVERE, String.valueOf(e), e);
			}

			public void error(String message, Throwable e) {
				logger.log(Level.SEVERE, message, e);
			}
		};
	}
}
