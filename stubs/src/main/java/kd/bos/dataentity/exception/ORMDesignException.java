/* Stand-in for the host platform's ORMDesignException: a property that the entity does not have, or of another kind. */
package kd.bos.dataentity.exception;

public class ORMDesignException extends OrmException {
	public ORMDesignException(String message) {
		super(message);
	}
}
