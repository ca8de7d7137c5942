package kd.data.idi.data;

/**
 * One hover field of a decision: billType "srcbill" means the checked bill, any other value the linked bill.
 */
public class DecisionFrontEndConfigField {
    private String billType;
    private String propName;
    private String displayName;
    private String propDisplayName;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPropDisplayName() {
        return propDisplayName;
    }

    public void setPropDisplayName(String propDisplayName) {
        this.propDisplayName = propDisplayName;
    }
}
