/*
 * Runs one decision that checks the current bill against target bills and turns rule matches into
 * a DecisionResult with a status, display text, per-rule results and a deduction percent. The
 * targets can be upstream bills, downstream bills, a custom relation, or the bill itself. execute
 * validates the link configuration, filters source entry rows by the start condition and gathers
 * BillLinkRelation pairs through getLinkUpBills. It then either reports that targets exist, or
 * checks content through checkBillContent or, for self relations whose rules span two entries,
 * through checkCrossEntryRuleBillContent. Rule scripts run through ScriptFormIdHandler with each
 * bill placed in a context map under an "<entity>_billObj" key, and matches collect into
 * LinkUpBillResult and BillCheckResult lists keyed by rule index, which buildFrontEndResult turns
 * into hover tables. The deductionGrade field is rebuilt by execute and every helper deducts from
 * it, so helpers only work after execute has set it.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.Relation;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.ObjectValueCompareUtil;

public class LinkUpBillDecisionExecutor extends SelfBillDecisionExecutor {
    /**
     * 源单明细行数上限
     */
    private static final int MAX_SRC_ENTRY_SIZE = 2000;
    /**
     * Caps the target-bill entry rows that checkBillContent visits for each link bill; rows past
     * the first 100 are never checked.
     */
    private static final int MAX_TARGET_ENTRY_SIZE = 100;
    /**
     * Limit used by isOutOfCount; once the failing results or the recorded check rows exceed 100,
     * the content-check loops stop early.
     */
    private static final int MAX_EXCEPTION_SIZE = 100;
    /**
     * Running deduction for the current execute call; it is replaced after the configuration
     * checks pass, and every deduct call in the helpers adds to it.
     */
    private DeductionGrade deductionGrade = null;

    /**
     * 条件中分录行数
     */
    private int conditionSrcEntrySize = 0;

    /**
     * Function name looked for in rule expressions: isCrossEntryCheck accepts rules built on it
     * without a cross entry rule, and a script starting with "!" plus this name asks for a
     * difference to exist.
     */
    private static final String arrayDiffFunc = "arrayDiff";
    /**
     * When a rule script contains this function, the cross entry check runs the whole script with
     * row indexes filled in instead of splitting it into two operands and an operator.
     */
    private static final String dateDiffUnitFunc = "dateDiffUnit";
    /**
     * Returns null when the link config, its check type or its relation is missing; returns an
     * EMPTY_STATUS result with a start-condition deduction when the bill is absent or no start
     * condition passes; otherwise reports either target existence or content-check results, each
     * carrying the accumulated deduct percent.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        if (decision.getLinkUpBillConfig() == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("没有上游单据的配置信息！", "LinkUpBillDecisionExecutor_4" ,
                    "data-idi-core"));
            return null;
        }

        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
        if (linkUpBillConfig.getCheckType() == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("上游单据的检查目标项没有值！",
                    "LinkUpBillDecisionExecutor_5" , "data-idi-core"));
            return null;
        }
        if (linkUpBillConfig.getRelation() == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("上游单据的源单与目标单关系项没有值！",
                    "LinkUpBillDecisionExecutor_6" , "data-idi-core"));
            return null;
        }

        // Must be created before notMatchStartCondition can run below, because that path deducts
        // from it.
        deductionGrade = new DeductionGrade(context);

        // A missing self bill is treated the same as a failed start condition, so it also receives
        // the STARTCONDITION_NOTMATCH deduction.
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        if (billObj == null) {
            return notMatchStartCondition(decision, linkUpBillConfig);
        }

        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(context.getEntityType());

        // Scripts refer to the bill by the "<entity>_billObj" variable, and canStart reads the
        // bill back from this same map.
        Map<String, Object> ctx = new HashMap<>(1);
        ctx.put(context.getEntityType() + "_billObj", billObj);

        /*根据启动条件处理分录*/
        String startConditionEntry = null;
        // Stays empty when there is no start condition or it references no entry; callers treat an
        // empty list as no row filtering.
        List<Integer> matchStartConditionEntryIndexList = new ArrayList<>(1);
        IDICondition startCondition = decision.getStartCondition();
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            // 处理再规则中单据中的entry，匹配的index
            Set<String> propSet =
                    ScriptUtils.getEntries(srcEntityType, startCondition.getScript(), new String[]{context.getEntityType()});
            // Only one entry of the source bill may appear in the start condition, because row
            // indexes are kept for a single entry.
            if (propSet.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。",
                        "LinkUpBillDecisionExecutor_12" , "data-idi-core"));
            }

            DynamicObjectType dynamicObjectType = billObj.getDynamicObjectType();
            // The condition is evaluated once per row of the referenced entry; for an entry of
            // three rows where rows 0 and 2 pass, the list becomes [0, 2], and no passing row ends
            // the decision here.
            if (propSet.size() == 1) {
                startConditionEntry = propSet.iterator().next();
                int sourceEntrySize = billObj.getDynamicObjectCollection(startConditionEntry).size();
                for (int i = 0; i < sourceEntrySize; i++) {
                    if (canStart(decision, ctx, dynamicObjectType, i)) {
                        matchStartConditionEntryIndexList.add(i);
                    }
                }
                if (matchStartConditionEntryIndexList.isEmpty()) {
                    return notMatchStartCondition(decision, linkUpBillConfig);
                } else {
                    SchemaExecutorLogger.info("idi startCondition sourceEntry : %s, match entry index : %s",
                            startConditionEntry, IDIJSONUtils.toJsonString(matchStartConditionEntryIndexList));
                }
            } else { // 分录是空
                // With no entry referenced, the condition is a header-level test, evaluated once
                // with row index 0.
                if (!canStart(decision, ctx, dynamicObjectType, 0)) {
                    return notMatchStartCondition(decision, linkUpBillConfig);
                }
            }
        }

        // For CUSTOM relations this call also sets conditionSrcEntrySize, which checkBillContent
        // reads later, so it must run before the content check.
        List<BillLinkRelation> bills = getLinkUpBills(context, decision, billObj);

        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);

        // The SELF relation always yields one relation holding the bill itself, so the count is 1
        // and the no-target branch is not taken for it.
        int targetBillCount = countLinkUp(bills);
        String billName;
        // The self relation names the current bill type in messages; every other relation names
        // the configured match bill.
        if (linkUpBillConfig.getRelation() == Relation.SELF) {
            billName = getBillDisplayName(context.getEntityType());
        } else {
            billName = decision.getMatchBill().getBillDisplayName();
        }

        // No target bill: the decision alarms with either the configured words or a default
        // message, applies the NO_BILL deduction, and returns before the log call.
        if (targetBillCount == 0) {
            String words = linkUpBillConfig.getTargetNotExistWords();
            String formatMessage = StringUtils.isNotEmpty(words) ?
                    String.format(ResManager.loadKDString("%1$s：%2$s", "LinkUpBillDecisionExecutor_8", "data-idi-core"),
                            decision.getName(), words)
                    : String.format(
                    ResManager.loadKDString("%1$s：目标单%2$s不存在", "LinkUpBillDecisionExecutor_1", "data-idi-core"),
                    decision.getName(),
                    billName);
            decisionResult.setShowText(formatMessage);
            decisionResult.setStatus("alarming");

            deductionGrade.deduct(linkUpBillConfig.getDeductionGradeConfigList(),
                    DeductionGradeConfig.DeductionGradeItem.NO_BILL);

            decisionResult.setDeductPercent(deductionGrade.getValue());

            return decisionResult;
        } // 无目标单据

        // Content checks take the cross-entry path only for self relations whose rules reference
        // two source entries, as decided by isCrossEntryCheck; all other content checks go through
        // checkBillContent.
        if (LinkUpBillConfig.CheckType.CheckBillContent == linkUpBillConfig.getCheckType()) {
            if (Relation.SELF == linkUpBillConfig.getRelation() && isCrossEntryCheck(srcEntityType, decision)) {
                decisionResult = checkCrossEntryRuleBillContent(context, decision,
                        startConditionEntry, matchStartConditionEntryIndexList);

            } else {
                decisionResult = checkBillContent(context, decision, bills, startConditionEntry, matchStartConditionEntryIndexList);
            }
        } else { // BillExist Check
            // Existence check: the result is green, and the hover data lists the linked bills or
            // entry rows found.
            String words = linkUpBillConfig.getTargetExistWords();
            String formatMessage = StringUtils.isNotEmpty(words) ?
                    String.format(ResManager.loadKDString("%s", "LinkUpBillDecisionExecutor_9", "data-idi-core"),
                            words)
                    : String.format(
                    ResManager.loadKDString("目标单%s存在", "LinkUpBillDecisionExecutor_2", "data-idi-core"),
                    billName);
            decisionResult.setShowText(formatMessage);
            decisionResult.setStatus("green");

            /*只有当存在目标单的时候，才可以构建前端数据*/
            List<BillCheckResult> billCheckResults = new ArrayList<>();
            // Relations tied to a row of the start-condition entry that did not pass the start
            // condition are left out of the hover data.
            for (BillLinkRelation relation : bills) {
                if (startConditionEntry != null && startConditionEntry.equals(relation.getSrcEntryName()) &&
                        !matchStartConditionEntryIndexList.contains(relation.getSrcEntryIndex())) {
                    continue;
                }
                // When a relation carries linked entry rows for this link bill, one check row is
                // made per linked entry row; otherwise one check row stands for the whole link
                // bill.
                for (int index = 0; index < relation.getLinkBillObjs().size(); index++) {
                    if ((relation.getLinkEntryName() != null) && (relation.getLinkEntryIndexList() != null) && (relation.getLinkEntryIndexList().size() > index)) {
                        List<Integer> entryIndexList = relation.getLinkEntryIndexList().get(index);
                        for (Integer entryIndex: entryIndexList) {
                            BillCheckResult billCheckResult = new BillCheckResult();
                            billCheckResult.setSrcObj(relation.getSrcBillObj());
                            billCheckResult.setSrcEntryName(relation.getSrcEntryName());
                            billCheckResult.setSrcEntryIndex(relation.getSrcEntryIndex());
                            billCheckResult.setLinkObj(relation.getLinkBillObjs().get(index));
                            billCheckResult.setLinkEntryName(relation.getLinkEntryName());
                            billCheckResult.setLinkEntryIndex(entryIndex);
                            billCheckResults.add(billCheckResult);
                        }
                    } else {
                        BillCheckResult billCheckResult = new BillCheckResult();
                        billCheckResult.setSrcObj(relation.getSrcBillObj());
                        billCheckResult.setSrcEntryName(relation.getSrcEntryName());
                        billCheckResult.setSrcEntryIndex(relation.getSrcEntryIndex());
                        billCheckResult.setLinkObj(relation.getLinkBillObjs().get(index));
                        billCheckResults.add(billCheckResult);
                    }
                }
            }
            // The cross-entry flag is false here, so hover values of the source side are read with
            // the source entry index and values of the link side with the link entry index.
            decisionResult.setFrontEndResult(
                    buildFrontEndResult(decision, billCheckResults, false, startConditionEntry, matchStartConditionEntryIndexList));
        }

        // Logging happens only for results that reached a check; the early returns above skip it.
        log(context, decision, decisionResult, ctx);

        decisionResult.setDeductPercent(deductionGrade.getValue());

        return decisionResult;
    }

    /**
     * Builds the result for a failed start condition: empty status, no show text, and only the
     * STARTCONDITION_NOTMATCH deduction from the link config.
     */
    private DecisionResult notMatchStartCondition(Decision decision, LinkUpBillConfig linkUpBillConfig) {
        SchemaExecutorLogger.info(ResManager.loadKDString("不满足启动条件！", "LinkUpBillDecisionExecutor_7" ,
                "data-idi-core"));
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        decisionResult.setStatus(DecisionResult.EMPTY_STATUS);

        deductionGrade.deduct(linkUpBillConfig.getDeductionGradeConfigList(),
                DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);

        decisionResult.setDeductPercent(deductionGrade.getValue());

        return decisionResult;
    }

    /**
     * 是否是跨行检查
     * @param srcEntityType 源单
     * @param decision 决策
     * @return boolean
     */
    private boolean isCrossEntryCheck(MainEntityType srcEntityType, Decision decision) {
        // Collects the source-bill entries referenced across all rule scripts, which are combined
        // by buildScript.
        Set<String> srcRuleEntrySet =
                ScriptUtils.getEntries(srcEntityType, buildScript(decision.getRules()), new String[]{srcEntityType.getName()});
        // Two or more entries means the rules compare rows of different entries; without a
        // configured cross entry rule to pair rows, this counts as cross-entry only when every
        // rule expression uses arrayDiff, so rules "arrayDiff(...)" and "a > b" give false.
        if (srcRuleEntrySet.size() > 1) {
            // 当前规则的表达式中存在两个子表信息（所有条件中都必须存在跨分录比较）

            // 校验目前是否配置跨分录规则
            IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
            if (crossEntryRule == null || crossEntryRule.getFilterCondition() == null
                    || crossEntryRule.getFilterCondition().getFilterRow().isEmpty()) {

                // 如果没有全部条件使用 arrayDiff 方法，跨分录规则必须存在
                boolean everyRowHasArrayDiffFunction = true;
                List<DecisionRule> decisionRuleList = decision.getRules();
                for (DecisionRule decisionRule : decisionRuleList) {
                    IDICondition ruleCondition = decisionRule.getRule();
                    String expression = ruleCondition.getExpression();
                    // Reads the rule's expression, not its script, when looking for the function
                    // name.
                    if (!expression.contains(arrayDiffFunc)) {
                        everyRowHasArrayDiffFunction = false;
                        break;
                    }
                }

                return everyRowHasArrayDiffFunction;
            }

            return true;
        }
        // Zero or one referenced entry is an ordinary check handled by checkBillContent.
        return false;
    }

    /**
     * 获取单据标识的显示名字
     *
     * @param entityNumber
     * @return
     */
    private String getBillDisplayName(String entityNumber) {
        // Returns null when no metadata exists for the entity number, which then shows as a null
        // bill name in messages.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainType != null) {
            return mainType.getDisplayName().toString();
        }
        return null;
    }

    /**
     * Same sum as countLinkUp but tolerates relations whose link bill list is null.
     */
    private int countLinkBills(List<BillLinkRelation> relations) {
        int count = 0;
        for (BillLinkRelation relation : relations) {
            if (relation.getLinkBillObjs() != null) {
                count += relation.getLinkBillObjs().size();
            }
        }

        return count;
    }

    /**
     * Expects a non-null link list on every relation; the BOTP, LINKDOWN and SELF branches of
     * getLinkUpBills always set one.
     */
    private int countLinkUp(List<BillLinkRelation> relations) {
        int count = 0;
        for (BillLinkRelation relation : relations) {
            count += relation.getLinkBillObjs().size();
        }
        return count;
    }

    /**
     * 检查跨行规则项
     *
     * @param context               单据信息
     * @param decision              策略
     * @param startConditionEntry   启动分录
     * @param matchStartConditionEntryIndexList   启动分录匹配的行索引
     * @return DecisionResult
     * @see kd.data.idi.data.IDICondition
     */
    private DecisionResult checkCrossEntryRuleBillContent(SchemaContext context, Decision decision,
            String startConditionEntry, List<Integer> matchStartConditionEntryIndexList) {
        // Holds one LinkUpBillResult per matched rule index, with the rule's name, status and pass
        // flag.
        List<LinkUpBillResult> linkUpBillResults = new ArrayList<>(1);
        // Maps a rule index to the check rows that matched it; buildFrontEndResult reads these
        // lists for rules that fail.
        Map<Integer, List<BillCheckResult>> ruleBillMap = new HashMap<>();

        IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
        DynamicObject srcBillObj = context.getSelfBill();
        String entity = context.getEntityType();

        // Stays null when no cross entry rule rows exist, which selects the arrayDiff branch
        // further down.
        Map<String, Map<Integer, Integer>> rowNumberRelationMap = null;
        if (crossEntryRule == null || crossEntryRule.getFilterCondition() == null
                || crossEntryRule.getFilterCondition().getFilterRow().isEmpty()) {
        } else {
            rowNumberRelationMap = getEntryRowNumberRelation(crossEntryRule, srcBillObj,
                    entity,  startConditionEntry, matchStartConditionEntryIndexList);
        }

        // Used to tell which segments of a rule variable name an entry collection of the bill.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
        List<DecisionRule> decisionRuleList = decision.getRules();

        // 跨分录规则存在，并且有两条分录存在有索引关系
        if (rowNumberRelationMap != null && !rowNumberRelationMap.isEmpty()) {
            // HashMap key order is not defined, so either entry can be chosen. The lookups below
            // resolve each side's row index by entry name, so either choice reads the right rows.
            String oneOfEntryName =
                    rowNumberRelationMap.keySet().stream().findFirst().get(); // 随机取一个分录
            // Maps a row of the chosen entry to the paired row of the other entry, as built by
            // getEntryRowNumberRelation.
            Map<Integer, Integer> oneOfEntryIndexMap = rowNumberRelationMap.get(oneOfEntryName);
            // Each matched pass rule's percent is split over this many row pairs; a rule percent
            // of 30 with 4 pairs gives 7.500000 per matching pair.
            int compareRowSize = oneOfEntryIndexMap.size();
            for (Map.Entry<Integer, Integer> rowIndexEntry : oneOfEntryIndexMap.entrySet()) { // 跨行比较
                boolean currentRowAtLeastOneRuleMatch = false;
                // Rules are tried in list order and the first one that matches claims the row
                // pair, because the loop breaks after a match.
                for (int ruleIndex = 0; ruleIndex < decisionRuleList.size(); ruleIndex++) { // 多条
                    DecisionRule decisionRule = decisionRuleList.get(ruleIndex);

                    String ruleScript = decisionRule.getRule().getScript();
                    // Rules without a script are skipped and cannot match.
                    if (null == ruleScript || ruleScript.isEmpty()) {
                        continue;
                    }
                    // Spaces are removed so that stripping both variables below leaves a
                    // bare operator, such as ">=".
                    ruleScript = ruleScript.replaceAll(" ", "");
                    // Only rules comparing exactly two variables are handled; any other rule is
                    // skipped for every pair.
                    Set<String> fieldSet =
                            ScriptFormIdHandler.extractVariables(ruleScript, new String[]{entity}); // 分录信息
                    if (2 != fieldSet.size()) { // 两位
                        continue;
                    }

                    String fieldExpression = null;
                    String fieldBelongEntry = null;
                    String fieldProp = null;

                    String valueExpression = null;
                    String valueBelongEntry = null;
                    String valueProp = null;

                    int index = 0;
                    // The Set's iteration order decides which variable is treated as field and
                    // which as value. A later check restores the operand order from their positions in
                    // the script.
                    for (String expression : fieldSet) {
                        if (index == 0) {
                            fieldExpression = expression;
                        }
                        if (index == 1) {
                            valueExpression = expression;
                        }
                        index++;
                    }
                    // Both operands must have been found, otherwise the rule is skipped.
                    if (fieldExpression == null || valueExpression == null) {
                        continue;
                    }
                    boolean isDateDiffUnitFunc = ruleScript.contains(dateDiffUnitFunc);
                    // A variable such as prefix.entryA.qty splits into three segments; from the
                    // second segment on, the first one that is an entry collection becomes the
                    // owning entry, and the text after it and its dot, here qty, becomes the
                    // property read from the row.
                    String[] fieldProperties = fieldExpression.split("\\.");

                    if (fieldProperties.length > 2) {

                        for (int i = 1; i < fieldProperties.length; i++) {
                            String field = fieldProperties[i];
                            DynamicProperty property = mainType.getProperty(field);
                            if (property instanceof DynamicCollectionProperty) {
                                fieldBelongEntry = field;
                                // With dateDiffUnit the property is not needed, since the whole
                                // script is run rather than compared by value.
                                if (!isDateDiffUnitFunc) {
                                    fieldProp = fieldExpression.substring(
                                            fieldExpression.indexOf(field) + field.length() + 1);
                                }
                                break;
                            }
                        }
                    }

                    // The field's entry must be one of the two paired entries; a null or unpaired
                    // entry makes the HashMap lookup return null and the rule is skipped.
                    if (rowNumberRelationMap.get(fieldBelongEntry) == null) {
                        continue;
                    }

                    String[] valueProperties = valueExpression.split("\\.");
                    if (valueProperties.length > 2) {
                        for (int i = 1; i < valueProperties.length; i++) {
                            String field = valueProperties[i];
                            DynamicProperty property = mainType.getProperty(field);
                            if (property instanceof DynamicCollectionProperty) {
                                valueBelongEntry = field;
                                if (!isDateDiffUnitFunc) {
                                    valueProp = valueExpression.substring(
                                            valueExpression.indexOf(field) + field.length() + 1);
                                }
                                break;
                            }
                        }
                    }

                    // The value side must also name an entry, otherwise there is no row to compare
                    // against.
                    if (fieldBelongEntry == null || valueBelongEntry == null) {
                        continue;
                    }

                    // 比较
                    int fieldBelongEntryIndex = oneOfEntryName.equals(fieldBelongEntry)
                            ? rowIndexEntry.getKey()
                            : rowIndexEntry.getValue(); // 源单
                    // Each side reads the key of the pair when its entry is the chosen one and the
                    // value otherwise; with entryA chosen and pair 2 to 5, entryA reads row 2 and
                    // the other entry reads row 5.
                    int valueBelongEntryIndex = oneOfEntryName.equals(valueBelongEntry)
                            ? rowIndexEntry.getKey()
                            : rowIndexEntry.getValue();

                    boolean matchRule = false;
                    // Entry references are rewritten from "entry." to "entry[i]." so the script
                    // reads exactly the paired rows, then wrapped in an if that returns the string
                    // "true" when the condition holds.
                    if (isDateDiffUnitFunc) {

                        // 根据分录的顺序替换源单分录的索引
                        ruleScript =
                                ruleScript.replace(fieldBelongEntry + ".", fieldBelongEntry + "["
                                        + fieldBelongEntryIndex + "].").replace(
                                        valueBelongEntry + ".",
                                        valueBelongEntry + "[" + valueBelongEntryIndex + "].");

                        String indexScript = "if(%s) {\nreturn %s\n}";
                        String result = "\"true\";";
                        String runIndexScript = String.format(indexScript, ruleScript, result);
                        Map<String, Object> ctx = new HashMap<>(1);
                        ctx.put(entity + "_billObj", srcBillObj);
                        Object runScriptResult =
                                ScriptFormIdHandler.runScript(entity, null, ctx, runIndexScript);
                        // Only a result whose string form parses as true counts as a match; when
                        // the if fails the script yields nothing and the rule does not match.
                        if (runScriptResult != null && Boolean.parseBoolean(
                                String.valueOf(runScriptResult))) {
                            matchRule = true;
                        }
                    } else {
                        // 获取比较规则
                        String comparisonSymbol =
                                ruleScript.replace(fieldExpression, "").replace(valueExpression, "");
                        // Whatever remains after removing both variable texts is mapped to a
                        // compare type; text with no known compare type skips the rule.
                        IDICompareType idiCompareType = IDICompareType.typeToCompareType(comparisonSymbol);

                        if (idiCompareType == null) {
                            continue;
                        }

                        // Both collections come from the same source bill, since the cross-entry
                        // check compares two entries of one bill.
                        DynamicObjectCollection sourceEntryCol =
                                srcBillObj.getDynamicObjectCollection(fieldBelongEntry);
                        DynamicObjectCollection targetEntryCol =
                                srcBillObj.getDynamicObjectCollection(valueBelongEntry);

                        // The entry named first in the script becomes the left operand, keeping
                        // the rule's written operand order regardless of the Set iteration order.
                        if (ruleScript.indexOf(fieldBelongEntry) < ruleScript.indexOf(valueBelongEntry)) {
                            matchRule = ObjectValueCompareUtil.valueCompare(
                                    sourceEntryCol.get(fieldBelongEntryIndex).get(fieldProp),
                                    targetEntryCol.get(valueBelongEntryIndex).get(valueProp),
                                    idiCompareType);
                        } else {
                            matchRule = ObjectValueCompareUtil.valueCompare(
                                    targetEntryCol.get(valueBelongEntryIndex).get(valueProp),
                                    sourceEntryCol.get(fieldBelongEntryIndex).get(fieldProp),
                                    idiCompareType);
                        }
                    }

                    // A matching pass rule deducts its per-pair share, while a matching non-pass
                    // rule deducts the full HUNDRED at once.
                    if (matchRule) {
                        currentRowAtLeastOneRuleMatch = true;
                        BigDecimal rowOfEntryPercent = BigDecimal
                                .valueOf(decisionRule.getDeductionGradePercent(), 0)
                                .divide(BigDecimal.valueOf(compareRowSize, 0), 6,
                                        RoundingMode.HALF_UP);
                        BigDecimal percent =
                                decisionRule.isPass() ? rowOfEntryPercent : DecisionResult.HUNDRED;
                        deductionGrade.deduct(percent);

                        BillCheckResult billCheckResult = new BillCheckResult();
                        billCheckResult.setSrcObj(srcBillObj);
                        // 源单的信息
                        billCheckResult.setSrcEntryName(fieldBelongEntry);
                        billCheckResult.setSrcEntryIndex(fieldBelongEntryIndex);
                        // 相同单据的跨分录规则校验
                        billCheckResult.setLinkObj(srcBillObj);
                        billCheckResult.setLinkEntryName(valueBelongEntry);
                        billCheckResult.setLinkEntryIndex(valueBelongEntryIndex);

                        // Results are looked up by rule index so each rule gets one
                        // LinkUpBillResult; its deduct percent stays the value set when the rule
                        // first matched.
                        LinkUpBillResult billResult = null;
                        for (LinkUpBillResult result1 : linkUpBillResults) {
                            if (result1.getMatchRule() == ruleIndex) {
                                billResult = result1;
                                break;
                            }
                        }

                        if (billResult == null) { // 没有记录
                            billResult = new LinkUpBillResult();
                            billResult.setMatchRule(ruleIndex);
                            billResult.setPass(decisionRule.isPass());
                            billResult.setShowText(decisionRule.getName());
                            billResult.setStatus(decisionRule.getDecisionStatus());
                            billResult.setDeductPercent(percent);
                            linkUpBillResults.add(billResult);
                        }

                        // Each matching pair adds one check row under the rule, so a rule can
                        // gather many rows for its hover table.
                        ruleBillMap.computeIfAbsent(ruleIndex, k -> new ArrayList<>()).add(
                                billCheckResult);

                        // The pair is settled by this rule; later rules are not tried for it.
                        break;
                    }
                }

                // Stops comparing further pairs once isOutOfCount reports more than the exception
                // limit.
                if (isOutOfCount(linkUpBillResults, ruleBillMap)) {
                    break;
                }
                // A pair that no rule matched receives the NO_MATCH_RULE deduction divided by the
                // number of pairs.
                if (!currentRowAtLeastOneRuleMatch) {
                    noAnyRuleMatchDeduct(
                            decision.getLinkUpBillConfig().getDeductionGradeConfigList(),
                            compareRowSize);
                }
            } // 比较结束
        } else {
            // Without row pairing, each rule is evaluated once against the whole bill through
            // arrayDiff, limited to start-condition rows when those exist.
            boolean atLeastOneRuleMatch = false;
            for (int ruleIndex = 0; ruleIndex < decisionRuleList.size(); ruleIndex++) {
                DecisionRule decisionRule = decisionRuleList.get(ruleIndex);

                String ruleScript = decisionRule.getRule().getScript();
                if (null == ruleScript || ruleScript.isEmpty()) {
                    continue;
                }
                ruleScript = ruleScript.replaceAll(" ", "");
                boolean hasDifference = IDIFormulaFunctions.arrayDiff(mainType, srcBillObj,
                        ruleScript, startConditionEntry, matchStartConditionEntryIndexList);
                // A script beginning with "!arrayDiff" matches when a difference is found; any
                // other script matches when none is found.
                boolean demandDifference = ruleScript.startsWith("!" + arrayDiffFunc);

                if ((demandDifference && hasDifference) || (!demandDifference && !hasDifference)) {
                    atLeastOneRuleMatch = true;
                    // This path does not split by rows: a pass rule deducts its whole percent, and
                    // a non-pass rule deducts HUNDRED.
                    BigDecimal percent = decisionRule.isPass() ? BigDecimal
                            .valueOf(decisionRule.getDeductionGradePercent(), 0) : DecisionResult.HUNDRED;
                    deductionGrade.deduct(percent);

                    BillCheckResult billCheckResult = new BillCheckResult();
                    billCheckResult.setSrcObj(srcBillObj);
                    // The entity name and the rule index fill the entry fields here, and -1 as
                    // link entry index marks that no entry row is involved.
                    billCheckResult.setSrcEntryName(entity);
                    billCheckResult.setSrcEntryIndex(ruleIndex);
                    billCheckResult.setLinkObj(srcBillObj);
                    billCheckResult.setLinkEntryName(entity);
                    billCheckResult.setLinkEntryIndex(-1);

                    LinkUpBillResult billResult = new LinkUpBillResult();
                    billResult.setMatchRule(ruleIndex);
                    billResult.setPass(decisionRule.isPass());
                    billResult.setShowText(decisionRule.getName());
                    billResult.setStatus(decisionRule.getDecisionStatus());
                    billResult.setDeductPercent(percent);
                    linkUpBillResults.add(billResult);

                    ruleBillMap.computeIfAbsent(ruleIndex, k -> new ArrayList<>(1)).add(
                            billCheckResult);
                    // Only the first matching rule is recorded.
                    break;
                }
            }

            // Passing 0 makes noAnyRuleMatchDeduct apply the configured NO_MATCH_RULE percent
            // undivided.
            if (!atLeastOneRuleMatch) {
                noAnyRuleMatchDeduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), 0);
            }
        }

        // Hover tables are built only for failing rule results, with the cross-entry flag set so
        // both entry indexes come from the same bill.
        for (LinkUpBillResult billResult : linkUpBillResults) {
            if (!billResult.isPass()) {

                billResult.setFrontEndResult(buildFrontEndResult(decision, ruleBillMap.get(billResult.getMatchRule()),
                        true, startConditionEntry, matchStartConditionEntryIndexList));
            }
        }

        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        // This result is never a one-vote veto; only the per-rule results and the deductions carry
        // the outcome.
        decisionResult.setOneVoteVeto(false);
        decisionResult.setLinkUpBillResults(linkUpBillResults);

        return decisionResult;
    }

    /**
     * 获取每对分录的行索引的对应规则
     *
     * @param crossEntryRule 跨行规则
     * @param srcBillObj 单据
     * @param entityType 单据标识
     * @param startConditionEntry 启动分录
     * @param matchStartConditionEntryIndexList 启动分录匹配的索引
     * @return 返回两个Key之间的索引对应关系 (Entry, Map[Entry, Entry])
     */
    private Map<String, Map<Integer, Integer>> getEntryRowNumberRelation(IDICondition crossEntryRule,
            DynamicObject srcBillObj, String entityType,
            String startConditionEntry, List<Integer> matchStartConditionEntryIndexList) {

        // Precondition: the filter condition has at least one row; the only caller checks this
        // before calling.
        Map<String, Map<Integer, Integer>> entryRowNumberRelationMap = new HashMap<>(2);
        List<SimpleFilterRow> filterRowList = crossEntryRule.getFilterCondition().getFilterRow();
        // The first filter row decides which two entries are paired: the text before the first dot
        // of its field name and of its first value.
        SimpleFilterRow firstFilterRow = filterRowList.get(0);
        String firstFieldName = firstFilterRow.getFieldName();
        String fieldEntryName = firstFieldName.substring(0, firstFieldName.indexOf('.')); // 取出第一个字段的分录名字

        // The filter value is another field path of the bill, not a literal, so its text gives the
        // second entry.
        String firstValueName = firstFilterRow.getValue().get(0).getValue().toString();
        String valueEntryName = firstValueName.substring(0, firstValueName.indexOf('.')); // 取出第二个字段的分录名字

        DynamicObjectCollection fieldEntry = srcBillObj.getDynamicObjectCollection(fieldEntryName);
        DynamicObjectCollection valueEntry = srcBillObj.getDynamicObjectCollection(valueEntryName);
        String prefix = entityType + "_billObj.";
        // Every row pair of the two entries is tested by running a script, so the cost grows with
        // the product of the two row counts.
        for (int fieldIndex = 0; fieldIndex < fieldEntry.size(); fieldIndex++) {// 第一个字段
            for (int valueIndex = 0; valueIndex < valueEntry.size(); valueIndex++) {// 第二个字段
                // For a field row excluded by the start condition, break skips all of its pairs;
                // for an excluded value row, only that pair is skipped.
                if (startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty()) {
                    if (startConditionEntry.equals(fieldEntryName) && !matchStartConditionEntryIndexList.contains(fieldIndex)) {
                        break;
                    } else if (startConditionEntry.equals(valueEntryName) && !matchStartConditionEntryIndexList.contains(valueIndex)) {
                        continue;
                    }

                }

                // Each filter row becomes "prefix+field == prefix+value" wrapped in its own
                // brackets, with entry references indexed; for entryA.qty against entryB.qty and
                // pair (1, 3) this reads "...entryA[1].qty == ...entryB[3].qty".
                StringBuilder indexScriptBuilder = new StringBuilder();
                // 根据行索引拼接条件脚本
                for (int filterRowIndex = 0; filterRowIndex < filterRowList.size(); filterRowIndex++) {
                    SimpleFilterRow simpleFilterRow = filterRowList.get(filterRowIndex);
                    String fieldName = simpleFilterRow.getFieldName();
                    String valueName = simpleFilterRow.getValue().get(0).getValue().toString();
                    indexScriptBuilder.append(simpleFilterRow.getLeftBracket()).append(prefix);
                    // A substring test, so a field path containing the entry name anywhere is
                    // rewritten with the field row index first.
                    if (fieldName.contains(fieldEntryName)) {
                        fieldName = fieldName.replace(fieldEntryName + ".",
                                fieldEntryName + '[' + fieldIndex + "].");
                    } else if (fieldName.contains(valueEntryName)) {
                        fieldName = fieldName.replace(valueEntryName + '.',
                                valueEntryName + '[' + valueIndex + "].");
                    }
                    indexScriptBuilder.append(fieldName).append(" == ");

                    if (valueName.contains(fieldEntryName)) {
                        valueName = valueName.replace(fieldEntryName + '.',
                                fieldEntryName + '[' + fieldIndex + "].");
                    } else if (valueName.contains(valueEntryName)) {
                        valueName = valueName.replace(valueEntryName + '.',
                                valueEntryName + '[' + valueIndex + "].");
                    }
                    indexScriptBuilder.append(prefix).append(valueName)
                            .append(simpleFilterRow.getRightBracket());

                    // 自定义参数中的有/或条件
                    if (filterRowIndex < filterRowList.size() - 1) {
                        indexScriptBuilder.append("0".equals(simpleFilterRow.getLogic()) ?
                                " && " : " || ");
                    }
                }

                String indexScript = "if(%s) {\nreturn %s\n}";
                String resultIndexRelation = "\"true\";";
                String runIndexScript =
                        String.format(indexScript, indexScriptBuilder.toString(), resultIndexRelation);
                Map<String, Object> ctx = new HashMap<>(1);
                ctx.put(entityType + "_billObj", srcBillObj);

                Object runScriptResult =
                        ScriptFormIdHandler.runScript(entityType, null, ctx, runIndexScript);

                // Only a script result that parses as true records the pair.
                if (runScriptResult != null && Boolean.parseBoolean(
                        String.valueOf(runScriptResult))) {
                    // Pairing is kept one-to-one in both directions: a field row keeps its first
                    // matching value row and a value row used once is refused; if rows A0 and A1
                    // each match B0 and B1, the result is {0:0, 1:1}.
                    Map<Integer, Integer> fieldMap =
                            entryRowNumberRelationMap.computeIfAbsent(fieldEntryName, k -> new HashMap<>(
                                    1));
                    // 有关系才记录
                    if (!(fieldMap.containsKey(fieldIndex) || fieldMap.containsValue(valueIndex))) {
                        fieldMap.put(fieldIndex, valueIndex);
                    }
                    // 筛除相同的索引
                    Map<Integer, Integer> valueMap =
                            entryRowNumberRelationMap.computeIfAbsent(valueEntryName, k -> new HashMap<>(
                                    1));

                    // Mirror of the field map, so a lookup from either entry returns its partner
                    // row.
                    if (!(valueMap.containsKey(valueIndex) || valueMap.containsValue(fieldIndex))) {
                        valueMap.put(valueIndex, fieldIndex);
                    }
                }
            }
        }

        // 检查规则项不支持单据的多个分录; no row pair at all gives the empty map
        if (!entryRowNumberRelationMap.isEmpty() && entryRowNumberRelationMap.size() != 2) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持源单的多个分录",
                    "LinkUpBillDecisionExecutor_10" , "data-idi-core"));
        }
        return entryRowNumberRelationMap;
    }

    /**
     * 所有分录都不能通过的处理（允许部分通过也在此处理），将一分录的扣分均摊到此分录的所有明细行
     * @param deductionGradeConfigList 扣分配置
     * @param compareDataSize 明细行数
     */
    private void noAnyRuleMatchDeduct(List<DeductionGradeConfig> deductionGradeConfigList,
            int compareDataSize) {
        // Without deduction configs nothing is deducted.
        if (deductionGradeConfigList == null) {
            return;
        }

        // Only the first NO_MATCH_RULE config is applied, because the loop breaks after it.
        for (DeductionGradeConfig deductionGradeConfig : deductionGradeConfigList) {
            // 所有规则都不匹配时才可进行的扣分配置
            if (deductionGradeConfig.getItem()
                    != DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE) {
                continue;
            }
            // A size of zero applies the whole percent; otherwise the share is percent over size,
            // so 20 over 8 rows deducts 2.500000.
            if (compareDataSize == 0) {
                deductionGrade.deduct(deductionGradeConfig.getPercent());
            } else {   // 这里均摊源单的每条数据
                BigDecimal noAnyRuleMatchPercent = BigDecimal.valueOf(
                        deductionGradeConfig.getPercent(), 0).divide(
                        BigDecimal.valueOf(compareDataSize, 0), 6, RoundingMode.HALF_UP);
                deductionGrade.deduct(noAnyRuleMatchPercent);
            }
            break;
        }
    }

    private DecisionResult checkBillContent(SchemaContext context, Decision decision,
            List<BillLinkRelation> relations, String startConditionEntry, List<Integer> matchStartConditionEntryIndexList) {
        String srcEntityTypeNumber = context.getEntityType();
        String linkTypeNumber;
        // For SELF relations the rule scripts refer to the current bill type on both sides.
        if (decision.getLinkUpBillConfig().getRelation() == Relation.SELF) {
            linkTypeNumber = context.getEntityType();
        } else {
            linkTypeNumber = decision.getMatchBill().getEntityNumber();
        }
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
        MainEntityType linkEntityType = EntityMetadataCache.getDataEntityType(linkTypeNumber);

        List<LinkUpBillResult> linkUpBillResults = new ArrayList<>();

        // All rule scripts are combined so one pass can find every entry they reference and one
        // run can test all rules.
        String script = buildScript(decision.getRules());
        // 处理再规则中单据中的entry，匹配的index
        Set<String> srcEntrySet4CheckRule =
                ScriptUtils.getEntries(srcEntityType, script, new String[]{srcEntityTypeNumber, linkTypeNumber});
        if (srcEntrySet4CheckRule.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持源单的多个分录",
                    "LinkUpBillDecisionExecutor_10" , "data-idi-core"));
        }

        String srcEntryName4CheckRule = null;
        if (srcEntrySet4CheckRule.size() == 1) {
            srcEntryName4CheckRule = srcEntrySet4CheckRule.iterator().next();
        }

        Set<String> linkEntrySet4CheckRule =
                ScriptUtils.getEntries(linkEntityType, script, new String[]{srcEntityTypeNumber, linkTypeNumber});
        if (linkEntrySet4CheckRule.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持目标单的多个分录",
                    "LinkUpBillDecisionExecutor_11" , "data-idi-core"));
        }

        String linkEntryName4CheckRule = null;
        if (linkEntrySet4CheckRule.size() == 1) {
            linkEntryName4CheckRule = linkEntrySet4CheckRule.iterator().next();
        }

        // When the rules name no source entry but the start condition filtered rows of one entry,
        // the loop walks that entry so the row filter still applies.
        if (startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty() && srcEntryName4CheckRule == null) {
            srcEntryName4CheckRule = startConditionEntry;
        }

        // True only when the rows being walked are the start-condition entry, so per-row shares
        // are based on the passing rows.
        boolean recalculateDeduct = startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty()
                && startConditionEntry.equals(srcEntryName4CheckRule);


        Map<Integer, List<BillCheckResult>> ruleBillMap = new HashMap<>();

        BigDecimal percent = null;
        // Set by getLinkUpBills for CUSTOM relations from the custom conditions; CUSTOM relations
        // with a nonzero value use it as the row count for shares.
        int srcEntrySize4DeductGrade = conditionSrcEntrySize;// 条件中源单的分录数

        // CUSTOM relations fix the per-row share up front: 100 over the passing start rows, or
        // over the condition's row count, so 3 rows give 33.333333.
        if (Relation.CUSTOM == decision.getLinkUpBillConfig().getRelation() && srcEntrySize4DeductGrade != 0) {
            if (recalculateDeduct) {  // 处理启动条件
                percent = DecisionResult.HUNDRED.divide(
                        BigDecimal.valueOf(matchStartConditionEntryIndexList.size(), 0), 6,
                        RoundingMode.HALF_UP);
            } else {
                percent = DecisionResult.HUNDRED.divide(
                        BigDecimal.valueOf(srcEntrySize4DeductGrade, 0), 6, RoundingMode.HALF_UP);
            }

        }

        // 先遍历源单分录行，再遍历对应的目标单分录行

        src_bill_1:
        for (BillLinkRelation relation : relations) {
            // Zero means the rules reference no source entry and the bill is checked as a whole.
            int srcEntrySize4CheckRule = 0;
            if (srcEntryName4CheckRule != null) {
                DynamicObjectCollection srcEntryCol =
                        relation.getSrcBillObj().getDynamicObjectCollection(srcEntryName4CheckRule);
                // A source bill without rows in the referenced entry is skipped entirely, with no
                // deduction for it.
                if (srcEntryCol == null || srcEntryCol.isEmpty()) {
                    continue;
                }
                srcEntrySize4CheckRule = srcEntryCol.size();
                // Outside CUSTOM, the first non-empty source entry seen sets the row count used
                // for deductions.
                if (srcEntrySize4DeductGrade == 0 && Relation.CUSTOM != decision.getLinkUpBillConfig().getRelation()) {
                    srcEntrySize4DeductGrade = srcEntrySize4CheckRule;
                }

            }
            // Multi-language fields in the script are resolved against the source bill here and
            // against each link bill further down.
            ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
            String[] billTypes = new String[]{srcEntityTypeNumber, linkTypeNumber};
            String srcLocaleScript =
                    localeFieldHandler.processLocaleField(script, billTypes, relation.getSrcBillObj());
            SchemaExecutorLogger.info("process localeString in srcbill. Decision Rule Script  : %s",
                    srcLocaleScript);
            /*控制最大数*/
            int srcLoopSize = Math.min(Math.max(1, srcEntrySize4CheckRule), MAX_SRC_ENTRY_SIZE);
            // The share is computed once, on the first relation that gets here, and reused for
            // later relations; four rows with no start filter give 25 each.
            if (percent == null) {
                // 子表中满足数的个数越多 扣的分数就越少
                int matchStartConditionEntryRow = recalculateDeduct ? matchStartConditionEntryIndexList.size() : srcLoopSize;
                percent = DecisionResult.HUNDRED.divide(
                        BigDecimal.valueOf(matchStartConditionEntryRow, 0), 6, RoundingMode.HALF_UP);
            }
            for (int srcIndex = 0; srcIndex < srcLoopSize; srcIndex++) {
                if (recalculateDeduct && !matchStartConditionEntryIndexList.contains(srcIndex)) {
                    // 不在启动条件匹配的行索引内，则跳过此行
                    continue;
                }
                String srcExecuteScript = srcLocaleScript;
                if (srcEntrySize4CheckRule > 0 && srcEntryName4CheckRule != null) {
                    // A relation bound to one source row checks only that row; -1 means it is
                    // bound to no row.
                    if (srcEntryName4CheckRule.equals(relation.getSrcEntryName())
                            && relation.getSrcEntryIndex() != -1
                            && srcIndex != relation.getSrcEntryIndex()) {
                        continue;
                    }
                    // Entry references in the script are rewritten to point at this source row.
                    srcExecuteScript =
                            ScriptUtils.setEntryIndex(srcLocaleScript, srcEntityTypeNumber, srcEntrySet4CheckRule, srcIndex);
                }

                boolean matchedEntry = false;
                if (Relation.SELF != decision.getLinkUpBillConfig().getRelation()) {
                    int linkBillIndex = -1;
                    // 某个源单分录 有目标单分录 的扣分
                    BigDecimal percent1 = percent.divide(
                            BigDecimal.valueOf(relation.getLinkBillObjs().size(), 0), 6,
                            RoundingMode.HALF_UP);
                    // 目标单据 数量
                    link_bill_1:
                    for (DynamicObject linkObj : relation.getLinkBillObjs()) {
                        linkBillIndex++;
                        int linkEntrySize = 0;
                        // 目标单的 对应分录的索引
                        if (linkEntryName4CheckRule != null) {
                            DynamicObjectCollection linkEntryCol =
                                    linkObj.getDynamicObjectCollection(linkEntryName4CheckRule);
                            // A link bill without rows in the referenced entry is skipped, adding
                            // no match for it.
                            if (linkEntryCol == null || linkEntryCol.isEmpty()) {
                                continue;
                            }
                            linkEntrySize = linkEntryCol.size();

                        }
                        String linkLocaleScript =
                                localeFieldHandler.processLocaleField(srcExecuteScript, billTypes, linkObj);
                        SchemaExecutorLogger.info(
                                "process localeString in targetbill. Decision Rule Script  : %s",
                                linkLocaleScript);

                        // At least one pass per link bill and at most MAX_TARGET_ENTRY_SIZE rows.
                        int linkLoopSize = Math.min(Math.max(1, linkEntrySize), MAX_TARGET_ENTRY_SIZE);
                        BigDecimal percent2 =
                                percent1;//按照分录分配分值 也就是 源单分录 有目标单分录 的扣分
                        for (int linkIndex = 0; linkIndex < linkLoopSize; linkIndex++) {
                            String linkExeScript = linkLocaleScript;
                            if (linkEntrySize > 0 && linkEntryName4CheckRule != null) {
                                // When the relation names the link entry rows of this link bill,
                                // only those rows are checked and the share is divided among them;
                                // a link bill with no listed rows is skipped.
                                if (linkEntryName4CheckRule.equals(relation.getLinkEntryName())) {
                                    if (relation.getLinkEntryIndexList() == null
                                            || linkBillIndex >= relation.getLinkEntryIndexList().size()) {
                                        continue;
                                    }
                                    List<Integer> linkEntryIndexes =
                                            relation.getLinkEntryIndexList().get(linkBillIndex);
                                    if (linkEntryIndexes == null || !linkEntryIndexes.contains(linkIndex)) {
                                        continue;
                                    }
                                    percent2 = percent1.divide(
                                            BigDecimal.valueOf(linkEntryIndexes.size(), 0), 6,
                                            RoundingMode.HALF_UP);
                                }
                                linkExeScript = ScriptUtils.setEntryIndex(linkLocaleScript,
                                        linkTypeNumber, linkEntrySet4CheckRule, linkIndex);
                            }
                            // Any matching link row marks the source row as matched, so the
                            // no-match deduction below is skipped.
                            if (executeRule(relation.getSrcBillObj(), srcEntityTypeNumber,
                                    srcEntryName4CheckRule, srcEntrySize4CheckRule, srcIndex,
                                    linkObj, linkTypeNumber, linkEntryName4CheckRule,
                                    linkEntrySize, linkIndex,
                                    linkExeScript, percent2, ruleBillMap, linkUpBillResults, decision)) {
                                matchedEntry = true;
                            }

                            // The labelled break leaves every link bill of this source row once
                            // the exception limit is passed.
                            if (isOutOfCount(linkUpBillResults, ruleBillMap)) {
                                break link_bill_1;
                            }
                        }

                        if (isOutOfCount(linkUpBillResults, ruleBillMap)) {
                            break;
                        }
                    }
                } else {
                    // The SELF relation runs the script with only the source bill in context, so
                    // no link side is recorded.
                    matchedEntry = executeRule(relation.getSrcBillObj(), srcEntityTypeNumber,
                            srcEntryName4CheckRule, srcEntrySize4CheckRule,
                            srcIndex, null, linkTypeNumber, linkEntryName4CheckRule,
                            0, -1,
                            srcExecuteScript, percent, ruleBillMap, linkUpBillResults, decision);
                }

                // A source row that no rule matched gets the NO_MATCH_RULE deduction scaled by the
                // row share.
                if (!matchedEntry) {
                    deductionGrade.deduct(
                            decision.getLinkUpBillConfig().getDeductionGradeConfigList(),
                            DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE, percent);
                }

                // The labelled break stops all relations once the limit is passed.
                if (isOutOfCount(linkUpBillResults, ruleBillMap)) {
                    break src_bill_1;
                }
            }
        }

        // In CUSTOM mode, condition rows that produced no relation get the NO_BILL deduction for
        // their shares; with 5 rows, 3 relations and a share of 20, the extra deduction is based
        // on 40.
        if (Relation.CUSTOM == decision.getLinkUpBillConfig().getRelation()
                && srcEntrySize4DeductGrade - relations.size() > 0 && percent != null) {
            // 自定义模式 最后进行没有目标单规则的扣分项
            percent = percent.multiply(
                    BigDecimal.valueOf(srcEntrySize4DeductGrade - relations.size(), 0),
                    DecisionResult.DECIMAL4);
            deductionGrade.deduct(
                    decision.getLinkUpBillConfig().getDeductionGradeConfigList(),
                    DeductionGradeConfig.DeductionGradeItem.NO_BILL, percent);
        }

        /*处理所有配置*/
        if (decision.needShowAllCheckTrue()) {
            // Runs before the entry-level filter, so results removed here are not filtered again.
            processShowAllCheckTrue(linkUpBillResults, decision.getRules());
        }

        if (decision.needShowAllEntryCheckTrue()) {
            // May shrink the rule's check rows in ruleBillMap or drop whole results, so it must
            // run before the hover tables are built.
            processShowAllEntryCheckTrue(linkUpBillResults, ruleBillMap, decision.getRules());
        }

        // Only failing rule results get a hover table, built from the rule's remaining check rows.
        for (LinkUpBillResult billResult : linkUpBillResults) {
            if (!billResult.isPass()) {
                billResult.setFrontEndResult(buildFrontEndResult(decision, ruleBillMap.get(billResult.getMatchRule()),
                        false, startConditionEntry, matchStartConditionEntryIndexList));
            }
        }

        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        decisionResult.setOneVoteVeto(false);
        decisionResult.setLinkUpBillResults(linkUpBillResults);

        return decisionResult;
    }

    /**
     * 处理显示所有规则满足的businessKey
     *
     * @param linkUpBillResults
     * @param ruleList
     */
    private void processShowAllCheckTrue(List<LinkUpBillResult> linkUpBillResults,
                                         List<DecisionRule> ruleList) {
        // Empty results or rules leave the list unchanged.
        if (CollectionUtils.isEmpty(linkUpBillResults)) {
            return;
        }
        if (CollectionUtils.isEmpty(ruleList)) {
            return;
        }

        // Groups results by their DecisionRule, relying on that type's equals and hashCode.
        Map<DecisionRule, List<LinkUpBillResult>> map = new HashMap<>(linkUpBillResults.size());
        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int index = linkUpBillResult.getMatchRule();
            // Negative rule indexes are not grouped and are never removed here.
            if (index > -1) {
                DecisionRule rule = ruleList.get(index);

                List<LinkUpBillResult> list = map.get(rule);
                if (list == null) {
                    list = new ArrayList<>(linkUpBillResults.size());
                    map.put(rule, list);
                }
                list.add(linkUpBillResult);
            }
        }

        // Only when more than one rule matched are the results of rules flagged showAllCheckTrue
        // removed, so a flagged rule's result survives when it is the only one.
        if (map.size() > 1) {
            map.forEach((rule, dataList) -> {
                if (rule.isShowAllCheckTrue()) {
                    linkUpBillResults.removeAll(dataList);
                }
            });
        }
    }

    private void processShowAllEntryCheckTrue(List<LinkUpBillResult> linkUpBillResults,
                                              Map<Integer, List<BillCheckResult>> ruleBillMap,
                                              List<DecisionRule> ruleList) {

        List<LinkUpBillResult> removeList = new ArrayList<>(linkUpBillResults.size());

        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int ruleIndex = linkUpBillResult.getMatchRule();
            // Results without a rule index are left untouched.
            if (ruleIndex < 0) {
                continue;
            }
            DecisionRule decisionRule = ruleList.get(ruleIndex);
            if (!decisionRule.isShowAllEntryCheckTrue()) {
                continue;
            }
            // The rows recorded for this rule are regrouped by source row and then by link bill.
            List<BillCheckResult> billCheckResults = ruleBillMap.get(ruleIndex);

            Map<Integer, Map<DynamicObject, List<BillCheckResult>>> classifyMap =
                    new HashMap<>(10);
            // Grouping stops at the first row with no source entry name, so rows after it are
            // ignored.
            for (BillCheckResult billCheckResult : billCheckResults) {
                if (StringUtils.isEmpty(billCheckResult.getSrcEntryName())) {
                    break;
                }
                Integer srcEntryIndex = billCheckResult.getSrcEntryIndex();
                Map<DynamicObject, List<BillCheckResult>> groupMap =
                        classifyMap.computeIfAbsent(srcEntryIndex, key -> new HashMap<>(10));
                DynamicObject linkObj = billCheckResult.getLinkObj();
                List<BillCheckResult> linkEntryList =
                        groupMap.computeIfAbsent(linkObj, key -> new ArrayList<>(10));
                linkEntryList.add(billCheckResult);
            }
            // Records with no source entry are not grouped, and the result stays as it is.
            if (classifyMap.isEmpty()) {
                continue;
            }
            int errorGroupCount = 0;
            List<BillCheckResult> showBillCheckResults = new ArrayList<>(billCheckResults.size());
            Collection<Map<DynamicObject, List<BillCheckResult>>> groupCol =
                    classifyMap.values();
            for (Map<DynamicObject, List<BillCheckResult>> value : groupCol) {
                boolean allCheckTrue = true;
                Set<Map.Entry<DynamicObject, List<BillCheckResult>>> entrySet =
                        value.entrySet();
                List<BillCheckResult> entryBillCheckResults = new ArrayList<>(10);
                for (Map.Entry<DynamicObject, List<BillCheckResult>> dynamicObjectListEntry : entrySet) {
                    DynamicObject linkObj = dynamicObjectListEntry.getKey();
                    List<BillCheckResult> bcr = dynamicObjectListEntry.getValue();
                    // The group's link entry is taken from its first record, since all records of
                    // one link bill for one rule share it.
                    String linkEntryName = bcr.get(0).getLinkEntryName();
                    // Without a link entry there is no row count to compare, so the group's rows
                    // are kept as they are.
                    if (StringUtils.isEmpty(linkEntryName)) {
                        entryBillCheckResults.addAll(bcr);
                        continue;
                    }
                    if (!StringUtils.isNotEmpty(linkEntryName)) {
                        continue;
                    }
                    DynamicObjectCollection entryCols =
                            linkObj.getDynamicObjectCollection(linkEntryName);
                    int entrySize = entryCols.size();
                    // A link bill passes only when every one of its entry rows matched; 2 recorded
                    // rows against a 3-row entry fails the whole source-row group.
                    if (entrySize != bcr.size()) {
                        allCheckTrue = false;
                        break;
                    }
                    entryBillCheckResults.addAll(bcr);
                }
                if (allCheckTrue) {
                    showBillCheckResults.addAll(entryBillCheckResults);
                } else {
                    errorGroupCount++;
                }
            }
            // If every group failed, the rule's result is removed; otherwise its rows are replaced
            // by those of the groups that passed.
            if (errorGroupCount == classifyMap.size()) {
                removeList.add(linkUpBillResult);
            } else {
                ruleBillMap.put(ruleIndex, showBillCheckResults);
            }
        }

        // Removal happens after the loop because the list is being iterated above.
        linkUpBillResults.removeAll(removeList);
    }

    /**
     * 不通过的结果数或明细记录数是否超过上限
     *
     * @param results
     * @param ruleBillMap
     * @return
     */
    private boolean isOutOfCount(List<LinkUpBillResult> results,
                                 Map<Integer, List<BillCheckResult>> ruleBillMap) {
        // Counts failing results; passing ones never count toward the limit.
        int count = 0;
        for (LinkUpBillResult billResult : results) {
            if (!billResult.isPass()) {
                count++;
            }
        }
        int resultCount = 0;
        for (List<BillCheckResult> list : ruleBillMap.values()) {
            resultCount += list.size();
        }
        // Both totals must stay at or below MAX_EXCEPTION_SIZE, so the 101st failing result or
        // recorded row trips it.
        return count > MAX_EXCEPTION_SIZE || resultCount > MAX_EXCEPTION_SIZE;
    }

    /**
     * 如果match 返回 true
     *
     * @param srcBill
     * @param srcEntityTypeNumber
     * @param srcEntryName
     * @param srcEntrySize
     * @param srcIndex
     * @param linkObj
     * @param linkTypeNumber
     * @param linkEntryName
     * @param linkEntrySize
     * @param linkIndex
     * @param exeScript
     * @param percent
     * @param ruleBillMap
     * @param linkUpBillResults
     * @return
     */
    private boolean executeRule(DynamicObject srcBill, String srcEntityTypeNumber,
                                String srcEntryName, int srcEntrySize,
                                int srcIndex, DynamicObject linkObj, String linkTypeNumber,
                                String linkEntryName, int linkEntrySize, int linkIndex, String exeScript,
                                BigDecimal percent, Map<Integer, List<BillCheckResult>> ruleBillMap,
                                List<LinkUpBillResult> linkUpBillResults,
                                Decision decision) {
        // Bills go into the script context under "<type>_billObj"; for SELF checks only the source
        // bill is added.
        Map<String, Object> ctx = new HashMap<>();
        SchemaExecutorLogger.info("Decision Rule Script : %s", exeScript);
        ctx.put(srcEntityTypeNumber + "_billObj", srcBill);
        if (linkObj != null) {
            ctx.put(linkTypeNumber + "_billObj", linkObj);
        }

        // The return value is ignored; whether and which rule matched is read from the context
        // afterward.
        ScriptFormIdHandler.runScript(srcEntityTypeNumber, linkTypeNumber, ctx, exeScript);

        boolean matched = false;
        // An absent "__MatchRuleIndex__" entry means no rule matched this row pair and nothing is
        // recorded.
        Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
        if (matchRuleIndexObj != null) {
            BillCheckResult billCheckResult = new BillCheckResult();
            billCheckResult.setSrcObj(srcBill);
            billCheckResult.setSrcEntryName(srcEntryName);
            // -1 marks a check that involved no source entry row.
            billCheckResult.setSrcEntryIndex(srcEntrySize > 0 ? srcIndex : -1);

            if (linkObj != null) {
                billCheckResult.setLinkObj(linkObj);
                billCheckResult.setLinkEntryName(linkEntryName);
                billCheckResult.setLinkEntryIndex(linkEntrySize > 0 ? linkIndex : -1);
            }

            // The stored index selects the rule in decision.getRules().
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            LinkUpBillResult billResult = null;
            for (LinkUpBillResult result1 : linkUpBillResults) {
                if (result1.getMatchRule() == matchRuleIndex) {
                    billResult = result1;
                    break;
                }
            }

            DecisionRule decisionRule = decision.getRules().get(matchRuleIndex);

            // The first match of a rule creates its result; later matches only add deductions and
            // rows to it.
            if (billResult == null) {
                billResult = new LinkUpBillResult();
                billResult.setMatchRule(matchRuleIndex);
                billResult.setPass(decisionRule.isPass());
                billResult.setShowText(decisionRule.getName());
                billResult.setStatus(decisionRule.getDecisionStatus());
                linkUpBillResults.add(billResult);
            }

            // The deduction combines the rule's own percent with this row's share, and it adds up
            // on the result across matches.
            BigDecimal deductPercent = deductionGrade.deductPercent(
                    decisionRule.getDeductionGradePercent(), percent);
            billResult.addDeductPercent(deductPercent);

            ruleBillMap.computeIfAbsent(matchRuleIndex, k -> new ArrayList<>()).add(billCheckResult);
            matched = true;

            return matched;
        }

        return matched;
    }


    /**
     * 构建前端显示
     *
     * @param decision
     * @param billCheckResults
     * @return
     */
    private DecisionFrontEndResult buildFrontEndResult(Decision decision,
            List<BillCheckResult> billCheckResults, boolean crossEntryCheckRule, String startConditionEntry,
            List<Integer> matchStartConditionEntryIndexList) {
        // Without hover fields or check rows no front-end result is produced.
        DecisionFrontEndConfig frontEndConfig = decision.getFrontEndConfig();
        if (frontEndConfig == null || frontEndConfig.getHoverFieldContents() == null ||
                frontEndConfig.getHoverFieldContents().size() == 0 || billCheckResults == null) {
            return null;
        }

        SchemaExecutorLogger.info("idi buildFrontEndResult billCheckResults size : %d",
                billCheckResults.size());

        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();

        int maxLine = 0;
        // One column list per configured hover field; each list collects that field's cells across
        // all check rows.
        List<List<HoverContent>> data = new ArrayList<>(frontEndConfig.getHoverFieldContents().size());
        // 先构建数据
        for (DecisionFrontEndConfigField field : frontEndConfig.getHoverFieldContents()) {
            List<HoverContent> fieldDataList = new ArrayList<>();
            data.add(fieldDataList);
            for (BillCheckResult billCheckResult : billCheckResults) {
                DynamicObject billObj;
                // "srcbill" fields read from the source bill; any other bill type reads from the
                // link bill.
                if ("srcbill".equals(field.getBillType())) {
                    billObj = billCheckResult.getSrcObj();
                } else {
                    billObj = billCheckResult.getLinkObj();
                }
                if (billObj != null) {
                    // Entry fields return a List with one value per entry row; header fields
                    // return a single value.
                    ExecutorHelper.ValueAndName valueAndName =
                            ExecutorHelper.getValueAndNameByName(billObj, field.getPropName(), true);
                    Object value = valueAndName.getValue();
                    boolean isUser = valueAndName.isUser();

                    boolean isBill = false;
                    boolean isBillNo = false;
                    IDataEntityType entityType = billObj.getDataEntityType();
                    // Any entity type that is not basedata is cast to BillEntityType, and a field
                    // equal to its bill-number field, ignoring case, is shown as a link to the
                    // bill.
                    if (!(entityType instanceof BasedataEntityType)) {
                        isBill = true;
                    }

                    if (isBill) {
                        BillEntityType billEntityType = (BillEntityType) entityType;
                        isBillNo = field.getPropName().equalsIgnoreCase(billEntityType.getBillNo());
                    }

                    // The first path segment is compared with the check rows' entry names to see
                    // whether the field belongs to a checked entry.
                    String entryName = field.getPropName().split("\\.")[0];
                    if (value != null) {
                        if (value instanceof List) {
                            List valueList = (List) value;
                            List refValueList = (List) valueAndName.getRefValue();
                            boolean isSpecialEntryIndex = false;
                            // In the cross-entry case both sides are the same bill, so the field's
                            // entry is matched against either the source or the link entry to pick
                            // its row.
                            if (crossEntryCheckRule) {
                                if (entryName != null && entryName.equals(billCheckResult.getSrcEntryName())) {
                                    // An index past the end of the value list gives a blank cell,
                                    // keeping the columns aligned.
                                    if (billCheckResult.getSrcEntryIndex() < valueList.size()) {
                                        String content = valueList.get(billCheckResult.getSrcEntryIndex()).toString();
                                        fieldDataList.add(isUser?HoverContent.createChat(content,refValueList.get(billCheckResult.getSrcEntryIndex())):HoverContent.createText(content));
                                    } else {
                                        fieldDataList.add(HoverContent.createText(" "));
                                    }
                                    isSpecialEntryIndex = true;
                                } else if (entryName != null && entryName.equals(billCheckResult.getLinkEntryName())) {
                                    if (billCheckResult.getLinkEntryIndex() < valueList.size()) {
                                        String content = valueList.get(billCheckResult.getLinkEntryIndex()).toString();
                                        fieldDataList.add(isUser?HoverContent.createChat(content,refValueList.get(billCheckResult.getLinkEntryIndex())):HoverContent.createText(content));
                                    } else {
                                        fieldDataList.add(HoverContent.createText(" "));
                                    }
                                    isSpecialEntryIndex = true;
                                }
                            } else if ("srcbill".equals(field.getBillType())) {
                                if (entryName != null && entryName.equals(billCheckResult.getSrcEntryName())) {
                                    if (billCheckResult.getSrcEntryIndex() < valueList.size()) {
                                        String content = valueList.get(billCheckResult.getSrcEntryIndex()).toString();
                                        fieldDataList.add(isUser?HoverContent.createChat(content,refValueList.get(billCheckResult.getSrcEntryIndex())):HoverContent.createText(content));
                                    } else {
                                        fieldDataList.add(HoverContent.createText(" "));
                                    }
                                    isSpecialEntryIndex = true;
                                }
                            } else {
                                if (entryName != null && entryName.equals(billCheckResult.getLinkEntryName())) {
                                    if (billCheckResult.getLinkEntryIndex() < valueList.size()) {
                                        String content = valueList.get(billCheckResult.getLinkEntryIndex()).toString();
                                        fieldDataList.add(isUser?HoverContent.createChat(content,refValueList.get(billCheckResult.getLinkEntryIndex())):HoverContent.createText(content));
                                    } else {
                                        fieldDataList.add(HoverContent.createText(" "));
                                    }
                                    isSpecialEntryIndex = true;
                                }
                            }

                            // A field not in a checked entry lists all its row values, leaving out
                            // rows that the start condition excluded in that entry.
                            if (!isSpecialEntryIndex) {
                                for (int i = 0; i < valueList.size(); i++) {
                                    // 非 分录索引 && （启动条件分录 && 分录索引不匹配）
                                    if (!(entryName != null && entryName.equals(startConditionEntry) && matchStartConditionEntryIndexList != null
                                            && !matchStartConditionEntryIndexList.contains(i))) {
                                        Object val = valueList.get(i);
                                        fieldDataList.add(isBillNo?HoverContent.createHref(val.toString(),billObj):(isUser?HoverContent.createChat(val.toString(),refValueList.get(i)):HoverContent.createText(val.toString())));
                                    }
                                }
                            }
                        } else {
                            // A single value becomes one cell: a link for the bill number, a chat
                            // cell for a user field, plain text otherwise.
                            fieldDataList.add(isBillNo?HoverContent.createHref(value.toString(),billObj):(isUser?HoverContent.createChat(value.toString(),valueAndName.getRefValue()):HoverContent.createText(value.toString())));
                        }

                    }
                }
                // Tracks the longest column to decide between table and single-line layouts.
                maxLine = Math.max(fieldDataList.size(), maxLine);
            }
        }

        // With more than one line, a title row is followed by at most 25 data rows, and shorter
        // columns are padded with blank cells.
        if (maxLine > 1) {
            HoverContent[] titles = new HoverContent[frontEndConfig.getHoverFieldContents().size()];
            int titleIndex = 0;
            for (DecisionFrontEndConfigField field : frontEndConfig.getHoverFieldContents()) {
                String title = StringUtils.isNotEmpty(field.getDisplayName())
                        ? field.getDisplayName() : field.getPropDisplayName();
                titles[titleIndex++] = HoverContent.createTitle(title);
            }
            frontEndResult.addHoverContent(titles);
            frontEndResult.setTableStyle(true);
            int displayMaxLine = Math.min(maxLine, 25);
            for (int lineIndex = 0; lineIndex < displayMaxLine; lineIndex++) {
                HoverContent[] values = new HoverContent[frontEndConfig.getHoverFieldContents().size()];
                for (int fieldIndex = 0; fieldIndex < frontEndConfig.getHoverFieldContents().size(); fieldIndex++) {
                    List<HoverContent> fieldData = data.get(fieldIndex);

                    if (lineIndex < fieldData.size()) {
                        values[fieldIndex] = fieldData.get(lineIndex);
                    } else {
                        values[fieldIndex] = HoverContent.createText(" ");
                    }
                }
                frontEndResult.addHoverContent(values);
            }
        } else {
            // With at most one line, each field is shown as a title paired with its first cell, or
            // with a blank title when the field has no data.
            for (int fieldIndex = 0; fieldIndex < frontEndConfig.getHoverFieldContents().size(); fieldIndex++) {
                List<HoverContent> fieldData = data.get(fieldIndex);
                DecisionFrontEndConfigField field = frontEndConfig.getHoverFieldContents()
                        .get(fieldIndex);
                HoverContent title = HoverContent.createTitle(StringUtils.isNotEmpty(field.getDisplayName()) ?
                        field.getDisplayName() : field.getPropDisplayName());
                if (fieldData.isEmpty()) {
                    frontEndResult.addHoverContent(title, HoverContent.createTitle(" "));
                } else {
                    frontEndResult.addHoverContent(title, fieldData.get(0));
                }
            }
        }

        return frontEndResult;
    }

    private List<BillLinkRelation> getLinkUpBills(SchemaContext context, Decision decision,
            DynamicObject billObj) {
        List<BillLinkRelation> bills = new ArrayList<>();
        BillInfo matchBill = decision.getMatchBill();
        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
        // BOTP uses the bill's upstream links, keeps only ids of the configured match bill type,
        // and loads those bills with just the fields the rules and hover config need.
        if (Relation.BOTP == linkUpBillConfig.getRelation()) {
            Map<String, HashSet<Long>> linkUpBills =
                    ExecutorHelper.getLinkUpBills(billObj.getLong("id"), context.getEntityType());
            HashSet<Long> matchBillIds = linkUpBills.get(matchBill.getEntityNumber());
            if (matchBillIds != null && matchBillIds.size() > 0) {
                BillLinkRelation relation = new BillLinkRelation();
                relation.setSrcBillObj(billObj);
                Set<String> selectors =
                        getTargetBillSelectors(matchBill.getEntityNumber(), context.getEntityType(), decision);
                List<DynamicObject> linkBills = ExecutorHelper.getBillBatch(matchBill.getEntityNumber(),
                        matchBillIds, selectors);
                relation.setLinkBillObjs(linkBills);
                bills.add(relation);
            }
        } else if (Relation.LINKDOWN == linkUpBillConfig.getRelation()) {
            // LINKDOWN looks up downstream bill ids by the context's bill id and loads them the
            // same way as the BOTP branch.
            Map<String, HashSet<Long>> linkDownBills =
                    ExecutorHelper.loadLinkDownBillIds(context.getBillId(), context.getEntityType());

            HashSet<Long> matchBillIds = linkDownBills.get(matchBill.getEntityNumber());
            if (matchBillIds != null && matchBillIds.size() > 0) {
                BillLinkRelation relation = new BillLinkRelation();
                relation.setSrcBillObj(billObj);
                Set<String> selectors =
                        getTargetBillSelectors(matchBill.getEntityNumber(), context.getEntityType(), decision);
                List<DynamicObject> linkBills = ExecutorHelper.getBillBatch(matchBill.getEntityNumber(),
                        matchBillIds, selectors);
                relation.setLinkBillObjs(linkBills);
                bills.add(relation);
            }
        } else if (Relation.CUSTOM == linkUpBillConfig.getRelation()) {
            // CUSTOM delegates the query and stores the condition's source entry row count for
            // checkBillContent's share calculation.
            CustomizedRelationBillChecker customizedRelationBillChecker =
                    new CustomizedRelationBillChecker(context, billObj, matchBill, decision, linkUpBillConfig);
            bills = customizedRelationBillChecker.queryBills();
            this.conditionSrcEntrySize = customizedRelationBillChecker.getConditions().getSrc_entry_size();
        } else {
            // Any other relation, including SELF, pairs the bill with itself as its only link
            // bill.
            BillLinkRelation relation = new BillLinkRelation();
            relation.setSrcBillObj(billObj);
            List<DynamicObject> linkBills = new ArrayList<>();
            linkBills.add(billObj);
            relation.setLinkBillObjs(linkBills);
            bills.add(relation);
        }
        return bills;
    }

    private Set<String> getTargetBillSelectors(String targetBillType, String sourceBillType,
                                               Decision decision) {
        // Collects the target-bill fields referenced by any rule or by the front-end config, so
        // batch loads fetch only those fields.
        Set<String> varSet = new HashSet<>();
        List<DecisionRule> ruleList = decision.getRules();
        if (ruleList != null) {
            for (DecisionRule decisionRule : ruleList) {
                decisionRule.extractProperties(varSet, targetBillType,
                        new String[]{sourceBillType, targetBillType});
            }
        }
        DecisionFrontEndConfig frontEndConfig = decision.getFrontEndConfig();
        if (frontEndConfig != null) {
            frontEndConfig.extractProperties(varSet, targetBillType, false);
        }
        return varSet;
    }

    /**
     * Returns true when there is no start condition; otherwise runs the condition script for one
     * entry row and returns its result cast to Boolean.
     */
    private boolean canStart(Decision decision, Map<String, Object> ctx, DynamicObjectType mainType, int entryIndex) {
        if (decision.getStartCondition() != null && StringUtils.isNotEmpty(decision.getStartCondition().getScript())) {
            String entityType = mainType.getName();
            IDICondition condition = decision.getStartCondition();
            String script = condition.getScript();
            DynamicObject bizObj = (DynamicObject) ctx.get(entityType + "_billObj");
            ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
            // Multi-language fields in the condition are resolved against the bill before entry
            // references are pointed at the given row.
            String localeScript =
                    scriptLocaleFieldHandler.processLocaleField(script, new String[]{entityType}, bizObj);
            // Entry references in the script are bound to row entryIndex, so the same condition
            // can be evaluated row by row.
            String entryScript = ScriptUtils.supportEntryProperty(mainType, localeScript, entryIndex);
            Object result = ScriptFormIdHandler.runScript(entityType, null, ctx, entryScript);
            return (Boolean) result;
        }
        return true;
    }
}
