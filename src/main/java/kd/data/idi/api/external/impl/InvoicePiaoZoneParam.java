/*
 * Request input for the invoice query: the source bill's primary key and bill type. apiAction
 * joins them as "billType_sourcePk"; validate rejects either value when missing.
 */
package kd.data.idi.api.external.impl;

/**
 * 发票助手入参
 *
 */
public class InvoicePiaoZoneParam extends AbutmentParam {

    private Object sourcePk;
    private String billType;

    public InvoicePiaoZoneParam(Object sourcePk, String billType) {
        this.sourcePk = sourcePk;
        this.billType = billType;
    }

    public Object getSourcePk() {
        return sourcePk;
    }

    public void setSourcePk(Object sourcePk) {
        this.sourcePk = sourcePk;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
