/*
 * Describes one check of a scheme area and collects the bill fields it reads. Beside plain
 * settings (name, mark, enablement, submit control), it holds one optional config object per kind
 * of check. needShowAllCheckTrue and needShowAllEntryCheckTrue scan the rules for a display flag.
 * extractProperties walks each config that is not null and adds to a set supplied by the caller
 * the field names of the checked bill, so one set can gather the fields of several decisions.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.data.idi.data.attachment.AttachmentConfig;

/**
 * One decision (check) of a scheme area: its match type, its mark in the score, and the config of its type.
 * Stored as JSON in the scheme and in idi_itemexeresult.config_tag.
 */
public class Decision {
    private String pk;
    private String name;
    /**
     * A MatchType code.
     */
    private String matchType;
    /**
     * A primitive, so it reads 0 until set.
     */
    private int mark;
    /**
     * Reads false until set.
     */
    private boolean enabled;
    /**
     * One of FORCE, CONFIREM or NOCONTROL, or null until set.
     */
    private BillControlTypeEnum billControl;
    /**
     * Optional; when null, extractProperties adds no fields for it.
     */
    private IDICondition startCondition;
    /**
     * Not read by extractProperties, which only gathers fields of the checked bill.
     */
    private BillInfo matchBill;
    /**
     * Null or empty means both show-all checks give false.
     */
    private List<DecisionRule> rules;
    private DecisionFrontEndConfig frontEndConfig;
    private LinkUpBillConfig linkUpBillConfig;
    private InvoiceConfig invoiceConfig;
    private StatisticsConfig statisticsConfig;
    private AttachmentConfig attachmentConfig;
    private FasindexConfig fasindexConfig;
    private KeywordConfig keywordConfig;
    private GeneralLedger generalLedger;
    private NewsConfig news;
    private TimeLine timeLine;
    private CourierConfig courierConfig;
    private AlarmConfig alarmConfig;

    /**
     * True when a rule asks to show every match.
     */
    public boolean needShowAllCheckTrue() {
        // False for a null list, and anyMatch also gives false for an empty one; one rule with the
        // flag is enough.
        return rules != null && rules.stream().anyMatch(DecisionRule::isShowAllCheckTrue);
    }

    /**
     * True when a rule asks to show the outcome of every entry row.
     */
    public boolean needShowAllEntryCheckTrue() {
        // The same test as needShowAllCheckTrue, on the entry-row flag.
        return rules != null && rules.stream().anyMatch(DecisionRule::isShowAllEntryCheckTrue);
    }

