/*
 * Holds one attachment-recognition setup: which bills to check, whether to check that an
 * attachment exists or to check its content, and the check method. It also keeps template and
 * recognizer ids, required and forbidden words, attribute rules, exception tips and front-end
 * settings. Two methods collect field names from it: extractProperties gathers what must be loaded
 * from the bill itself, and achieveLcTemplateFieldFromScript gathers what the rules read from the
 * linked-query template, and does so only when the check method is LC. Two further methods report
 * whether any rule asks for all passing results to be shown.
 */
package kd.data.idi.data.attachment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.IDIStringUtils;

/**
 * 附件识别配置
 */
public class AttachmentConfig {
    /**
     * 校验范围（开始校验的单据条件）
     */
    private IDICondition startCondition;
    /**
     * 校验类型
     */
    private CheckAttachmentTypeEnum checkType;
    /**
     * 校验方式
     */
    private CheckMethodEnum checkMethod;
    /**
     * 有效财务单据模板id
     */
    private Long validTemplateId;
    /**
     * 识别自定义模板id
     */
    private Long customTemplateId;
    /**
     * 识别器id
     */
    private Long recognizerId;
    /**
     * 需要标记的联查模板id
     */
    private Long lcTemplateId;
    /**
     * 识别器名称
     */
    private String recognizerName;
    /**
     * 内容存在
     */
    private String existWords;
    /**
     * 内容不能存在
     */
    private String notExistWords;
    /**
     * 属性值校验规则
     */
    private List<DecisionRule> ruleList;
    /**
     * 异常提示配置
     */
    private List<ExceptionTip> exceptionTipList;

    /**
     * 流程发起前端配置
     */
    private DecisionFrontEndConfig frontEndConfig;

    public AttachmentConfig() {
    }

    /**
     * lcTemplateId is not a parameter here; it stays null unless setLcTemplateId is called.
     */
    public AttachmentConfig(IDICondition startCondition, CheckAttachmentTypeEnum checkType, CheckMethodEnum checkMethod, Long validTemplateId, Long customTemplateId, Long recognizerId, String recognizerName, String existWords,
            String notExistWords, List<DecisionRule> ruleList, List<ExceptionTip> exceptionTipList, DecisionFrontEndConfig frontEndConfig) {
        this.startCondition = startCondition;
        this.checkType = checkType;
        this.checkMethod = checkMethod;
        this.validTemplateId = validTemplateId;
        this.customTemplateId = customTemplateId;
        this.recognizerId = recognizerId;
        this.recognizerName = recognizerName;
        this.existWords = existWords;
        this.notExistWords = notExistWords;
        this.ruleList = ruleList;
        this.exceptionTipList = exceptionTipList;
        this.frontEndConfig = frontEndConfig;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public CheckAttachmentTypeEnum getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckAttachmentTypeEnum checkType) {
        this.checkType = checkType;
    }

    public CheckMethodEnum getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(CheckMethodEnum checkMethod) {
        this.checkMethod = checkMethod;
    }

    public Long getValidTemplateId() {
        return validTemplateId;
    }

    public void setValidTemplateId(Long validTemplateId) {
        this.validTemplateId = validTemplateId;
    }

    public Long getCustomTemplateId() {
        return customTemplateId;
    }

    public void setCustomTemplateId(Long customTemplateId) {
        this.customTemplateId = customTemplateId;
    }

    public Long getRecognizerId() {
        return recognizerId;
    }

    public void setRecognizerId(Long recognizerId) {
        this.recognizerId = recognizerId;
    }

    public String getRecognizerName() {
        return recognizerName;
    }

    public void setRecognizerName(String recognizerName) {
        this.recognizerName = recognizerName;
    }

    public String getExistWords() {
        return existWords;
    }

    public void setExistWords(String existWords) {
        this.existWords = existWords;
    }

    public String getNotExistWords() {
        return notExistWords;
    }

    public void setNotExistWords(String notExistWords) {
        this.notExistWords = notExistWords;
    }

    public List<DecisionRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<DecisionRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<ExceptionTip> getExceptionTipList() {
        return exceptionTipList;
    }

    public void setExceptionTipList(List<ExceptionTip> exceptionTipList) {
        this.exceptionTipList = exceptionTipList;
    }

