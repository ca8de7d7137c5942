/* Stand-in for the host platform's FilterUtil: joins two filters into a new one. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterUtil {
	/** left and right; neither is changed. */
	public static QFilter combineFilter(QFilter left, QFilter right) {
		return combineFilter(left, right, LogicOperate.AND);
	}

	/** left and/or right; neither is changed (a null side gives the other). */
	public static QFilter combineFilter(QFilter left, QFilter right, LogicOperate operate) {
		if (left == null || right == null) {
			return left == null ? right : left;
		}
		QFilter combined = QFilter.of("1 = 1").and(left);
		return operate == LogicOperate.OR ? combined.or(right) : combined.and(right);
	}
}
