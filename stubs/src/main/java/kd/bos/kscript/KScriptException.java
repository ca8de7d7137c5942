/* Stand-in for the host platform's script exception (KScriptException). */
package kd.bos.kscript;

public class KScriptException extends Exception {
	public KScriptException(String message) {
		super(message);
	}

	public KScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
