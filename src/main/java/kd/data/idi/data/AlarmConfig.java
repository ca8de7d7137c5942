package kd.data.idi.data;

import java.util.Set;

import kd.bos.util.StringUtils;

/**
 * The suspected-duplicate check: the condition that the other bills of the decision's match bill
 * type must meet (rows comparing with this bill's values, rows bounding the date), and optionally a
 * text field whose text must be similar to this bill's.
 */
public class AlarmConfig {

    private IDICondition condition;

    private String textField;

    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    /**
     * Adds the fields of this bill that the check reads.
     */
    public void extractProperties(Set<String> varSet) {
        if (condition != null) {
            IDICondition.extractFieldEqualProperties(varSet, condition.getFilterCondition());
        }
        if (StringUtils.isNotEmpty(textField)) {
            varSet.add(textField);
        }
    }
}
