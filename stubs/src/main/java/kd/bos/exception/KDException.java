/* Stand-in for the host platform's base exception (KDException). */
package kd.bos.exception;

public class KDException extends RuntimeException {
	public KDException(String message) {
		super(message);
	}

	public KDException(String message, Throwable cause) {
		super(message, cause);
	}
}
