/* Stand-in for the host platform's EntityType: the head or an entry of an entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	public EntityType(String name, String displayName) {
		super(name, displayName);
	}
}
