/*
 * Plain settings bean with no logic. It holds the filter over stored invoices, a bill field naming
 * the company, and, for each built-in invoice check, a boolean switch that is usually paired with
 * an int deduction percent, plus any extra inputs that check needs. Custom per-invoice-type rules
 * sit in customList. Nothing is validated here, so a check that is switched on with no percent set
 * simply carries 0.
 */
package kd.data.idi.data;

import java.util.Date;
import java.util.List;

/**
 * Settings of an invoice decision: which invoice rules run (A001 to A011) and what each deducts.
 */
public class InvoiceConfig {
    /**
     * Filter on the stored invoices (built against bos_invoice).
     */
    private IDICondition idiCondition;
    /**
     * A field name of the bill, kept as text; it is not resolved or checked here.
     */
    private String companyFieldName;
    /**
     * Null until set. Like every list field here, the getter hands back the same list object, so
     * edits made through it change this configuration.
     */
    private List<DeductionGradeConfig> deductionGradeConfigList;
    /**
     * Kept as plain text; null when never set.
     */
    private String noInvoiceTip;
    /**
     * Each boolean switch defaults to false, so a check stays off until its setter is called with
     * true. Its paired percent is an int and defaults to 0, not null.
     */
    private boolean crossOneYear;
    /**
     * This bill field name and fromDate sit with the crossOneYear switch; the name is text only,
     * and fromDate stays null unless set.
     */
    private String requestDateField;
    private Date fromDate;
    /**
     * A plain int with no range check, so a value outside 0 to 100 passes through unchanged.
     */
    private int crossOneYearDeductionGradePercent;
    /**
     * The certification, duplicate, header, buyer tax code and seller and buyer completeness
     * checks all follow one pattern: a boolean that is off by default and an int percent that is 0
     * until set.
     */
    private boolean certifiedOfInvoice;
    private int certifiedOfInvoiceDeductionGradePercent;
    private boolean duplicate;
    private int duplicateDeductionGradePercent;
    private boolean checkInvoiceHeader;
    private int checkInvoiceHeaderDeductionGradePercent;
    private boolean buyerTaxCode;
    private int buyerTaxCodeDeductionGradePercent;
    private boolean completedOfSalerInfo;
    private int completedOfSalerInfoDeductionGradePercent;
    private boolean completedOfBuyerInfo;
    private int completedOfBuyerInfoDeductionGradePercent;
    /**
     * Unlike the neighbouring checks, this switch has no deduction percent field.
     */
    private boolean completedOfStamp;
    /**
     * The full-amount switch comes with amountFieldName, a bill field name, and its own percent.
     */
    private boolean fullAmountOfAllInvoices;
    private String amountFieldName;
    private int fullAmountOfAllInvoicesDeductionGradePercent;
    private boolean continuousNumber;
    /**
     * A boxed Integer, unlike the other numeric settings, so it can be null; unboxing null into an
     * int throws NullPointerException.
     */
    private Integer numberRange;
    /**
     * Its name lacks "Deduction", but it is the percent paired with continuousNumber and follows
     * the same int default of 0.
     */
    private int continuousNumberGradePercent;
    /**
     * Custom rule sets, one InvoiceConfigCustom per invoice type. Null until set, and two entries
     * for the same type are not merged here.
     */
    private List<InvoiceConfigCustom> customList;

    public IDICondition getIdiCondition() {
        return idiCondition;
    }

    /**
     * Stores the condition by reference; its script and filter rows are read through
     * IDICondition's own methods.
     */
    public void setIdiCondition(IDICondition idiCondition) {
        this.idiCondition = idiCondition;
    }

    public String getCompanyFieldName() {
        return companyFieldName;
    }

    public void setCompanyFieldName(String companyFieldName) {
        this.companyFieldName = companyFieldName;
    }

    public List<DeductionGradeConfig> getDeductionGradeConfigList() {
        return deductionGradeConfigList;
    }

