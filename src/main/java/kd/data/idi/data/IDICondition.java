package kd.data.idi.data;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * A condition as configured: the filter rows, the script made of them (bills appear as
 * "&lt;entity&gt;_billObj.&lt;field path&gt;") and its readable expression.
 */
public class IDICondition {
    private static final Pattern VARIABLE = Pattern.compile("\\b([A-Za-z_]\\w*)_billObj((?:\\.\\w+(?:\\[\\d+])?)+)");

    private FilterCondition filterCondition;
    private String script;
    private String expression;

    /**
     * Adds the field paths of billType that the script reads ("e.qty" for "X_billObj.e[0].qty"). The prefix of a
     * variable names its bill, so billTypes is not needed to tell them apart.
     */
    public void extractProperties(Set<String> varSet, String billType, String[] billTypes) {
        if (script == null) {
            return;
        }
        Matcher matcher = VARIABLE.matcher(script);
        while (matcher.find()) {
            if (matcher.group(1).equals(billType)) {
                varSet.add(matcher.group(2).substring(1).replaceAll("\\[\\d+]", ""));
            }
        }
    }

    /**
     * Adds the checked bill's side of the FIELDEQUAL rows: their first value names a field of that bill.
     */
    public static void extractFieldEqualProperties(Set<String> varSet, FilterCondition filterCondition) {
        if (filterCondition == null) {
            return;
        }
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            List<FilterValue> values = row.getValue();
            if (CompareTypeEnum.FIELDEQUAL.getId().equals(row.getCompareType()) && values != null && !values.isEmpty()
                    && values.get(0).getValue() != null) {
                varSet.add(String.valueOf(values.get(0).getValue()));
            }
        }
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
