/* Stand-in for the host platform's EntryProp: the rows of an entry. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {
	public EntryProp(String name, String displayName, EntryType itemType) {
		super(name, displayName, itemType);
	}
}