    public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
        this.deductionGradeConfigList = deductionGradeConfigList;
    }

    public String getNoInvoiceTip() {
        return noInvoiceTip;
    }

    public void setNoInvoiceTip(String noInvoiceTip) {
        this.noInvoiceTip = noInvoiceTip;
    }

    public boolean isCrossOneYear() {
        return crossOneYear;
    }

    public void setCrossOneYear(boolean crossOneYear) {
        this.crossOneYear = crossOneYear;
    }

    public String getRequestDateField() {
        return requestDateField;
    }

    public void setRequestDateField(String requestDateField) {
        this.requestDateField = requestDateField;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it changes this configuration.
     */
    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public int getCrossOneYearDeductionGradePercent() {
        return crossOneYearDeductionGradePercent;
    }

    public void setCrossOneYearDeductionGradePercent(int crossOneYearDeductionGradePercent) {
        this.crossOneYearDeductionGradePercent = crossOneYearDeductionGradePercent;
    }

    public boolean isCertifiedOfInvoice() {
        return certifiedOfInvoice;
    }

    public void setCertifiedOfInvoice(boolean certifiedOfInvoice) {
        this.certifiedOfInvoice = certifiedOfInvoice;
    }

    public int getCertifiedOfInvoiceDeductionGradePercent() {
        return certifiedOfInvoiceDeductionGradePercent;
    }

    public void setCertifiedOfInvoiceDeductionGradePercent(int certifiedOfInvoiceDeductionGradePercent) {
        this.certifiedOfInvoiceDeductionGradePercent = certifiedOfInvoiceDeductionGradePercent;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public int getDuplicateDeductionGradePercent() {
        return duplicateDeductionGradePercent;
    }

    public void setDuplicateDeductionGradePercent(int duplicateDeductionGradePercent) {
        this.duplicateDeductionGradePercent = duplicateDeductionGradePercent;
    }

    public boolean isCheckInvoiceHeader() {
        return checkInvoiceHeader;
    }

    public void setCheckInvoiceHeader(boolean checkInvoiceHeader) {
        this.checkInvoiceHeader = checkInvoiceHeader;
    }

    public int getCheckInvoiceHeaderDeductionGradePercent() {
        return checkInvoiceHeaderDeductionGradePercent;
    }

    public void setCheckInvoiceHeaderDeductionGradePercent(int checkInvoiceHeaderDeductionGradePercent) {
        this.checkInvoiceHeaderDeductionGradePercent = checkInvoiceHeaderDeductionGradePercent;
    }

    public boolean isBuyerTaxCode() {
        return buyerTaxCode;
    }

    public void setBuyerTaxCode(boolean buyerTaxCode) {
        this.buyerTaxCode = buyerTaxCode;
    }

    public int getBuyerTaxCodeDeductionGradePercent() {
        return buyerTaxCodeDeductionGradePercent;
    }

    public void setBuyerTaxCodeDeductionGradePercent(int buyerTaxCodeDeductionGradePercent) {
        this.buyerTaxCodeDeductionGradePercent = buyerTaxCodeDeductionGradePercent;
    }

    public boolean isCompletedOfSalerInfo() {
        return completedOfSalerInfo;
    }

    public void setCompletedOfSalerInfo(boolean completedOfSalerInfo) {
        this.completedOfSalerInfo = completedOfSalerInfo;
    }

    public int getCompletedOfSalerInfoDeductionGradePercent() {
        return completedOfSalerInfoDeductionGradePercent;
    }

    public void setCompletedOfSalerInfoDeductionGradePercent(int completedOfSalerInfoDeductionGradePercent) {
        this.completedOfSalerInfoDeductionGradePercent = completedOfSalerInfoDeductionGradePercent;
    }

    public boolean isCompletedOfBuyerInfo() {
        return completedOfBuyerInfo;
    }

    public void setCompletedOfBuyerInfo(boolean completedOfBuyerInfo) {
        this.completedOfBuyerInfo = completedOfBuyerInfo;
    }

    public int getCompletedOfBuyerInfoDeductionGradePercent() {
        return completedOfBuyerInfoDeductionGradePercent;
    }

    public void setCompletedOfBuyerInfoDeductionGradePercent(int completedOfBuyerInfoDeductionGradePercent) {
        this.completedOfBuyerInfoDeductionGradePercent = completedOfBuyerInfoDeductionGradePercent;
    }

    public boolean isCompletedOfStamp() {
        return completedOfStamp;
    }

    public void setCompletedOfStamp(boolean completedOfStamp) {
        this.completedOfStamp = completedOfStamp;
    }

    public boolean isFullAmountOfAllInvoices() {
        return fullAmountOfAllInvoices;
    }

    public void setFullAmountOfAllInvoices(boolean fullAmountOfAllInvoices) {
        this.fullAmountOfAllInvoices = fullAmountOfAllInvoices;
    }

    public String getAmountFieldName() {
        return amountFieldName;
    }

    public void setAmountFieldName(String amountFieldName) {
        this.amountFieldName = amountFieldName;
    }

    public int getFullAmountOfAllInvoicesDeductionGradePercent() {
        return fullAmountOfAllInvoicesDeductionGradePercent;
    }

    public void setFullAmountOfAllInvoicesDeductionGradePercent(int fullAmountOfAllInvoicesDeductionGradePercent) {
        this.fullAmountOfAllInvoicesDeductionGradePercent = fullAmountOfAllInvoicesDeductionGradePercent;
    }

    public boolean isContinuousNumber() {
        return continuousNumber;
    }

    public void setContinuousNumber(boolean continuousNumber) {
        this.continuousNumber = continuousNumber;
    }

    /**
     * May return null; see numberRange.
     */
    public Integer getNumberRange() {
        return numberRange;
    }

    public void setNumberRange(Integer numberRange) {
        this.numberRange = numberRange;
    }

    public int getContinuousNumberGradePercent() {
        return continuousNumberGradePercent;
    }

    public void setContinuousNumberGradePercent(int continuousNumberGradePercent) {
        this.continuousNumberGradePercent = continuousNumberGradePercent;
    }

    public List<InvoiceConfigCustom> getCustomList() {
        return customList;
    }

    /**
     * Stores the caller's list as given, so later changes to that list show through the getter.
     */
    public void setCustomList(List<InvoiceConfigCustom> customList) {
        this.customList = customList;
    }
}
