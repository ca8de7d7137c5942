/*
 * Holds the settings a general-ledger decision reads, as a plain bean with no logic: each getter
 * returns its field exactly as set, and nothing is checked or defaulted.
 */
package kd.data.idi.data;

/**
 * Settings of a general-ledger decision: the org field, book type, currency, account and one accounting
 * dimension whose value is read from a bill field.
 */
public class GeneralLedger {
    private String orgField;
    /**
     * Book type, currency and account are boxed Long ids, so each stays null until set rather than
     * defaulting to zero.
     */
    private Long bookTypeId;
    private Long currencyId;
    private Long accountId;
    /**
     * asstactTypeFlexField and fieldNumber are plain strings, with no check that they refer to
     * each other or to existing fields.
     */
    private String asstactTypeFlexField;
    private String fieldNumber;

    public String getOrgField() {
        return orgField;
    }

    public void setOrgField(String orgField) {
        this.orgField = orgField;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAsstactTypeFlexField() {
        return asstactTypeFlexField;
    }

    public void setAsstactTypeFlexField(String asstactTypeFlexField) {
        this.asstactTypeFlexField = asstactTypeFlexField;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }
}
