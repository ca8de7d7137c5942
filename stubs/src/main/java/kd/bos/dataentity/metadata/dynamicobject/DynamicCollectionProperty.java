/* Stand-in for the host platform's DynamicCollectionProperty: a property holding rows of an item type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
	public DynamicObjectType _collectionItemPropertyType;

	public DynamicCollectionProperty(String name, String displayName, DynamicObjectType itemType) {
		super(name, displayName);
		this._collectionItemPropertyType = itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return _collectionItemPropertyType;
	}
}