    public DecisionFrontEndConfig getFrontEndConfig() {
        return frontEndConfig;
    }

    public void setFrontEndConfig(DecisionFrontEndConfig frontEndConfig) {
        this.frontEndConfig = frontEndConfig;
    }

    public Long getLcTemplateId() {
        return lcTemplateId;
    }

    public void setLcTemplateId(Long lcTemplateId) {
        this.lcTemplateId = lcTemplateId;
    }

    /**
     * Appends to varSet in a fixed order: fields from the start condition, then from each rule,
     * then from the front-end config with its flag set to true. The condition and each rule
     * receive a one-element array holding billType. Parts that are null are skipped.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        String[] billTypes = {billType};

        if (getStartCondition() != null) {
            getStartCondition().extractProperties(varSet, billType, billTypes);
        }
        List<DecisionRule> ruleList = getRuleList();
        if (ruleList != null) {
            for (DecisionRule decisionRule : ruleList) {
                decisionRule.extractProperties(varSet, billType, billTypes);
            }
        }
        if (getFrontEndConfig() != null) {
            getFrontEndConfig().extractProperties(varSet, billType, true);
        }

        // 联查方式需要加入单据编号字段
        if (checkMethod == CheckMethodEnum.LC) {
            // In LC mode the bill number field is added as well, but only when the metadata found
            // for billType is a bill entity type; other entity types add nothing here.
            MainEntityType billMainType = EntityMetadataCache.getDataEntityType(billType);
            if (billMainType instanceof BillEntityType) {
                BillEntityType billEntityType = (BillEntityType) billMainType;
                varSet.add(billEntityType.getBillNo());
            }
        }
    }

    /**
     * Returns an empty set unless the check method is LC. In LC mode each rule is asked for its
     * fields under a prefix built from the template id text, and the front-end config is asked
     * with its flag false. The collected names are then copied into a new set that leaves out the
     * literal "filename".
     */
    public Set<String> achieveLcTemplateFieldFromScript(String billType) {
        String[] billTypes = {billType};
        Set<String> lcTemplateFieldSet = new HashSet<>(5);
        if (checkMethod == CheckMethodEnum.LC) {
            String templateStr = String.valueOf(getLcTemplateId());
            List<DecisionRule> ruleList = getRuleList();
            if (ruleList != null) {
                for (DecisionRule decisionRule : ruleList) {
                    // Passes the template prefix in place of the bill type, so the names each rule
                    // reports are the ones it reads through the template; billTypes still holds
                    // the bill type.
                    decisionRule.extractProperties(lcTemplateFieldSet, IDIStringUtils.templatePrefixNoBillObj(templateStr), billTypes);
                }
            }
            if (getFrontEndConfig() != null) {
                getFrontEndConfig().extractProperties(lcTemplateFieldSet, billType, false);
            }

            Set<String> templateVarSet = new HashSet<>(lcTemplateFieldSet.size());
            // Filters by exact match only, e.g. a collected set {a, filename} is returned as {a}.
            lcTemplateFieldSet.forEach( field -> {
                if (!"filename".equals(field)) {
                    templateVarSet.add(field);
                }
            });

            return templateVarSet;
        }
        return lcTemplateFieldSet;
    }

    /**
     * 是否有规则需要展示所有分录的判断结果
     * @return true 需要
     *         false 不需要
     */
    public boolean isNeedShowAllEntryCheckTrue() {
        // A null or empty rule list gives false; otherwise the scan returns true at the first rule
        // whose per-entry flag is set and skips the rest.
        if (CollectionUtils.isEmpty(ruleList)) {
            return false;
        }
        for (DecisionRule decisionRule : ruleList) {
            if (decisionRule.isShowAllEntryCheckTrue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有规则需要展示所有的判断结果
     * @return true 需要
     *         false 不需要
     */
    public boolean isNeedShowAllCheckTrue() {
        // Same scan as isNeedShowAllEntryCheckTrue, but it tests each rule's show-all flag instead
        // of the per-entry one.
        if (CollectionUtils.isEmpty(ruleList)) {
            return false;
        }
        for (DecisionRule decisionRule : ruleList) {
            if (decisionRule.isShowAllCheckTrue()) {
                return true;
            }
        }
        return false;
    }
}
