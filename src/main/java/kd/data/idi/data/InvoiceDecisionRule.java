/*
 * Bean for one custom invoice rule, with no logic. Its IDICondition holds the script and filter,
 * and the remaining fields say how a match is reported and scored.
 */
package kd.data.idi.data;

/**
 * One custom invoice rule: a condition over the bill and the invoice, and what a match shows.
 */
public class InvoiceDecisionRule {
    private IDICondition condition;
    /**
     * Status and display words are free text, stored as given and null until set.
     */
    private String decisionStatus;
    private String showWords;
    /**
     * Both flags default to false until set.
     */
    private boolean showAllCheckTrue;
    private boolean pass;
    /**
     * An int percent that defaults to 0 and has no range check; deductPercentFromInt in
     * InvoiceImageRuleResult takes an int of this kind.
     */
    private int deductionGradePercent;

    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    public String getDecisionStatus() {
        return decisionStatus;
    }

    public void setDecisionStatus(String decisionStatus) {
        this.decisionStatus = decisionStatus;
    }

    public String getShowWords() {
        return showWords;
    }

    public void setShowWords(String showWords) {
        this.showWords = showWords;
    }

    public boolean isShowAllCheckTrue() {
        return showAllCheckTrue;
    }

    public void setShowAllCheckTrue(boolean showAllCheckTrue) {
        this.showAllCheckTrue = showAllCheckTrue;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public int getDeductionGradePercent() {
        return deductionGradePercent;
    }

    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }
}
