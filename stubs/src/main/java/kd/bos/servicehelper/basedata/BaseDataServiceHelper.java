/* Stand-in for the host platform's BaseDataServiceHelper: which base-data rows an organisation sees. */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	/**
	 * The rows the organisation created (createorg), and the rows shared with every organisation
	 * (ctrlstrategy "7") where the entity has that field; every row of an entity without createorg.
	 */
	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		if (type.getProperty("createorg") == null) {
			return QFilter.of("1 = 1");
		}
		QFilter filter = new QFilter("createorg", "=", orgId);
		if (type.getProperty("ctrlstrategy") != null) {
			filter.or(new QFilter("ctrlstrategy", "=", "7"));
		}
		return filter;
	}
}
