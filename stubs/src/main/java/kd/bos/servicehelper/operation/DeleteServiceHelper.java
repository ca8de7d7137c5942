/* Stand-in for the host platform's DeleteServiceHelper: removes the objects that pass the filters. */
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		return Store.delete(entity, filters);
	}
}
