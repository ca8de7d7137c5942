/*
 * Records what one decision produced for one bill: its status, display text, the percent deducted,
 * whether it is a one-vote veto, which rule matched, and one optional result object for each kind
 * of check. Two public constants serve the score arithmetic: HUNDRED to scale percents, and
 * DECIMAL4 to round, e.g. 100 divided by 3 gives 33.33 and 2 divided by 3 gives 0.6667.
 */
package kd.data.idi.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * Result of one decision on one bill. It is stored as JSON (idi_itemexeresult.result_tag) and read back, so
 * every value has a getter and a setter.
 */
public class DecisionResult {
    /**
     * Status of a decision that did not start (start condition not met, no linked bill, no rule).
     */
    public static final String EMPTY_STATUS = "";
    /**
     * Scales between a percent and a fraction, e.g. 25 divided by HUNDRED gives 0.25.
     */
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Four significant digits, rounded half up, for the score arithmetic.
     */
    public static final MathContext DECIMAL4 = new MathContext(4, RoundingMode.HALF_UP);

    /**
     * The decision this result belongs to; null until set.
     */
    private Decision decision;
    /**
     * green, alarming, warnning, normal, none, loading, or EMPTY_STATUS (not started).
     */
    private String status;
    /**
     * The text shown for the result; null until set.
     */
    private String showText;
    /**
     * A BigDecimal, so it stays null until set, unlike the primitive fields, which read 0 or
     * false.
     */
    private BigDecimal deductPercent;
    /**
     * A primitive flag that reads false until set.
     */
    private boolean oneVoteVeto;
    /**
     * Index of the matched rule; negative when none matched.
     */
    private int matchRule;
    /**
     * Hover content for the panel; null until set.
     */
    private DecisionFrontEndResult frontEndResult;
    /**
     * Linked-bill matches and attachment matches share the LinkUpBillResult type but are kept in
     * separate lists.
     */
    private List<LinkUpBillResult> linkUpBillResults;
    private List<LinkUpBillResult> attachmentResults;
    /**
     * Rule outcomes and per-image results for invoices are kept in two separate lists.
     */
    private List<InvoiceImageRuleResult> invoiceImageRuleResults;
    private List<InvoiceImageResult> invoiceImageResults;
    /**
     * Groups the failed invoices under a string key; null until set.
     */
    private Map<String, List<InvoiceFailureEntity>> failureInvoiceMap;
    /**
     * These result objects are independent of each other; each stays null until its setter is
     * called, and nothing here stops several being set on one result.
     */
    private TableDataResult tableDataResult;
    private NewsResult newsResult;
    private StatisticsResult statisticsResult;
    private CourierDataResult courierDataResult;
    private BillFlowResult billFlowResult;
    private FasindexResult fasindexResult;

    public Decision getDecision() {
        return decision;
    }

    public void setDecision(Decision decision) {
        this.decision = decision;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    public boolean isOneVoteVeto() {
        return oneVoteVeto;
    }

    public void setOneVoteVeto(boolean oneVoteVeto) {
        this.oneVoteVeto = oneVoteVeto;
    }

    public int getMatchRule() {
        return matchRule;
    }

    /**
     * Any int is accepted; a negative value stands for no matched rule.
     */
    public void setMatchRule(int matchRule) {
        this.matchRule = matchRule;
    }

    public DecisionFrontEndResult getFrontEndResult() {
        return frontEndResult;
    }

    public void setFrontEndResult(DecisionFrontEndResult frontEndResult) {
        this.frontEndResult = frontEndResult;
    }

    public List<LinkUpBillResult> getLinkUpBillResults() {
        return linkUpBillResults;
    }

    public void setLinkUpBillResults(List<LinkUpBillResult> linkUpBillResults) {
        this.linkUpBillResults = linkUpBillResults;
    }

    public List<LinkUpBillResult> getAttachmentResults() {
        return attachmentResults;
    }

    public void setAttachmentResults(List<LinkUpBillResult> attachmentResults) {
        this.attachmentResults = attachmentResults;
    }

    public List<InvoiceImageRuleResult> getInvoiceImageRuleResults() {
        return invoiceImageRuleResults;
    }

    public void setInvoiceImageRuleResults(List<InvoiceImageRuleResult> invoiceImageRuleResults) {
        this.invoiceImageRuleResults = invoiceImageRuleResults;
    }

    public List<InvoiceImageResult> getInvoiceImageResults() {
        return invoiceImageResults;
    }

    public void setInvoiceImageResults(List<InvoiceImageResult> invoiceImageResults) {
        this.invoiceImageResults = invoiceImageResults;
    }

    public Map<String, List<InvoiceFailureEntity>> getFailureInvoiceMap() {
        return failureInvoiceMap;
    }

    public void setFailureInvoiceMap(Map<String, List<InvoiceFailureEntity>> failureInvoiceMap) {
        this.failureInvoiceMap = failureInvoiceMap;
    }

    public TableDataResult getTableDataResult() {
        return tableDataResult;
    }

    public void setTableDataResult(TableDataResult tableDataResult) {
        this.tableDataResult = tableDataResult;
    }

    public NewsResult getNewsResult() {
        return newsResult;
    }

    public void setNewsResult(NewsResult newsResult) {
        this.newsResult = newsResult;
    }

    public StatisticsResult getStatisticsResult() {
        return statisticsResult;
    }

    public void setStatisticsResult(StatisticsResult statisticsResult) {
        this.statisticsResult = statisticsResult;
    }

    public CourierDataResult getCourierDataResult() {
        return courierDataResult;
    }

    public void setCourierDataResult(CourierDataResult courierDataResult) {
        this.courierDataResult = courierDataResult;
    }

    public BillFlowResult getBillFlowResult() {
        return billFlowResult;
    }

    public void setBillFlowResult(BillFlowResult billFlowResult) {
        this.billFlowResult = billFlowResult;
    }

    public FasindexResult getFasindexResult() {
        return fasindexResult;
    }

    public void setFasindexResult(FasindexResult fasindexResult) {
        this.fasindexResult = fasindexResult;
    }
}
