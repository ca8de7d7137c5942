/*
 * Runs an attachment check on one bill. execute loads the bill, evaluates an optional start
 * condition script, and reads the bill's attachments from the attachment table. With no
 * attachments it alarms with a full deduction, and a presence-only check passes with any.
 * Otherwise the attachments go to a recognition service, and tip results for failed recognitions,
 * missing or forbidden words, plus one result per matched rule, are collected into one list.
 * Deductions are counted in per-attachment shares of 100, summed and capped at 100, and the first
 * failing result supplies the show text and the alarming status.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.engine.attachment.AIAttachmentServiceImpl;
import kd.data.idi.engine.attachment.AIRecognizerParam;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.engine.attachment.IAttachmentService;
import kd.data.idi.engine.attachment.LCAttachmentServiceImpl;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.Pair;

/**
 * 附件检查：单据是否有附件（CHECKEXISTS），或识别附件内容，检查应有与不应有的文字并对识别出的字段执行规则
 * （CHECKBILLCONTENT）。附件取自宿主的附件表 bos_billattachment（billtype、billid、filename、filesize、fileurl）。
 * 规则以 {@code <模板前缀>_billObj.<字段>} 读取识别值，模板前缀为 IDIStringUtils.templatePrefixNoBillObj(模板id)。
 */
public class AttachmentExecutor extends SelfBillDecisionExecutor {

    private static final String ATTACHMENT_ENTITY = "bos_billattachment";

    /**
     * Status strings written to results; tipResult also uses the alarming one.
     */
    private static final String STATUS_ALARMING = "alarming";

