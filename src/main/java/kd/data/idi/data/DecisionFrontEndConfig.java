package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * Hover fields of a decision, from the checked bill ("srcbill") or from the linked bill.
 */
public class DecisionFrontEndConfig {
    private List<DecisionFrontEndConfigField> hoverFieldContents;

    /**
     * Adds the hover fields of the checked bill (srcBill true) or of the linked bill (srcBill false).
     */
    public void extractProperties(Set<String> varSet, String billType, boolean srcBill) {
        if (hoverFieldContents == null) {
            return;
        }
        for (DecisionFrontEndConfigField field : hoverFieldContents) {
            if (srcBill == "srcbill".equals(field.getBillType()) && field.getPropName() != null) {
                varSet.add(field.getPropName());
            }
        }
    }

    public List<DecisionFrontEndConfigField> getHoverFieldContents() {
        return hoverFieldContents;
    }

    public void setHoverFieldContents(List<DecisionFrontEndConfigField> hoverFieldContents) {
        this.hoverFieldContents = hoverFieldContents;
    }
}
