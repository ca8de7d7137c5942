package kd.data.idi.data;

import java.util.Set;

import kd.bos.util.StringUtils;

/**
 * The bill fields that a logistics check reads: the courier company (a field referring to
 * {@code bd_logisticcomp}, whose number is the provider's company code), the tracking number and the
 * mobile number that some companies require. Header or entry fields.
 */
public class CourierConfig {

    private String companyField;

    private String orderField;

    private String mobileField;

    public String getCompanyField() {
        return companyField;
    }

    public void setCompanyField(String companyField) {
        this.companyField = companyField;
    }

    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public String getMobileField() {
        return mobileField;
    }

    public void setMobileField(String mobileField) {
        this.mobileField = mobileField;
    }

    /**
     * Adds the bill fields that the check reads.
     */
    public void extractProperties(Set<String> varSet) {
        if (StringUtils.isNotEmpty(companyField)) {
            varSet.add(companyField + ".number");
            varSet.add(companyField + ".name");
        }
        if (StringUtils.isNotEmpty(orderField)) {
            varSet.add(orderField);
        }
        if (StringUtils.isNotEmpty(mobileField)) {
            varSet.add(mobileField);
        }
    }
}