    private static final String STATUS_GREEN = "green";

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        AttachmentConfig config = decision.getAttachmentConfig();
        // A missing config or check type is logged and yields null, so the decision produces no
        // result at all, unlike the empty-status result below.
        if (config == null || config.getCheckType() == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("没有附件检查的配置信息！", "AttachmentExecutor_0", "data-idi-core"));
            return null;
        }
        String entityType = context.getEntityType();
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        Map<String, Object> ctx = new HashMap<>(2);
        // The bill is stored under "<entity>_billObj", the name the start condition and rule
        // scripts use to read it; this map is also the base copied for every rule run.
        ctx.put(entityType + "_billObj", billObj);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        // A missing bill, or a start condition that does not evaluate to true, gives an
        // empty-status result rather than a pass or an alarm.
        if (billObj == null || !canStart(config.getStartCondition(), entityType, ctx)) {
            decisionResult.setStatus(DecisionResult.EMPTY_STATUS);
            return decisionResult;
        }

        List<Attachment> attachmentList = loadAttachments(entityType, billObj.getPkValue());
        if (attachmentList.isEmpty()) {
            decisionResult.setShowText(ResManager.loadKDString("单据没有附件", "AttachmentExecutor_1", "data-idi-core"));
            decisionResult.setStatus(STATUS_ALARMING);
            // Rule index -1 marks that no rule matched, and the whole 100 is deducted.
            decisionResult.setMatchRule(-1);
            decisionResult.setDeductPercent(DecisionResult.HUNDRED);
            return decisionResult;
        }
        // CHECKEXISTS only needs one attachment; for example, three attachments give the text for
        // 3 and a zero deduction.
        if (config.getCheckType() == CheckAttachmentTypeEnum.CHECKEXISTS) {
            decisionResult.setShowText(String.format(ResManager.loadKDString("单据有%d个附件", "AttachmentExecutor_2", "data-idi-core"),
                    attachmentList.size()));
            decisionResult.setStatus(STATUS_GREEN);
            decisionResult.setDeductPercent(BigDecimal.ZERO);
            return decisionResult;
        }

        AIRecognizerResult recognition = recognize(context, config, billObj, attachmentList);
        List<LinkUpBillResult> attachmentResults = new ArrayList<>(4);
        // 每个附件在扣分中占相同的份额
        BigDecimal share = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(attachmentList.size()), 6, RoundingMode.HALF_UP);
        // Example: 3 attachments give a share of 33.333333 (6 decimals, rounded half up), so two
        // recognition errors deduct 66.666666.
        if (recognition != null && CollectionUtils.isNotEmpty(recognition.getErrorInfos())) {
            attachmentResults.add(tipResult(ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4", "data-idi-core"),
                    share.multiply(BigDecimal.valueOf(recognition.getErrorInfos().size()))));
        }
        // A null result or a null detail list counts as no successful recognitions, so the word
        // and rule checks then see no content.
        List<AIRecognizerSuccessInfo> successList = recognition == null || recognition.getDetailDatas() == null ?
                new ArrayList<>(0) : recognition.getDetailDatas();
        // 联查平台识别不通过（result 不为 PASS）：展示其原因，没有得到识别结果的附件（至少一个）按份额扣分
        if (recognition != null && StringUtils.isNotEmpty(recognition.getErrorCode()) && !"PASS".equals(recognition.getErrorCode())) {
            // Counts attachments with neither a success nor an error entry; for example, 4
            // attachments with 1 success and 1 error give 2 shares. Math.max keeps at least one
            // share even when this count is 0 or below.
            int failed = attachmentList.size() - successList.size()
                    - (recognition.getErrorInfos() == null ? 0 : recognition.getErrorInfos().size());
            attachmentResults.add(tipResult(StringUtils.isEmpty(recognition.getDescription()) ?
                    ResManager.loadKDString("存在识别失败的附件", "AttachmentExecutor_4", "data-idi-core") : recognition.getDescription(),
                    share.multiply(BigDecimal.valueOf(Math.max(1, failed)))));
        }
        // Word checks run before rule checks, so their tips come earlier in the list and supply
        // the show text when both fail.
        checkWords(config, successList, share, attachmentResults);
        checkRules(context, config, ctx, successList, share, attachmentResults);

        BigDecimal deductPercent = BigDecimal.ZERO;
        LinkUpBillResult firstFailed = null;
        // Sums every result, passing ones included, since a matched rule adds its deduction
        // whether or not it passes.
        for (LinkUpBillResult result : attachmentResults) {
            deductPercent = deductPercent.add(result.getDeductPercent());
            if (!result.isPass() && firstFailed == null) {
                firstFailed = result;
            }
        }
        decisionResult.setAttachmentResults(attachmentResults);
        decisionResult.setStatus(firstFailed == null ? STATUS_GREEN : STATUS_ALARMING);
        decisionResult.setShowText(firstFailed == null ?
                ResManager.loadKDString("附件检查通过", "AttachmentExecutor_3", "data-idi-core") : firstFailed.getShowText());
        // Capped at 100, because shares from errors, word tips and rules can add up past it.
        decisionResult.setDeductPercent(deductPercent.min(DecisionResult.HUNDRED));
        // Logged only on this path; the early returns above skip it.
        log(context, decision, decisionResult, ctx);
        return decisionResult;
    }

    /**
     * 执行启动条件脚本；没有启动条件时总是启动
     */
    private boolean canStart(IDICondition startCondition, String entityType, Map<String, Object> ctx) {
        // A condition whose script is empty counts as absent.
        if (startCondition == null || StringUtils.isEmpty(startCondition.getScript())) {
            return true;
        }
        DynamicObject billObj = (DynamicObject) ctx.get(entityType + "_billObj");
        String script = new ScriptLocaleFieldHandler().processLocaleField(startCondition.getScript(),
                new String[]{entityType}, billObj);
        Object result = ScriptFormIdHandler.runScript(entityType, null, ctx,
                ScriptUtils.supportEntryProperty(billObj.getDynamicObjectType(), script, 0));
        // Only Boolean.TRUE starts the check; null or any other value, such as the string "true",
        // stops it.
        return Boolean.TRUE.equals(result);
    }

    /**
     * 单据的附件，按上传顺序
     */
    private List<Attachment> loadAttachments(String entityType, Object billId) {
        List<Attachment> attachmentList = new ArrayList<>(4);
        // Matching on billtype as well as billid keeps out attachments of another bill type that
        // carry the same id.
        QFilter[] filters = {new QFilter("billtype", "=", entityType), new QFilter("billid", "=", billId)};
        for (DynamicObject row : QueryServiceHelper.query(ATTACHMENT_ENTITY, "id,filename,filesize,fileurl", filters)) {
            // An empty query gives an empty list, never null, which execute relies on for its
            // no-attachment branch.
            attachmentList.add(new Attachment(row.get("id"), row.getString("filename"), row.getLong("filesize"),
                    row.getString("fileurl")));
        }
        return attachmentList;
    }

    /**
     * 联查方式用联查平台识别，其余方式用 AI 识别服务。并行执行时同一次执行（traceId）的联查检查项共用一个识别请求。
     */
    private AIRecognizerResult recognize(SchemaContext context, AttachmentConfig config, DynamicObject billObj,
                                         List<Attachment> attachmentList) {
        AIRecognizerParam param = new AIRecognizerParam();
        param.setCheckMethod(config.getCheckMethod());
        param.setEntityNumber(context.getEntityType());
        param.setValidTemplateId(config.getValidTemplateId());
        param.setCustomTemplateId(config.getCustomTemplateId());
        param.setRecognizerId(config.getRecognizerId());
        param.setLcTemplateId(config.getLcTemplateId());
        param.setLcTemplateFieldMap(context.getLcTemplateFieldMap());
        param.setAttachmentList(attachmentList);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        param.setBillName(mainType.getDisplayName().toString());
        // Only a bill entity type exposes getBillNo, so other types send no bill number.
        if (mainType instanceof BillEntityType) {
            param.setBillNo(billObj.getString(((BillEntityType) mainType).getBillNo()));
        }
        boolean parallel = context instanceof SchemaParallelContext;
        // A pair of the parallel flag and the trace id as text; outside a parallel context
        // String.valueOf turns the null into the string "null".
        param.setLockMessage(new Pair<>(parallel, String.valueOf(parallel ? ((SchemaParallelContext) context).getTraceId() : null)));
        IAttachmentService<AIRecognizerResult> service = config.getCheckMethod() == CheckMethodEnum.LC ?
                new LCAttachmentServiceImpl() : new AIAttachmentServiceImpl();
        return service.recognizer(param);
    }

    /**
     * 应有的文字（existWords）须出现在某个附件的识别内容中，不应有的文字（notExistWords）不得出现在任何附件中。
     * 多个文字以逗号、分号或空白分隔。
     */
    private void checkWords(AttachmentConfig config, List<AIRecognizerSuccessInfo> successList, BigDecimal share,
                            List<LinkUpBillResult> attachmentResults) {
        // The recognized values of all successful attachments are flattened into one
        // newline-separated text, so a required word may be found in any attachment.
        StringBuilder content = new StringBuilder();
        for (AIRecognizerSuccessInfo successInfo : successList) {
            appendValues(successInfo.getDataDetailMap().values(), content);
        }
        List<String> missing = new ArrayList<>(2);
        for (String word : splitWords(config.getExistWords())) {
            // Plain substring search: for example, "VAT" is found inside "VAT invoice", but a word
            // split across two values is not, because of the newline between them.
            if (content.indexOf(word) < 0) {
                missing.add(word);
            }
        }
        if (!missing.isEmpty()) {
            // All missing words share one tip and one share, so two missing words still deduct a
            // single share.
            attachmentResults.add(tipResult(String.format(ResManager.loadKDString("附件内容缺少：%s", "AttachmentExecutor_5", "data-idi-core"),
                    String.join(",", missing)), share));
        }
        List<String> forbidden = new ArrayList<>(2);
        for (String word : splitWords(config.getNotExistWords())) {
            if (content.indexOf(word) >= 0) {
                forbidden.add(word);
            }
        }
        if (!forbidden.isEmpty()) {
            attachmentResults.add(tipResult(String.format(ResManager.loadKDString("附件内容含有：%s", "AttachmentExecutor_6", "data-idi-core"),
                    String.join(",", forbidden)), share));
        }
    }

    private static Set<String> splitWords(String words) {
        Set<String> wordSet = new LinkedHashSet<>(4);
        if (StringUtils.isNotEmpty(words)) {
            // Splits on runs of ASCII or full-width commas and semicolons and on whitespace; for
            // example, "a，b; c" gives a, b and c. The empty first piece produced by leading
            // separators is dropped below, and the LinkedHashSet removes repeats while keeping
            // order.
            for (String word : words.split("[,，;；\\s]+")) {
                if (!word.isEmpty()) {
                    wordSet.add(word);
                }
            }
        }
        return wordSet;
    }

    @SuppressWarnings("unchecked")
    private static void appendValues(Collection<?> values, StringBuilder content) {
        for (Object value : values) {
            // Nested maps and collections are walked recursively so their leaf values are searched
            // too; null values are skipped.
            if (value instanceof Map) {
                appendValues(((Map<String, Object>) value).values(), content);
            } else if (value instanceof Collection) {
                appendValues((Collection<?>) value, content);
            } else if (value != null) {
                content.append(value).append('\n');
            }
        }
    }

    /**
     * 对每个识别成功的附件执行规则：单据为 {@code <单据>_billObj}，识别值为 {@code <模板前缀>_billObj}。
     * 匹配的规则各得一个结果，扣分按附件份额累计。
     */
    private void checkRules(SchemaContext context, AttachmentConfig config, Map<String, Object> billCtx,
                            List<AIRecognizerSuccessInfo> successList, BigDecimal share, List<LinkUpBillResult> attachmentResults) {
        List<DecisionRule> ruleList = config.getRuleList();
        if (CollectionUtils.isEmpty(ruleList)) {
            return;
        }
        // All rules run as one script built by buildScript; the index of the rule that matched is
        // read back from the context as __MatchRuleIndex__.
        String script = buildScript(ruleList);
        Map<Integer, LinkUpBillResult> ruleResults = new HashMap<>(ruleList.size());
        DeductionGrade deductionGrade = new DeductionGrade(context);
        for (AIRecognizerSuccessInfo successInfo : successList) {
            // For LC the configured LC template id sets the prefix; otherwise each attachment's
            // own recognized template does, so attachments of different templates run under
            // different prefixes.
            Long templateId = config.getCheckMethod() == CheckMethodEnum.LC ? config.getLcTemplateId() : successInfo.getTemplate().getId();
            String templatePrefix = IDIStringUtils.templatePrefixNoBillObj(String.valueOf(templateId));
            Map<String, Object> data = successInfo.getDataDetailMap();
            // 规则读取表格列（<模板前缀>_billObj.<表格>.<列>）时与分录字段相同，逐行执行，每行占附件份额的相同部分
            Set<String> tables = ScriptUtils.getEntries(templatePrefix, script, new String[]{templatePrefix},
                    name -> data.get(name) instanceof List);
            // The row count is the shortest of the referenced tables, so every row index is valid
            // in all of them. For example, tables of 3 and 5 rows give 3 runs. With no table the
            // count is 0 and the script runs once without indexing.
            int rows = tables.stream().mapToInt(table -> ((List<?>) data.get(table)).size()).min().orElse(0);
            // Example: a share of 50 over 4 rows gives 12.5 per row.
            BigDecimal rowShare = share.divide(BigDecimal.valueOf(Math.max(1, rows)), 6, RoundingMode.HALF_UP);
            for (int row = 0; row < Math.max(1, rows); row++) {
                // A fresh copy for each run keeps one run's __MatchRuleIndex__ and variables from
                // leaking into the next.
                Map<String, Object> ctx = new HashMap<>(billCtx);
                ctx.put(templatePrefix + "_billObj", data);
                ScriptFormIdHandler.runScript(context.getEntityType(), templatePrefix, ctx,
                        rows == 0 ? script : ScriptUtils.setEntryIndex(script, templatePrefix, tables, row));
                Object matchRuleIndex = ctx.get("__MatchRuleIndex__");
                // No rule matched this row, so nothing is deducted for it.
                if (matchRuleIndex == null) {
                    continue;
                }
                int ruleIndex = Integer.parseInt(matchRuleIndex.toString());
                DecisionRule rule = ruleList.get(ruleIndex);
                // There is one result per matched rule across all attachments and rows. It joins
                // the output list when first created, and later matches only add to its deduction.
                LinkUpBillResult result = ruleResults.computeIfAbsent(ruleIndex, index -> {
                    LinkUpBillResult ruleResult = new LinkUpBillResult();
                    ruleResult.setMatchRule(index);
                    ruleResult.setPass(rule.isPass());
                    ruleResult.setShowText(rule.getName());
                    ruleResult.setStatus(rule.getDecisionStatus());
                    ruleResult.setDeductPercent(BigDecimal.ZERO);
                    attachmentResults.add(ruleResult);
                    return ruleResult;
                });
                // The deduction for each match is computed by DeductionGrade from the rule's grade
                // percent and this row's share.
                result.addDeductPercent(deductionGrade.deductPercent(rule.getDeductionGradePercent(), rowShare));
            }
        }
        // 与联查单据检查相同：多条规则匹配时，只在唯一匹配时展示的规则（isShowAllCheckTrue）的结果不展示
        if (config.isNeedShowAllCheckTrue() && ruleResults.size() > 1) {
            // Removal by object works because these are the same instances that computeIfAbsent
            // added to attachmentResults.
            ruleResults.forEach((index, result) -> {
                if (ruleList.get(index).isShowAllCheckTrue()) {
                    attachmentResults.remove(result);
                }
            });
        }
    }

    /**
     * 异常提示结果：没有匹配的规则（-1），不通过
     */
    private static LinkUpBillResult tipResult(String showText, BigDecimal deductPercent) {
        LinkUpBillResult result = new LinkUpBillResult();
        result.setMatchRule(-1);
        result.setPass(false);
        result.setShowText(showText);
        result.setStatus(STATUS_ALARMING);
        result.setDeductPercent(deductPercent);
        return result;
    }
}
