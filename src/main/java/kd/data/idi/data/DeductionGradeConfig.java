package kd.data.idi.data;

/**
 * The percent deducted when a decision meets one of the fixed situations.
 */
public class DeductionGradeConfig {
    public enum DeductionGradeItem {
        /** no linked bill found */
        NO_BILL,
        /** the start condition does not hold */
        STARTCONDITION_NOTMATCH,
        /** no rule matched */
        NO_MATCH_RULE,
        /** the bill has no invoice */
        NO_INVOICE
    }

    private DeductionGradeItem item;
    private int percent;

    public DeductionGradeItem getItem() {
        return item;
    }

    public void setItem(DeductionGradeItem item) {
        this.item = item;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
