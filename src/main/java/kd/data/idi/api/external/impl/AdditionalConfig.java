/*
 * Carries a bill DynamicObject together with the name of its cost-company field as an
 * AbutmentParam, so both travel through the additionalConfig argument of getUrlParam.
 */
package kd.data.idi.api.external.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 额外配置
 *
 */
public class AdditionalConfig extends AbutmentParam {
    /**
     * 实体对象
     */
    private DynamicObject dynamicBillObj;
    /**
     * 成本公司字段
     */
    private String costCompanyField;

    /**
     * Stores both references as given, with no null check or copy.
     */
    public AdditionalConfig(DynamicObject dynamicBillObj, String costCompanyField) {
        this.dynamicBillObj = dynamicBillObj;
        this.costCompanyField = costCompanyField;
    }

    public DynamicObject getDynamicBillObj() {
        return dynamicBillObj;
    }

    public void setDynamicBillObj(DynamicObject dynamicBillObj) {
        this.dynamicBillObj = dynamicBillObj;
    }

    public String getCostCompanyField() {
        return costCompanyField;
    }

    public void setCostCompanyField(String costCompanyField) {
        this.costCompanyField = costCompanyField;
    }
}
