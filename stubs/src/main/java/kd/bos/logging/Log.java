/* Stand-in for the host platform's Log. */
package kd.bos.logging;

public interface Log {
	void info(String message);

	/** Formats with String.format. */
	void info(String format, Object... args);

	void warn(String message);

	void error(String message);

	void error(Throwable e);

	void error(String message, Throwable e);
}
