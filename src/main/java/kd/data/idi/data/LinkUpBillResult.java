/*
 * Holds the outcome of one linked-bill or attachment rule: whether it passed, the text and status
 * shown, the accumulated deduction percentage and the front-end payload. Callers fill it through
 * setters, and addDeductPercent lets several deductions add up into one total.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

/**
 * Outcome of one rule of a linked-bill (or attachment) decision; matchRule is the rule index, negative when none
 * matched.
 */
public class LinkUpBillResult {
    private int matchRule;
    private boolean pass;
    private String showText;
    private String status;
    private BigDecimal deductPercent;
    private DecisionFrontEndResult frontEndResult;

    /**
     * The first call takes the percent as the total and later calls add to it, so a null total
     * means nothing was added; e.g. adding 5 then 10 gives 15. A null percent on the first call
     * leaves the total null.
     */
    public void addDeductPercent(BigDecimal percent) {
        deductPercent = deductPercent == null ? percent : deductPercent.add(percent);
    }

    public int getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(int matchRule) {
        this.matchRule = matchRule;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    public DecisionFrontEndResult getFrontEndResult() {
        return frontEndResult;
    }

    public void setFrontEndResult(DecisionFrontEndResult frontEndResult) {
        this.frontEndResult = frontEndResult;
    }
}