    /**
     * Adds the fields of the checked bill (billType) that this decision reads.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        // The one-element array of bill types that the start condition and each rule may
        // reference; invoice rules below get a two-element array instead.
        String[] billTypes = {billType};
        if (startCondition != null) {
            startCondition.extractProperties(varSet, billType, billTypes);
        }
        // A null rule list is skipped; each rule adds what its own condition reads.
        if (rules != null) {
            for (DecisionRule rule : rules) {
                rule.extractProperties(varSet, billType, billTypes);
            }
        }
        // Passing true keeps only the hover fields whose bill type is "srcbill", i.e. fields of
        // the checked bill; the linked bill's hover fields are not added here.
        if (frontEndConfig != null) {
            frontEndConfig.extractProperties(varSet, billType, true);
        }
        if (linkUpBillConfig != null) {
            IDICondition crossEntryRule = linkUpBillConfig.getCrossEntryRule();
            // Both the rule and its filter condition must be present before the rows are read.
            if (crossEntryRule != null && crossEntryRule.getFilterCondition() != null) {
                // both sides of a row are entry fields of the checked bill
                for (SimpleFilterRow row : crossEntryRule.getFilterCondition().getFilterRow()) {
                    varSet.add(row.getFieldName());
                    // Only the first value of a row is read and turned into text; for a row a.qty
                    // with value b.qty both names are added, and a row with no value adds just its
                    // left field.
                    if (row.getValue() != null && !row.getValue().isEmpty()) {
                        varSet.add(String.valueOf(row.getValue().get(0).getValue()));
                    }
                }
            }
            // The match condition's rows go to extractFieldEqualProperties, the same helper the
            // alarm check uses.
            if (linkUpBillConfig.getMatchCondition() != null) {
                IDICondition.extractFieldEqualProperties(varSet, linkUpBillConfig.getMatchCondition().getFilterCondition());
            }
        }
        // The company, request date and amount field names are added whenever an invoice config
        // exists.
        if (invoiceConfig != null) {
            varSet.add(invoiceConfig.getCompanyFieldName());
            varSet.add(invoiceConfig.getRequestDateField());
            varSet.add(invoiceConfig.getAmountFieldName());
            if (invoiceConfig.getCustomList() != null) {
                for (InvoiceConfigCustom custom : invoiceConfig.getCustomList()) {
                    // A custom entry with no rule list adds nothing and does not stop the loop.
                    if (custom.getRuleList() == null) {
                        continue;
                    }
                    for (InvoiceDecisionRule rule : custom.getRuleList()) {
                        if (rule.getCondition() != null) {
                            // An invoice rule may reference both the checked bill and the custom
                            // entry's invoice type, hence the two-element array.
                            rule.getCondition().extractProperties(varSet, billType, new String[]{billType, custom.getInvoiceType()});
                        }
                    }
                }
            }
        }
        // Each keyword item adds its property name; a null item list adds nothing.
        if (keywordConfig != null && keywordConfig.getItems() != null) {
            keywordConfig.getItems().forEach(item -> varSet.add(item.getPropertyName()));
        }
        // Adds the org field and the field number that the ledger check reads.
        if (generalLedger != null) {
            varSet.add(generalLedger.getOrgField());
            varSet.add(generalLedger.getFieldNumber());
        }
        // Adds the one field that the news check reads, through getFiledName as the getter is
        // named.
        if (news != null) {
            varSet.add(news.getFiledName());
        }
        // Statistics and attachment configs also get billType; the courier, alarm and fasindex
        // configs below need only the set.
        if (statisticsConfig != null) {
            statisticsConfig.extractProperties(varSet, billType);
        }
        if (attachmentConfig != null) {
            attachmentConfig.extractProperties(varSet, billType);
        }
        if (courierConfig != null) {
            courierConfig.extractProperties(varSet);
        }
        if (alarmConfig != null) {
            alarmConfig.extractProperties(varSet);
        }
        if (fasindexConfig != null) {
            fasindexConfig.extractProperties(varSet);
        }
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public BillInfo getMatchBill() {
        return matchBill;
    }

    public void setMatchBill(BillInfo matchBill) {
        this.matchBill = matchBill;
    }

    public List<DecisionRule> getRules() {
        return rules;
    }

    public void setRules(List<DecisionRule> rules) {
        this.rules = rules;
    }

    public DecisionFrontEndConfig getFrontEndConfig() {
        return frontEndConfig;
    }

    public void setFrontEndConfig(DecisionFrontEndConfig frontEndConfig) {
        this.frontEndConfig = frontEndConfig;
    }

    public LinkUpBillConfig getLinkUpBillConfig() {
        return linkUpBillConfig;
    }

    public void setLinkUpBillConfig(LinkUpBillConfig linkUpBillConfig) {
        this.linkUpBillConfig = linkUpBillConfig;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }

    public StatisticsConfig getStatisticsConfig() {
        return statisticsConfig;
    }

    public void setStatisticsConfig(StatisticsConfig statisticsConfig) {
        this.statisticsConfig = statisticsConfig;
    }

    public AttachmentConfig getAttachmentConfig() {
        return attachmentConfig;
    }

    public void setAttachmentConfig(AttachmentConfig attachmentConfig) {
        this.attachmentConfig = attachmentConfig;
    }

    public FasindexConfig getFasindexConfig() {
        return fasindexConfig;
    }

    public void setFasindexConfig(FasindexConfig fasindexConfig) {
        this.fasindexConfig = fasindexConfig;
    }

    public KeywordConfig getKeywordConfig() {
        return keywordConfig;
    }

    public void setKeywordConfig(KeywordConfig keywordConfig) {
        this.keywordConfig = keywordConfig;
    }

    public GeneralLedger getGeneralLedger() {
        return generalLedger;
    }

    public void setGeneralLedger(GeneralLedger generalLedger) {
        this.generalLedger = generalLedger;
    }

    public NewsConfig getNews() {
        return news;
    }

    public void setNews(NewsConfig news) {
        this.news = news;
    }

    public TimeLine getTimeLine() {
        return timeLine;
    }

    public void setTimeLine(TimeLine timeLine) {
        this.timeLine = timeLine;
    }

    public CourierConfig getCourierConfig() {
        return courierConfig;
    }

    public void setCourierConfig(CourierConfig courierConfig) {
        this.courierConfig = courierConfig;
    }

    public AlarmConfig getAlarmConfig() {
        return alarmConfig;
    }

    public void setAlarmConfig(AlarmConfig alarmConfig) {
        this.alarmConfig = alarmConfig;
    }
}
