package kd.data.idi.data;

/**
 * A bill type that a decision looks at (the linked or upstream bill).
 */
public class BillInfo {
    private String entityNumber;
    private String billDisplayName;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillDisplayName() {
        return billDisplayName;
    }

    public void setBillDisplayName(String billDisplayName) {
        this.billDisplayName = billDisplayName;
    }
}
