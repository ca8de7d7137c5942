/*
 * Holds one parcel to look up: the courier company's code and name, the tracking number and the
 * receiver's mobile, on top of AbutmentParam. CourierLogisticParser.createError copies the order,
 * code and name into an error object when no route comes back.
 */
package kd.data.idi.engine.courier.service;

import kd.data.idi.api.external.impl.AbutmentParam;

/**
 * One parcel to track: the courier company (code and name), the tracking number and the receiver's mobile.
 */
public class CourierParam extends AbutmentParam {
    private String companyNum;
    private String companyName;
    private String order;
    private String mobile;

    @Override
    public String toString() {
        // For example, code "ab" with order "123" prints as "ab 123", and a null member prints as
        // "null".
        return companyNum + " " + order;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
