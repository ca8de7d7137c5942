package kd.data.idi.data;

import java.util.Set;

/**
 * A rule of a decision: a condition script and what a match shows and deducts.
 */
public class DecisionRule {
    private String name;
    private IDICondition rule;
    private boolean pass;
    private String decisionStatus;
    private int deductionGradePercent;
    /**
     * Show every match, not only the first.
     */
    private boolean showAllCheckTrue;
    /**
     * Show the outcome of every entry row.
     */
    private boolean showAllEntryCheckTrue;

    /**
     * Adds the fields of billType that the rule script reads.
     */
    public void extractProperties(Set<String> varSet, String billType, String[] billTypes) {
        if (rule != null) {
            rule.extractProperties(varSet, billType, billTypes);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IDICondition getRule() {
        return rule;
    }

    public void setRule(IDICondition rule) {
        this.rule = rule;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getDecisionStatus() {
        return decisionStatus;
    }

    public void setDecisionStatus(String decisionStatus) {
        this.decisionStatus = decisionStatus;
    }

    public int getDeductionGradePercent() {
        return deductionGradePercent;
    }

    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }

    public boolean isShowAllCheckTrue() {
        return showAllCheckTrue;
    }

    public void setShowAllCheckTrue(boolean showAllCheckTrue) {
        this.showAllCheckTrue = showAllCheckTrue;
    }

    public boolean isShowAllEntryCheckTrue() {
        return showAllEntryCheckTrue;
    }

    public void setShowAllEntryCheckTrue(boolean showAllEntryCheckTrue) {
        this.showAllEntryCheckTrue = showAllEntryCheckTrue;
    }
}
