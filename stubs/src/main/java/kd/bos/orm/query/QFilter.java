/*
 * Stand-in for the host platform's QFilter: a condition "property op value" with further
 * conditions joined by and/or (evaluated left to right). and/or change this filter and return it.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Values;
import kd.bos.exception.KDBizException;

public class QFilter {
	private static final Pattern TERM = Pattern.compile(
			"(?i)^\\s*(\\S+?)\\s*(not\\s+in|in|like|!=|<>|>=|<=|=|>|<)\\s*(.*?)\\s*$");

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	/** Operators: = != <> > >= < <= in "not in" like (% and _), "is null", "is not null". */
	public QFilter(String property, String cp, Object value) {
		this.property = property.trim();
		this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		this.value = value;
	}

	/** Terms "field op ?" (or a literal) joined by "and"; each "?" takes the next parameter. */
	public static QFilter of(String expression, Object... params) {
		QFilter filter = null;
		int next = 0;
		for (String term : expression.trim().split("(?i)\\s+and\\s+")) {
			Matcher m = TERM.matcher(term);
			if (!m.matches()) {
				throw new KDBizException("filter expression not understood: " + term);
			}
			String right = m.group(3);
			Object value = "?".equals(right) ? params[next++] : literal(right);
			QFilter one = new QFilter(m.group(1), m.group(2), value);
			filter = filter == null ? one : filter.and(one);
		}
		return filter;
	}

	public static QFilter isNotNull(String property) {
		return new QFilter(property, "is not null", null);
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[]{"and", filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[]{"or", filter});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[]{this};
	}

	/**
	 * Host side: whether a row passes, given the value of each property path. A path may give a
	 * list (the rows of an entry): the condition then holds when it holds for one of them.
	 */
	public boolean test(Function<String, Object> row) {
		boolean result = holds(literalOrPath(row));
		for (Object[] nest : nests) {
			QFilter other = (QFilter) nest[1];
			result = "and".equals(nest[0]) ? result && other.test(row) : result || other.test(row);
		}
		return result;
	}

	private Object literalOrPath(Function<String, Object> row) {
		return property.matches("-?\\d+(\\.\\d+)?") ? literal(property) : row.apply(property);
	}

	private boolean holds(Object left) {
		if (left instanceof List) {
			for (Object one : (List<?>) left) {
				if (holds(one)) {
					return true;
				}
			}
			return false;
		}
		switch (cp) {
			case "=":
				return Values.same(left, value);
			case "!=":
			case "<>":
				return !Values.same(left, value);
			case ">":
				return left != null && Values.compare(left, value) > 0;
			case ">=":
				return left != null && Values.compare(left, value) >= 0;
			case "<":
				return left != null && Values.compare(left, value) < 0;
			case "<=":
				return left != null && Values.compare(left, value) <= 0;
			case "in":
				return in(left);
			case "not in":
				return !in(left);
			case "like":
				String pattern = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				return left != null && Pattern.compile(pattern, Pattern.DOTALL).matcher(String.valueOf(Values.plain(left))).matches();
			case "is null":
				return left == null || "".equals(Values.plain(left));
			case "is not null":
				return left != null && !"".equals(Values.plain(left));
			default:
				throw new KDBizException("filter operator not supported: " + cp);
		}
	}

	private boolean in(Object left) {
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
		for (Object one : values) {
			if (Values.same(left, one)) {
				return true;
			}
		}
		return false;
	}

	private static Object literal(String text) {
		if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
			return text.substring(1, text.length() - 1);
		}
		return text.matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(text) : text;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value + ")");
		for (Object[] nest : nests) {
			s.append(' ').append(nest[0]).append(' ').append(nest[1]);
		}
		return s.toString();
	}
}
