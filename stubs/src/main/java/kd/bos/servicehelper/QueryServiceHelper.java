/* Stand-in for the host platform's QueryServiceHelper: queries over the stand-in store (see host.Store.query). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return query("", entity, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return query("", entity, selectFields, filters, orderBy, -1);
	}

	/** Plain objects with one property per selected column. */
	public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		List<Map<String, Object>> rows = Store.query(entity, selectFields, filters, orderBy, top);
		DynamicObjectType type = new DynamicObjectType(entity, entity);
		// Columns come only from the first row's keys, each as a FieldProp with a null type, so an
		// empty result gets a type with no properties; the platform builds the type from the
		// selected fields.
		if (!rows.isEmpty()) {
			rows.get(0).keySet().forEach(column -> type.addProperty(new FieldProp(column, column, null)));
		}
		DynamicObjectCollection result = new DynamicObjectCollection(type);
		for (Map<String, Object> row : rows) {
			DynamicObject object = result.addNew();
			row.forEach(object::set);
		}
		return result;
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query("", entity, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		List<Row> rows = new ArrayList<>();
		Store.query(entity, selectFields, filters, orderBy, top).forEach(row -> rows.add(new Row(row)));
		return new DataSet(rows);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Store.query(entity, "id", filters, null, 1).isEmpty();
	}

	public static boolean exists(String entity, Object pk) {
		return Store.find(entity, pk) != null;
	}
}
