/* Stand-in for the host platform's OrmException: a data-access error. */
package kd.bos.dataentity.exception;

import kd.bos.exception.KDException;

public class OrmException extends KDException {
	public OrmException(String message) {
		super(message);
	}
}
