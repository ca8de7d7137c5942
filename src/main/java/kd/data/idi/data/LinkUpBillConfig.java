package kd.data.idi.data;

import java.util.List;

/**
 * Settings of a linked-bill decision: how the linked bills are found and what is checked.
 */
public class LinkUpBillConfig {
    public enum CheckType {
        CheckBillContent, CheckBillExists
    }

    private CheckType checkType;
    private Relation relation;
    private String targetExistWords;
    private String targetNotExistWords;
    private List<DeductionGradeConfig> deductionGradeConfigList;
    /**
     * Pairs rows of two entries of the checked bill (both sides are its fields).
     */
    private IDICondition crossEntryRule;
    /**
     * CUSTOM relation: FIELDEQUAL rows pair a linked-bill field with a field of the checked bill.
     */
    private IDICondition matchCondition;

    public CheckType getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckType checkType) {
        this.checkType = checkType;
    }

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public String getTargetExistWords() {
        return targetExistWords;
    }

    public void setTargetExistWords(String targetExistWords) {
        this.targetExistWords = targetExistWords;
    }

    public String getTargetNotExistWords() {
        return targetNotExistWords;
    }

    public void setTargetNotExistWords(String targetNotExistWords) {
        this.targetNotExistWords = targetNotExistWords;
    }

    public List<DeductionGradeConfig> getDeductionGradeConfigList() {
        return deductionGradeConfigList;
    }

    public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
        this.deductionGradeConfigList = deductionGradeConfigList;
    }

    public IDICondition getCrossEntryRule() {
        return crossEntryRule;
    }

    public void setCrossEntryRule(IDICondition crossEntryRule) {
        this.crossEntryRule = crossEntryRule;
    }

    public IDICondition getMatchCondition() {
        return matchCondition;
    }

    public void setMatchCondition(IDICondition matchCondition) {
        this.matchCondition = matchCondition;
    }
}
