/*
 * Turns a schema run result into the bill-submission control map: status, controlStatus, and, when
 * control applies, a title and a content list. Only a result whose status is success (any case) is
 * analysed; otherwise the map carries just status. processDecisionResult flattens every area's
 * decision results into ControlResult records, one per related-bill, attachment or invoice
 * sub-result, or one per plain decision. convertObject then picks one outcome by priority: item
 * force, grade force, item confirm, grade control, else no control. The create…ShowContent helpers
 * fill title, content and controlStatus for the chosen outcome.
 */
package kd.data.idi.dataconverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @Description : 单据提交控制结果转换
 */
public class IDISchemaResultOpDataConvert implements IIDIDataConverter<SchemaResult, Map<String, Object>, Schema> {

    private static final String STATUS = "status";
    /**
     * Values of GradeItem.getCondition that matchGrade recognises, compared ignoring case.
     */
    private static final String GRADE_MORETHAN = "morethan";
    private static final String GRADE_OTHER = "other";
    // 单据控制状态
    private static final String CONTROLSTATUS = "controlStatus";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";


    @Override
    public Map<String, Object> convertObject(SchemaResult value, Schema model) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(STATUS, value.getStatus());

        if ("success".equalsIgnoreCase(value.getStatus())) {
            List<ControlResult> controlResultList;
            try {
                // A failure while flattening, such as the KDBizException from calculate, is logged
                // with the whole schema result as JSON and rethrown, so the caller still sees it.
                controlResultList = processDecisionResult(value);
            } catch (Throwable e) {
                SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(value), e);
                throw e;
            }
            SchemaExecutorLogger.info("ControlResult :" + IDIJSONUtils.toJsonString(controlResultList));
            // 1、检查项存在强制和询问控制项
            boolean isItemControl = false;
            boolean isItemForce = false;
            // 2、检查项结果，展示提示文本去重，如果值是1，并且展示文本是全部附件识别失败，则表示单据只有附件识别
            Set<String> showTxtSet = new HashSet<>(1);
            // Only failing items count here. FORCE or CONFIREM sets isItemControl and records the
            // trimmed text, with null or empty text recorded as "". FORCE alone also sets
            // isItemForce; NOCONTROL and other types are ignored.
            for (ControlResult controlResult : controlResultList) {
                if (controlResult.isPass == false) {
                    if (controlResult.controlType == BillControlTypeEnum.FORCE ||
                            controlResult.controlType == BillControlTypeEnum.CONFIREM) {
                        String showTxt = controlResult.showTxt;
                        showTxtSet.add(StringUtils.isNotEmpty(showTxt) ? showTxt.trim() : "");
                        isItemControl = true;
                    }
                    if (controlResult.controlType == BillControlTypeEnum.FORCE) {
                        isItemForce = true;
                    }
                }
            }
            boolean onlyAttachRecognizeFailed = false;
            SchemaExecutorLogger.info("idi showTxtSet :" + IDIJSONUtils.toJsonString(showTxtSet));
            // 如果单据只有附件识别，下一步仅展示附件识别失败文本
            if (showTxtSet.size() == 1) {
                String fixMessage = ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4", "data-idi-core", new Object[0]);
                if (fixMessage.equals(showTxtSet.iterator().next())) {
                    isItemForce = false;
                    isItemControl = true;
                    onlyAttachRecognizeFailed = true;
                }
            }


            // The grade path uses the schema's total score. A null match means no grade entry
            // applies, so both grade flags stay false.
            int score = value.getScore();
            GradeItem matchItem = matchGrade(model, score);
            boolean hasGrade = false;
            boolean gradeControl = false;
            boolean isGradeForce = false;
            if (matchItem != null) {
                hasGrade = true;
                gradeControl = matchItem.hasControl();
                isGradeForce = BillControlTypeEnum.FORCE == matchItem.getBillControl();
            }
            SchemaExecutorLogger.info("idi isItemForce : %s, isItemControl: %s, gradeControl : %s, isGradeForce : %s", isItemForce, isItemControl, gradeControl, isGradeForce);

