/* Stand-in for the host platform's FilterBuilder: turns the rows of a configured filter into a QFilter. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;

public class FilterBuilder {
	private final MainEntityType entityType;
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	/**
	 * Builds the filter: each row is "field compareType values"; rows join by their logic ("0" and, else or)
	 * from left to right, brackets group them. A row on a field the entity lacks throws, unless
	 * skipUnknownFields, which leaves it out.
	 */
	public void buildFilter(boolean skipUnknownFields) {
		List<Object> tokens = new ArrayList<>();
		List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
		for (int i = 0; i < rows.size(); i++) {
			SimpleFilterRow row = rows.get(i);
			if (!knownField(row.getFieldName())) {
				if (skipUnknownFields) {
					continue;
				}
				throw new KDBizException("unknown filter field: " + row.getFieldName());
			}
			if (!tokens.isEmpty() && !"(".equals(tokens.get(tokens.size() - 1))) {
				tokens.add("0".equals(rows.get(i - 1).getLogic()) ? LogicOperate.AND : LogicOperate.OR);
			}
			repeat(tokens, "(", row.getLeftBracket());
			tokens.add(leaf(row));
			repeat(tokens, ")", row.getRightBracket());
		}
		qFilter = tokens.isEmpty() ? null : group(tokens, new int[]{0});
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	private boolean knownField(String fieldName) {
		return fieldName != null && entityType.findProperty(fieldName.split("\\.")[0]) != null;
	}

	private static void repeat(List<Object> tokens, String bracket, String brackets) {
		if (brackets != null) {
			for (char c : brackets.toCharArray()) {
				if (bracket.charAt(0) == c) {
					tokens.add(bracket);
				}
			}
		}
	}

	/** The terms from pos up to the closing bracket (or the end), joined left to right. */
	private static QFilter group(List<Object> tokens, int[] pos) {
		QFilter result = null;
		LogicOperate operate = LogicOperate.AND;
		while (pos[0] < tokens.size()) {
			Object token = tokens.get(pos[0]++);
			if (")".equals(token)) {
				break;
			}
			if (token instanceof LogicOperate) {
				operate = (LogicOperate) token;
				continue;
			}
			QFilter term = "(".equals(token) ? group(tokens, pos) : (QFilter) token;
			if (result == null) {
				result = QFilter.of("1 = 1").and(term);
			} else if (operate == LogicOperate.OR) {
				result.or(term);
			} else {
				result.and(term);
			}
		}
		return result;
	}

	private static QFilter leaf(SimpleFilterRow row) {
		String field = row.getFieldName();
		List<Object> values = new ArrayList<>();
		if (row.getValue() != null) {
			for (FilterValue value : row.getValue()) {
				values.add(value.getValue());
			}
		}
		Object first = values.isEmpty() ? null : values.get(0);
		String compareType = row.getCompareType();
		if (CompareTypeEnum.EQUAL.getId().equals(compareType)) {
			return new QFilter(field, "=", first);
		} else if (CompareTypeEnum.IN.getId().equals(compareType) || "not in".equals(compareType)) {
			return new QFilter(field, compareType, values);
		} else if (CompareTypeEnum.BETWEEN.getId().equals(compareType)) {
			return new QFilter(field, ">=", first).and(new QFilter(field, "<=", values.size() > 1 ? values.get(1) : null));
		} else if (CompareTypeEnum.TODAY.getId().equals(compareType)) {
			return day(field, KDDateUtils.today());
		} else if (CompareTypeEnum.YESTERDAY.getId().equals(compareType)) {
			return day(field, KDDateUtils.addDays(KDDateUtils.today(), -1));
		} else if (CompareTypeEnum.FIELDEQUAL.getId().equals(compareType)
				|| CompareTypeEnum.FIELDNOTEQUAL.getId().equals(compareType)) {
			throw new KDBizException("a field comparison must be given its value first: " + field);
		}
		// a plain operator: > >= < <= != <> like "is null" "is not null"
		return new QFilter(field, compareType, first);
	}

	private static QFilter day(String field, Date day) {
		return new QFilter(field, ">=", day).and(new QFilter(field, "<", KDDateUtils.addDays(day, 1)));
	}
}
