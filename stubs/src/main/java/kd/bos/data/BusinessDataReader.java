/* Stand-in for the host platform's BusinessDataReader: loads one whole object of a type from the stand-in store. */
package kd.bos.data;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Store.load(type.getName(), pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type, int option, int timeout) {
		return Store.load(type.getName(), pk);
	}
}
