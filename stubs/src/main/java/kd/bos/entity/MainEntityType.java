/* Stand-in for the host platform's MainEntityType: an entity with its entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
	private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

	public MainEntityType(String name, String displayName) {
		super(name, displayName);
		allEntities.put(name, this);
	}

	/** The entity itself and every entry and sub-entry, by name. */
	public Map<String, EntityType> getAllEntities() {
		return allEntities;
	}

	/** Every field of the head and of the entries, by name. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (EntityType type : allEntities.values()) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (!(p instanceof EntryProp)) {
					fields.putIfAbsent(p.getName(), p);
				}
			}
		}
		return fields;
	}

	public Map<String, IDataEntityProperty> getFields() {
		return getAllFields();
	}

	/** The property of that name on the head, else on an entry; null when there is none. */
	public IDataEntityProperty findProperty(String name) {
		for (DynamicObjectType type : allEntities.values()) {
			if (type.getProperty(name) != null) {
				return type.getProperty(name);
			}
		}
		return null;
	}
}
