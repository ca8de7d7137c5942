package kd.data.idi.data;

import java.util.List;

/**
 * Custom rules for one invoice type (an invoice entity number such as idi_taxiinvoice).
 */
public class InvoiceConfigCustom {
    private String invoiceType;
    private List<InvoiceDecisionRule> ruleList;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public List<InvoiceDecisionRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<InvoiceDecisionRule> ruleList) {
        this.ruleList = ruleList;
    }
}
