package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;

/**
 * Value conversions and comparisons of the stand-in store: how fields convert what they are given,
 * and how filters and sorting compare stored values with the values the code passes.
 */
public final class Values {
	private Values() {
	}

	public static Long toLong(Object v) {
		BigDecimal d = toBigDecimal(v);
		return d == null ? null : d.longValue();
	}

	public static BigDecimal toBigDecimal(Object v) {
		v = plain(v);
		if (v == null || "".equals(v)) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return new BigDecimal(v.toString().trim());
	}

	public static Boolean toBoolean(Object v) {
		v = plain(v);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	/** A Date as is; texts as "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or epoch milliseconds. */
	public static Date toDate(Object v) {
		v = plain(v);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new KDBizException("not a date: " + s);
		}
	}

	/** A reference as its id, a locale text as its text, whole numbers as BigDecimal. */
	public static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return plain(((DynamicObject) v).getPkValue());
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		if (v instanceof Number && !(v instanceof BigDecimal)) {
			return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
					: BigDecimal.valueOf(((Number) v).longValue());
		}
		return v;
	}

	/** Equality across kinds: 1 = "1" = 1L, true = "1", a date = its text. */
	public static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b;
		}
		try {
			return compare(a, b) == 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Orders numbers, dates, booleans and texts; null comes first. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return toBoolean(a).compareTo(toBoolean(b));
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal) {
			return toBigDecimal(a).compareTo(toBigDecimal(b));
		}
		if (a instanceof Date || b instanceof Date) {
			return toDate(a).compareTo(toDate(b));
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}
}
