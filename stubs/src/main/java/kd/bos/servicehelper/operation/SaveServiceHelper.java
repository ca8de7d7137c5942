/* Stand-in for the host platform's SaveServiceHelper: stores objects, giving new ones their ids in place. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objects) {
		for (DynamicObject object : objects) {
			Store.save(object);
		}
		return objects;
	}

	public static void update(DynamicObject object) {
		Store.save(object);
	}
}
