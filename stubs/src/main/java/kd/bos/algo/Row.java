/* Stand-in for the host platform's Row: one row of a DataSet, columns by name without regard to case. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import host.Values;

public class Row {
	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		throw new IllegalArgumentException("no column " + name + " in " + values.keySet());
	}

	public String getString(String name) {
		Object v = Values.plain(get(name));
		return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	public Long getLong(String name) {
		return Values.toLong(get(name));
	}

	public Integer getInteger(String name) {
		Long v = Values.toLong(get(name));
		return v == null ? null : v.intValue();
	}

	public BigDecimal getBigDecimal(String name) {
		return Values.toBigDecimal(get(name));
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}
}
