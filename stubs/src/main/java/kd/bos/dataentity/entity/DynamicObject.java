/*
 * Stand-in for the host platform's DynamicObject: the values of one object of a DynamicObjectType.
 * Names match without regard to case. A base-data field "x" gives the referenced object (looked up
 * in the store by the id in "x_id"); get follows dotted paths through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			values.put(p.getName().toLowerCase(), p instanceof DynamicCollectionProperty
					? new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType())
					: ((DynamicProperty) p).getDefaultValue());
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	/** The value of a property, or of a dotted path through references ("org.name"). */
	public Object get(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			int dot = name.indexOf('.');
			if (dot < 0) {
				throw new ORMDesignException(type.getName() + " has no property " + name);
			}
			Object head = get(name.substring(0, dot));
			if (head != null && !(head instanceof DynamicObject)) {
				throw new OrmException(name + ": " + name.substring(0, dot) + " is not a reference");
			}
			return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
		}
		String key = p.getName().toLowerCase();
		Object v = values.get(key);
		if (v == null && p instanceof BasedataProp) {
			Object refId = values.get(key + "_id");
			Long id = refId instanceof String ? null : Values.toLong(refId);
			v = id == null || id == 0 ? null : Store.find(((BasedataProp) p).getBaseEntityId(), id);
		}
		return v;
	}

	/** Sets a property; a base-data field takes an object or an id. */
	public void set(String name, Object value) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			throw new ORMDesignException(type.getName() + " has no property " + name);
		}
		String key = p.getName().toLowerCase();
		if (p instanceof BasedataProp) {
			boolean object = value instanceof DynamicObject;
			values.put(key, object ? value : null);
			values.put(key + "_id", ((DynamicProperty) ((BasedataProp) p).getRefIdProp())
					.convert(object ? ((DynamicObject) value).getPkValue() : value));
			return;
		}
		if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
			values.put(key.substring(0, key.length() - 3), null);
		}
		values.put(key, p.convert(value));
	}

	public String getString(String name) {
		Object v = Values.plain(get(name));
		return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	public long getLong(String name) {
		Long v = Values.toLong(get(name));
		return v == null ? 0L : v;
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal v = Values.toBigDecimal(get(name));
		return v == null ? BigDecimal.ZERO : v;
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(Values.toBoolean(get(name)));
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	/** The referenced object; throws ORMDesignException when the property holds no reference. */
	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		DynamicProperty p = type.getProperty(name);
		if (v instanceof DynamicObject || v == null && (p == null || p instanceof BasedataProp)) {
			return (DynamicObject) v;
		}
		throw new ORMDesignException(name + " of " + type.getName() + " is not a reference");
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}
}
