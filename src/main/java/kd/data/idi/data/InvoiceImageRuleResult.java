/*
 * Holds one rule outcome: the rule number, a pass flag, status and text, a deduction percent as
 * BigDecimal and, for the full-amount rule, two amount strings. Only deductPercentFromInt does any
 * work.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

/**
 * Outcome of one invoice rule (A001 to A011, or a custom rule) on one invoice.
 */
public class InvoiceImageRuleResult {
    private String ruleNo;
    private boolean pass;
    private String status;
    private String text;
    /**
     * Null until set through either setter.
     */
    private BigDecimal deductPercent;
    /**
     * Full-amount rule: [0] the invoices' total, [1] the bill amount.
     */
    private String[] fullAmounts;

    /**
     * Converts the int exactly with BigDecimal.valueOf, so 15 becomes 15 with scale 0, replacing
     * any earlier value.
     */
    public void deductPercentFromInt(int percent) {
        this.deductPercent = BigDecimal.valueOf(percent);
    }

    public String getRuleNo() {
        return ruleNo;
    }

    public void setRuleNo(String ruleNo) {
        this.ruleNo = ruleNo;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    /**
     * Returns the array itself, so writes to it change this result.
     */
    public String[] getFullAmounts() {
        return fullAmounts;
    }

    public void setFullAmounts(String[] fullAmounts) {
        this.fullAmounts = fullAmounts;
    }
}
