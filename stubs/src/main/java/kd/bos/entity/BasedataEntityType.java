/* Stand-in for the host platform's BasedataEntityType: a base-data entity (number and name). */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public BasedataEntityType(String name, String displayName) {
		super(name, displayName);
	}
}
