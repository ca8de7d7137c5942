/* Stand-in for the host platform's BusinessDataServiceHelper: new objects, and whole objects loaded from the stand-in store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	/** A new object of the entity: default values, empty entries, id 0. */
	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters, String orderBy, int top) {
		return Store.load(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
	}

	/** The object with that id, or null. */
	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProps) {
		return Store.load(entity, pk);
	}

	/** The first object that passes the filters, or null. */
	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		List<DynamicObject> loaded = Store.load(entity, filters, null, 1);
		return loaded.isEmpty() ? null : loaded.get(0);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters, null);
	}

	/** The objects that pass the filters, by id. */
	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProps, QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> byId = new LinkedHashMap<>();
		Store.load(entity, filters, orderBy, -1).forEach(o -> byId.put(o.getPkValue(), o));
		return byId;
	}
}
