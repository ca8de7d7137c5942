/*
 * Collects, for one invoice, its ids, whether it passed and its list of rule outcomes. Two
 * accumulators are filled through the add methods: rows of duplicate invoices, and consecutive
 * numbers keyed by a Long. The add methods extend these collections in place, while the setters
 * replace them.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rule outcomes of one invoice, with its duplicates and the consecutive numbers found.
 */
public class InvoiceImageResult {
    private long invoiceId;
    private String imageNo;
    private String invoiceNo;
    private String invoiceType;
    private String imagePage;
    private boolean pass;
    /**
     * Unlike the two accumulators, ruleResults has no initial value and stays null until set.
     */
    private List<InvoiceImageRuleResult> ruleResults;
    /**
     * Both collections start empty rather than null, so the add methods work on a new object.
     * Passing null to a setter would make later add calls throw NullPointerException.
     */
    private List<List<String>> duplicatedList = new ArrayList<>();
    private Map<Long, List<String>> continuousListMap = new HashMap<>();

    /**
     * Appends every row in order with addAll and keeps duplicates; a null argument throws
     * NullPointerException.
     */
    public void addDuplicatedList(List<List<String>> rows) {
        duplicatedList.addAll(rows);
    }

    /**
     * putAll overwrites an entry whose key already exists. A second map with the same Long key
     * therefore replaces the earlier list instead of joining the two.
     */
    public void addContinuousListMap(Map<Long, List<String>> map) {
        continuousListMap.putAll(map);
    }

    public long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getImagePage() {
        return imagePage;
    }

    public void setImagePage(String imagePage) {
        this.imagePage = imagePage;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public List<InvoiceImageRuleResult> getRuleResults() {
        return ruleResults;
    }

    public void setRuleResults(List<InvoiceImageRuleResult> ruleResults) {
        this.ruleResults = ruleResults;
    }

    public List<List<String>> getDuplicatedList() {
        return duplicatedList;
    }

    public void setDuplicatedList(List<List<String>> duplicatedList) {
        this.duplicatedList = duplicatedList;
    }

    public Map<Long, List<String>> getContinuousListMap() {
        return continuousListMap;
    }

    public void setContinuousListMap(Map<Long, List<String>> continuousListMap) {
        this.continuousListMap = continuousListMap;
    }
}
