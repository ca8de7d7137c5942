package kd.data.idi.data;

/**
 * A score grade of a scheme: condition "morethan" matches scores at or above grade, "other" any score.
 */
public class GradeItem {
    private String condition;
    private int grade;
    private String showColor;
    private String showScript;
    private BillControlTypeEnum billControl;

    /**
     * True when the grade asks to control the bill (force or confirm).
     */
    public boolean hasControl() {
        return billControl != null && billControl != BillControlTypeEnum.NOCONTROL;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getShowColor() {
        return showColor;
    }

    public void setShowColor(String showColor) {
        this.showColor = showColor;
    }

    public String getShowScript() {
        return showScript;
    }

    public void setShowScript(String showScript) {
        this.showScript = showScript;
    }

    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }
}
