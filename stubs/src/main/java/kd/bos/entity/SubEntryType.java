/* Stand-in for the host platform's SubEntryType: the row type of an entry inside an entry. */
package kd.bos.entity;

public class SubEntryType extends EntryType {
	public SubEntryType(String name, String displayName) {
		super(name, displayName);
	}
}