            // The order of these branches is the priority: an item FORCE wins over a grade FORCE,
            // which wins over item confirm, which wins over a grade with any control. Example: one
            // failing CONFIREM item plus a matched FORCE grade takes the grade branch with the
            // force title.
            if (isItemForce) {
                createItemShowContent(true, resultMap, controlResultList, false);
            } else if (isGradeForce) {
                createGradeItemShowContent(true, resultMap, controlResultList, score, matchItem);
            } else if (isItemControl) {
                createItemShowContent(false, resultMap, controlResultList, onlyAttachRecognizeFailed);
            } else if (gradeControl) {
                createGradeItemShowContent(false, resultMap, controlResultList, score, matchItem);
            } else {
                // 未显式控制
                if (!controlResultList.isEmpty()) {
                    String message = ResManager.loadKDString("全部通过或不通过项为不控制。结果为：", "IDISchemaResultOpDataConvert_2", "data-idi-core", new Object[0]);
                    message += controlResultList;
                    SchemaExecutorLogger.info(message);
                }
                // In the no-control case the map gets controlStatus NOCONTROL and no title or
                // content; the messages only go to the log.
                String message;
                if (!hasGrade) {
                    message = ResManager.loadKDString("未匹配上总分配置。结果为：", "IDISchemaResultOpDataConvert_0", "data-idi-core", new Object[0]);
                    message += controlResultList;
                } else {
                    message = ResManager.loadKDString("匹配上总分配置。该条目未配置控制或不控制。总数配置为：", "IDISchemaResultOpDataConvert_1", "data-idi-core", new Object[0]);
                    message += matchItem;
                }
                SchemaExecutorLogger.info(message);
                resultMap.put(CONTROLSTATUS, BillControlTypeEnum.NOCONTROL.getType());
            }

        }

        SchemaExecutorLogger.info("schema result :" + IDIJSONUtils.toJsonString(value));
        SchemaExecutorLogger.info("bill control result convert:" + resultMap);
        return resultMap;
    }

    /**
     * Title and controlStatus come from the matched grade entry. Content lists every item with a
     * non-zero deduction, whether it passed or failed.
     */
    private void createGradeItemShowContent(Boolean isGradeItemForce, Map<String, Object> resultMap, List<ControlResult> controlResultList, int score, GradeItem matchItem) {
        String title = convertGradeTitle(isGradeItemForce, score, matchItem.getShowScript());
        List<String> messageList = convertGradeShowTxt(controlResultList);
        resultMap.put(TITLE, title);
        resultMap.put(CONTENT, messageList);
        resultMap.put(CONTROLSTATUS, matchItem.getBillControl().getType());
    }

    /**
     * Title and content depend on isItemForce, and controlStatus is FORCE or CONFIREM to match. It
     * is CONFIREM even when this path was reached only through the attachment-failure downgrade.
     */
    private void createItemShowContent(Boolean isItemForce, Map<String, Object> resultMap, List<ControlResult> controlResultList, boolean onlyAttachRecognizeFailed) {
        String title = convertItemTitle(isItemForce);
        List<String> messageList = convertShowTxt(controlResultList, isItemForce, onlyAttachRecognizeFailed);

        resultMap.put(CONTROLSTATUS, isItemForce ? BillControlTypeEnum.FORCE.getType() : BillControlTypeEnum.CONFIREM.getType());
        resultMap.put(TITLE, title);
        resultMap.put(CONTENT, messageList);
    }

    /**
     * Scans the grade list in order: the first morethan entry whose grade is at most the score
     * wins and stops the scan. Otherwise the first other entry is the fallback, and with no list
     * or no hit the result is null. Example: [morethan 90, morethan 60, other] with score 75 skips
     * 90 and matches 60; with score 40 it returns the other entry. Because the first hit wins, a
     * low threshold listed before a high one shadows the high one.
     */
    private GradeItem matchGrade(Schema schema, int score) {
        List<GradeItem> gradeList = schema.getGrade();
        GradeItem matchItem = null;
        GradeItem defaultMatchItem = null;
        if (gradeList != null) {
            for (GradeItem gradeItem : gradeList) {
                if (GRADE_MORETHAN.equalsIgnoreCase(gradeItem.getCondition())) {
                    if (score >= gradeItem.getGrade()) {
                        matchItem = gradeItem;
                        break;
                    }
                } else if (GRADE_OTHER.equalsIgnoreCase(gradeItem.getCondition())) {
                    if (defaultMatchItem == null) {
                        defaultMatchItem = gradeItem;
                    }
                }
            }
        }
        if (matchItem == null) {
            matchItem = defaultMatchItem;
        }
        return matchItem;
    }

    /**
     * Both templates use positional arguments: %1$s is the score and %2$s the grade's show script.
     * The force template adds that deduction items follow.
     */
    private String convertGradeTitle(boolean isForce, int score, String gradeTxt) {
        String message;
        if (isForce) {
            message = ResManager.loadKDString("单据检查评分：%1$s分，%2$s，存在以下扣分项", "IDISchemaResultOpDataConvert_3", "data-idi-core", new Object[0]);
        } else {
            message = ResManager.loadKDString("单据检查评分：%1$s分，%2$s", "IDISchemaResultOpDataConvert_4", "data-idi-core", new Object[0]);
        }
        return String.format(message, score, gradeTxt);
    }

    private List<String> convertGradeShowTxt(List<ControlResult> controlResultList) {
        List<String> messageList = new ArrayList<>(controlResultList.size());
        for (ControlResult result : controlResultList) {
            // Null or zero deductions are skipped, but passing items with a deduction are still
            // listed. The point is printed as a double, so a deduction of 2.5000 prints as 2.5.
            if (result.deductPoints == null || result.deductPoints.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(result.decisionName).append('：');
            sb.append(result.showTxt).append('；');
            double point = result.deductPoints.doubleValue();
            sb.append(ResManager.loadKDString("扣分：", "IDISchemaResultOpDataConvert_5", "data-idi-core", new Object[0])).append(point);
            messageList.add(sb.toString());
        }
        return messageList;
    }

    private String convertItemTitle(boolean isForce) {
        if (isForce) {
            return ResManager.loadKDString("存在以下检查项检查不通过，详情请点击单据右上角小灯泡查看", "IDISchemaResultOpDataConvert_6", "data-idi-core", new Object[0]);
        } else {
            return ResManager.loadKDString("存在以下检查项检查不通过", "IDISchemaResultOpDataConvert_7", "data-idi-core", new Object[0]);
        }
    }

    private List<String> convertShowTxt(List<ControlResult> controlResultList, boolean isForce, boolean onlyAttachRecognizeFailed) {
        List<String> messageList = new ArrayList<>(controlResultList.size());

        String attachRecognizeFailedMsg = ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4",
                "data-idi-core", new Object[0]);

        for (ControlResult controlResult : controlResultList) {
            // 通过的过滤
            if (controlResult.isPass == true) {
                continue;
            }
            // 强制控制的，询问控制的，全部需要展示
            // 附件识别失败的，单独展示
            boolean fullAttachRecognizeFailed = onlyAttachRecognizeFailed &&
                    controlResult.controlType == BillControlTypeEnum.FORCE &&
                    attachRecognizeFailedMsg.equals(controlResult.showTxt);

            // An item is shown when its type matches the mode (FORCE in force mode, CONFIREM
            // otherwise) or it is the attachment case above. NOCONTROL failures are never shown.
            if (!(
                    (isForce && controlResult.controlType == BillControlTypeEnum.FORCE) ||
                            (!isForce && controlResult.controlType == BillControlTypeEnum.CONFIREM) ||
                            fullAttachRecognizeFailed
            )) {
                continue;
            }

            messageList.add(controlResult.decisionName + ':' + controlResult.showTxt +';');
        }
        return messageList;
    }



    /**
     * Returns an empty list when there are no area results; areas without decision results are
     * skipped.
     */
    private List<ControlResult> processDecisionResult(SchemaResult schemaResult) {
        List<ControlResult> list = new ArrayList<>(10);
        List<AreaResult> areaResultList = schemaResult.getAreaResults();
        if (areaResultList == null) {
            return list;
        }
        for (AreaResult areaResult : areaResultList) {
            List<DecisionResult> decisionResultList = areaResult.getDecisionResults();
            if (decisionResultList == null) {
                continue;
            }
            for (DecisionResult decisionResult : decisionResultList) {
                String matchType = decisionResult.getDecision().getMatchType();
                MatchType matchTypeEnum = MatchType.convertFromMatchType(matchType);

                List<ControlResult> controlResultList;
                // Match types without a case here add nothing. KEYWORD and ALARM map a decision to
                // one record. Related-bill and attachment results share processLinkupBill, each
                // passing its own sub-result list.
                switch (matchTypeEnum) {
                    case LINKUP_BILL:
                        controlResultList = processLinkupBill(decisionResult, decisionResult.getLinkUpBillResults());
                        list.addAll(controlResultList);
                        break;
                    case INVOICE:
                        controlResultList = processInvoice(decisionResult);
                        list.addAll(controlResultList);
                        break;
                    case KEYWORD:
                    case ALARM:
                        list.add(processNormalResult(decisionResult));
                        break;
                    case ATTACHMENT:
                        controlResultList = processLinkupBill(decisionResult, decisionResult.getAttachmentResults());
                        list.addAll(controlResultList);
                        break;
                }
            }
        }
        return list;
    }

    /**
     * Each sub-result becomes one record that shares the decision's name, control type and mark,
     * with its own pass flag, text and deduction. A null or empty list falls back to one record
     * for the decision itself.
     */
    private List<ControlResult> processLinkupBill(DecisionResult decisionResult, List<LinkUpBillResult> linkUpBillResultList) {
        List<ControlResult> list = new ArrayList<>(10);
        Decision decision = decisionResult.getDecision();
        String decisionName = decision.getName();
        BillControlTypeEnum billControlTypeEnum = decision.getBillControl();
        int mark = decision.getMark();
        if (linkUpBillResultList != null && !linkUpBillResultList.isEmpty()) {
            for (LinkUpBillResult linkUpBillResult : linkUpBillResultList) {
                ControlResult cr = new ControlResult();
                cr.isPass = linkUpBillResult.isPass();
                cr.decisionName = decisionName;
                cr.showTxt = linkUpBillResult.getShowText();
                cr.controlType = billControlTypeEnum;
                cr.deductPoints = calculate(mark, linkUpBillResult.getDeductPercent());
                list.add(cr);
            }
        } else {
            list.add(processNormalResult(decisionResult));
        }
        return list;
    }


    private List<ControlResult> processInvoice(DecisionResult decisionResult) {
        List<ControlResult> list = new ArrayList<>(10);
        List<InvoiceImageRuleResult> resultList = decisionResult.getInvoiceImageRuleResults();
        Decision decision = decisionResult.getDecision();
        String decisionName = decision.getName();
        BillControlTypeEnum billControlTypeEnum = decision.getBillControl();
        int mark = decision.getMark();
        // Null entries are skipped, so a list holding only nulls yields no record. An empty list,
        // by contrast, falls back to the decision itself.
        if (resultList != null && !resultList.isEmpty()) {
            for (InvoiceImageRuleResult invoiceImageRuleResult : resultList) {
                if (invoiceImageRuleResult == null) {
                    continue;
                }
                ControlResult cr = new ControlResult();
                cr.isPass = invoiceImageRuleResult.isPass();
                cr.decisionName = decisionName;
                cr.showTxt = invoiceImageRuleResult.getText();
                cr.controlType = billControlTypeEnum;
                cr.deductPoints = calculate(mark, invoiceImageRuleResult.getDeductPercent());
                list.add(cr);
            }
        } else {
            list.add(processNormalResult(decisionResult));
        }
        return list;
    }

    private ControlResult processNormalResult(DecisionResult decisionResult) {
        ControlResult cr = new ControlResult();
        // An item passes only when its status is exactly green; any other status, including null,
        // counts as failed.
        cr.isPass = "green".equals(decisionResult.getStatus());
        cr.decisionName = decisionResult.getDecision().getName();
        // 如果不通过提示信息为空 并且需要启动的表格状态也为空,标识启动条件不满足或未找到任何一张目标单或未命中任何一个检查项
        if (StringUtils.isEmpty(decisionResult.getShowText()) && StringUtils.isEmpty(decisionResult.getStatus()) &&
                MatchType.LINKUP_BILL.getType().equals(decisionResult.getDecision().getMatchType())) {
            cr.showTxt = ResManager.loadKDString("启动条件不满足或未找到任何一张目标单或未命中任何一个检查项", "IDISchemaResultOpDataConvert_9", "data-idi-core", new Object[0]);
        } else {
            cr.showTxt = (decisionResult.getShowText() == null) ? "" : decisionResult.getShowText();
        }
        cr.deductPoints = calculate(decisionResult.getDecision().getMark(), decisionResult.getDeductPercent());
        cr.controlType = decisionResult.getDecision().getBillControl();
        return cr;
    }

    /**
     * Points deducted are mark × percent / 100, using DecisionResult.DECIMAL4 for each step.
     * Example: a mark of 10 and a percent of 25 give 10 × 25 / 100 = 2.5. A null or zero percent,
     * or a zero mark, gives zero. A percent above DecisionResult.HUNDRED throws a KDBizException,
     * which convertObject logs and rethrows.
     */
    private BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
        BigDecimal decisionScoreBig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);
        if (deductPercent == null ||
                deductPercent.compareTo(BigDecimal.ZERO) == 0 ||
                decisionScore == 0) {
            return BigDecimal.ZERO;
        }
        if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
            throw new KDBizException(ResManager.loadKDString("扣分比例大于100", "IDISchemaResultOpDataConvert_8", "data-idi-core", new Object[0]));
        }
        return decisionScoreBig
                .multiply(deductPercent, DecisionResult.DECIMAL4)
                .divide(DecisionResult.HUNDRED, DecisionResult.DECIMAL4);
    }

    /**
     * Holds one flattened per-item outcome, read by convertObject and the show-text builders.
     * toString is what the log messages append when the list is concatenated into a string.
     */
    private static class ControlResult {
        public boolean isPass;

        public String decisionName;

        public String showTxt;

        public BigDecimal deductPoints;

        public BillControlTypeEnum controlType;

        @Override
        public String toString() {
            return "ControlResult{" +
                    "isPass=" + isPass +
                    ", decisionName='" + decisionName + '\'' +
                    ", showTxt='" + showTxt + '\'' +
                    ", deductPoints=" + deductPoints +
                    ", controlType=" + controlType +
                    '}';
        }
    }
}
