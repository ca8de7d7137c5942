/* Stand-in for the host platform's kd.bos.entity.filter.SimpleFilterRow. */
package kd.bos.entity.filter;

import java.util.List;

/**
 * One filter row, "field compareType values", joined to the next row by logic ("0" and, "1" or), with optional brackets.
 */
public class SimpleFilterRow {
    private String fieldName;
    /**
     * A CompareTypeEnum id, or the operator text of a plain comparison ("&gt;", "&lt;=", "!=", "not in", "like").
     */
    private String compareType;
    private List<FilterValue> value;
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "0";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
