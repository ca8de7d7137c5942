/* Stand-in for the host platform's field property: a stored value of one type (text, multilang, integer, long, boolean, ...). */
package kd.bos.entity.property;

import java.math.BigDecimal;

import host.Values;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {
	private final String type;

	/** type: text, multilang, integer, long, boolean, decimal, date, datetime, or null for a value of any kind. */
	public FieldProp(String name, String displayName, String type) {
		super(name, displayName);
		this.type = type;
	}

	@Override
	public Object getDefaultValue() {
		return convert(null);
	}

	@Override
	public Object convert(Object v) {
		if (type == null) {
			return v;
		}
		switch (type) {
			case "integer":
				Long i = Values.toLong(v);
				return i == null ? 0 : i.intValue();
			case "long":
				Long l = Values.toLong(v);
				return l == null ? 0L : l;
			case "boolean":
				return Boolean.TRUE.equals(Values.toBoolean(v));
			case "decimal":
				BigDecimal d = Values.toBigDecimal(v);
				return d == null ? BigDecimal.ZERO : d;
			case "date":
				return Values.toDate(v);
			case "multilang":
				return v == null || v instanceof OrmLocaleValue ? v : new OrmLocaleValue(String.valueOf(Values.plain(v)));
			default:
				return v instanceof LocaleString ? v.toString() : v == null || v instanceof String ? v : String.valueOf(v);
		}
	}
}
