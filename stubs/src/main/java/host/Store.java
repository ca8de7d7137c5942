/*
 * Keeps each entity's objects in an id-sorted map, filed under the entity's lowercased metadata
 * name, and answers saves, loads, deletes and queries from it. save first gives every object and
 * entry row without an id a new one from a shared counter that never falls below a saved id, then
 * stores a copy. find returns the stored object, while load returns copies. In copies a reference
 * becomes its id, unless the referenced object has no id yet. query turns each object into one row
 * per combination of the entry rows its select names, then filters, sorts and cuts those rows. The
 * filtered load and delete both run through query on "id".
 */
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in host's in-memory store: the rows of each entity by id, and the queries over them.
 * Loads give copies, so what the code changes is stored only when it saves.
 */
public final class Store {
	private static final Map<String, Map<Long, DynamicObject>> ROWS = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT_ID = new AtomicLong(100000);

	private Store() {
	}

	public static void reset() {
		ROWS.clear();
	}

	private static Map<Long, DynamicObject> rows(String entity) {
		return ROWS.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getName().toLowerCase(),
				k -> new ConcurrentSkipListMap<>());
	}

	/** Gives new objects and rows an id (in place) and stores a copy; an object with a stored id replaces it. */
	public static void save(DynamicObject object) {
		assignIds(object);
		rows(object.getDataEntityType().getName()).put(Values.toLong(object.getPkValue()), copy(object));
	}

	private static void assignIds(DynamicObject object) {
		Long id = Values.toLong(object.getPkValue());
		if (id == null || id == 0) {
			object.set("id", NEXT_ID.incrementAndGet());
		} else {
			NEXT_ID.accumulateAndGet(id, Math::max);
		}
		for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				object.getDynamicObjectCollection(p.getName()).forEach(Store::assignIds);
			}
		}
	}

	/** The stored object itself (for references), or null. */
	public static DynamicObject find(String entity, Object pk) {
		Long id = Values.toLong(pk);
		return id == null ? null : rows(entity).get(id);
	}

	/** A copy of the stored object, or null. */
	public static DynamicObject load(String entity, Object pk) {
		DynamicObject stored = find(entity, pk);
		return stored == null ? null : copy(stored);
	}

	public static List<DynamicObject> all(String entity) {
		return new ArrayList<>(rows(entity).values());
	}

	/** Copies of the objects that pass the filters, in the order asked for. */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
		List<DynamicObject> loaded = new ArrayList<>();
		for (Map<String, Object> row : query(entity, "id", filters, orderBy, top)) {
			DynamicObject one = load(entity, row.get("id"));
			if (one != null && loaded.stream().noneMatch(o -> o.getPkValue().equals(one.getPkValue()))) {
				loaded.add(one);
			}
		}
		return loaded;
	}

	public static int delete(String entity, QFilter[] filters) {
		List<Map<String, Object>> gone = query(entity, "id", filters, null, -1);
		gone.forEach(row -> rows(entity).remove(Values.toLong(row.get("id"))));
		return gone.size();
	}

	public static DynamicObject copy(DynamicObject object) {
		DynamicObject copy = new DynamicObject(object.getDataEntityType());
		for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
			String name = p.getName();
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
				object.getDynamicObjectCollection(name).forEach(row -> rows.add(copy(row)));
			} else if (p instanceof BasedataProp) {
				DynamicObject ref = (DynamicObject) object.get(name);
				Long id = ref == null ? null : Values.toLong(ref.getPkValue());
				copy.set(name, ref != null && (id == null || id == 0) ? ref : object.get(name + "_id"));
			} else if (!isRefId(object.getDataEntityType(), name)) {
				copy.set(name, object.get(name));
			}
		}
		return copy;
	}

	private static boolean isRefId(DynamicObjectType type, String name) {
		return name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp;
	}

	/**
	 * Rows of the entity that pass the filters: one per row of each entry named in the select
	 * ("entry.field"), columns named by alias ("a.id aId") or by the path as written; orderBy as
	 * "path [asc|desc], ..."; top &lt;= 0 for all. References come as their id, texts of many
	 * languages as text.
	 */
	public static List<Map<String, Object>> query(String entity, String select, QFilter[] filters, String orderBy, int top) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		Map<String, String> columns = new LinkedHashMap<>();
		List<String> binds = new ArrayList<>();
		for (String one : select.split(",")) {
			String[] parts = one.trim().split("\\s+");
			if (!parts[0].isEmpty()) {
				columns.put(parts[parts.length - 1], parts[0]);
				bindEntries(type, parts[0], binds);
			}
		}
		binds.sort(Comparator.comparingInt(String::length));
		List<Map<String, Object>> flat = new ArrayList<>();
		for (DynamicObject object : all(entity)) {
			Map<String, Object> at = new HashMap<>();
			at.put("", object);
			expand(at, binds, 0, flat);
		}
		flat.removeIf(at -> {
			for (QFilter f : filters == null ? new QFilter[0] : filters) {
				if (f != null && !f.test(path -> value(at, path))) {
					return true;
				}
			}
			return false;
		});
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			Comparator<Map<String, Object>> order = null;
			for (String key : orderBy.split(",")) {
				String[] parts = key.trim().split("\\s+");
				String path = columns.getOrDefault(parts[0], parts[0]);
				Comparator<Map<String, Object>> one = (a, b) -> Values.compare(value(a, path), value(b, path));
				one = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one;
				order = order == null ? one : order.thenComparing(one);
			}
			flat.sort(order);
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> at : flat.subList(0, top > 0 ? Math.min(top, flat.size()) : flat.size())) {
			Map<String, Object> row = new LinkedHashMap<>();
			columns.forEach((label, path) -> row.put(label, out(value(at, path))));
			result.add(row);
		}
		return result;
	}

	/** Adds the entry paths that a property path passes through (not beyond a reference). */
	private static void bindEntries(DynamicObjectType type, String path, List<String> binds) {
		String[] segments = path.split("\\.");
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < segments.length - 1 && type != null; i++) {
			DynamicProperty p = type.getProperty(segments[i]);
			prefix.append(i == 0 ? "" : ".").append(segments[i]);
			if (!(p instanceof DynamicCollectionProperty)) {
				return;
			}
			if (!binds.contains(prefix.toString())) {
				binds.add(prefix.toString());
			}
			type = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
		}
	}

	private static void expand(Map<String, Object> at, List<String> binds, int index, List<Map<String, Object>> out) {
		if (index == binds.size()) {
			out.add(at);
			return;
		}
		String bind = binds.get(index);
		Object rows = value(at, bind);
		List<?> list = rows instanceof List ? (List<?>) rows : new ArrayList<>();
		if (list.isEmpty()) {
			Map<String, Object> next = new HashMap<>(at);
			next.put(bind, null);
			expand(next, binds, index + 1, out);
		}
		for (Object row : list) {
			Map<String, Object> next = new HashMap<>(at);
			next.put(bind, row);
			expand(next, binds, index + 1, out);
		}
	}

	/** The value of a path in a flattened row: from the deepest entry row it names, else from the head. */
	private static Object value(Map<String, Object> at, String path) {
		String from = "";
		for (String bind : at.keySet()) {
			if (bind.length() > from.length() && path.toLowerCase().startsWith(bind.toLowerCase() + ".")) {
				from = bind;
			}
		}
		if (at.containsKey(path)) {
			return at.get(path);
		}
		String rest = from.isEmpty() ? path : path.substring(from.length() + 1);
		return walk(at.get(from), rest.split("\\."), 0);
	}

	private static Object walk(Object current, String[] segments, int i) {
		if (current == null || i == segments.length) {
			return current;
		}
		if (current instanceof List) {
			List<Object> values = new ArrayList<>();
			for (Object one : (List<?>) current) {
				Object v = walk(one, segments, i);
				if (v instanceof List && !(v instanceof DynamicObjectCollection)) {
					values.addAll((List<?>) v);
				} else {
					values.add(v);
				}
			}
			return values;
		}
		DynamicObject object = (DynamicObject) current;
		DynamicProperty p = object.getDataEntityType().getProperty(segments[i]);
		boolean idOnly = i == segments.length - 1 || i == segments.length - 2 && "id".equalsIgnoreCase(segments[i + 1]);
		if (p instanceof BasedataProp && idOnly) {
			return object.get(segments[i] + "_id");
		}
		return walk(object.get(segments[i]), segments, i + 1);
	}

	private static Object out(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v instanceof LocaleString ? v.toString() : v;
	}
}
