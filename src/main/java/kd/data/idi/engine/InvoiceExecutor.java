/*
 * Runs a configured set of invoice checks for one bill and gathers the outcomes into a
 * DecisionResult, both per invoice and per rule. execute loads the bill's invoice maps once
 * through queryInvoiceData and seeds one InvoiceImageResult per invoice. It then calls each check
 * in a fixed order; a check appends its shared pass or fail object to every invoice it inspects
 * and returns one summary object. The fields deductionGrade, useInvoiceCloud and repeatInvoiceList
 * are set during execute and read by the checks. queryInvoiceData must therefore run before
 * checkDuplicate.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.AdditionalConfig;
import kd.data.idi.api.external.impl.InvoicePiaoZoneApiAbutmentImpl;
import kd.data.idi.api.external.impl.InvoicePiaoZoneParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.InvoiceCloudCodeType;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.InvoiceDecisionRule;
import kd.data.idi.data.InvoiceFailureEntity;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.mq.IDIMqMessagePublisher;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

/**
 * 发票检测执行器
 *
 */
public class InvoiceExecutor implements DecisionExecutor {
    /**
     * Keys used to read each invoice map. queryBillInvoice lowercases every stored key, so these
     * names are all lowercase.
     */
    private static final String INVOICE_NO = "invoiceno";
    private static final String INVOICE_CODE = "invoicecode";

    private static final String INVOICE_TYPE = "invoicetype";

    private static final String IMAGE_NO = "imagenumber";

    private static final String IMAGE_PAGE = "imagepage";

    private static final String INVOICE_ID = "invoiceid";
    private static final String ELECTRONICTICKETNUM = "electronicticketnum";
    private static final String CUSTOMERIDENTITYNUM = "customeridentitynum";
    private static final String PRINTNUM = "printnum";
    private static final String PRINTINGSEQUENCENO = "printingsequenceno";
    private static final String TRAINNUM = "trainnum";
    private static final String INVOICEDATE = "invoicedate";

    /**
     * Column that links an invoice row to its bill. Every query here compares it with the bill's
     * primary key as a string.
     */
    private static final String  BILLID  = "billid" ;

    /**
     * Pseudo invoice type that makes calculateAndStoreSum add up every invoice, whatever its type.
     */
    private static final String ALL_INVOICE_TYPE = "ALL";

    /**
     * Invoice field names a custom script may reference. customCheck does not read these from the
     * invoice map; it fills them with sums from calculateAndStoreSum.
     */
    private static final String ALLINVOICETOTALAMOUNT = "allinvoicetotalamount";
    private static final String ALLTYPETOTALAMOUNT = "alltypetotalamount";
    /**
     * Per-invoice amount that calculateAndStoreSum adds up. isFullAmountOfAllInvoices reads the
     * same field under the literal name.
     */
    private static final String TOTALAMOUNT = "totalamount";

    private static final String KEYSPLITOR = ",";

    // 扣分等级
    private DeductionGrade deductionGrade = null;
    // 查重索引列结果下标，查重返回的字段信息
    private static final int INDEX_IMAGEPAGE = 0;
    /**
     * These are positions in the six-element array built by getDuplicateInvoiceList. isDuplicated
     * copies the page, image number and invoice number into each duplicate line.
     */
    private static final int INDEX_IMAGENO = 1;
    private static final int INDEX_INVOICENO = 2;
    /**
     * isDuplicated compares this bill id slot with the current bill so that the bill's own
     * invoices are not reported.
     */
    private static final int INDEX_BILLID = 3;
    /**
     * getDuplicateInvoiceList filters number and code independently, so isDuplicated requires both
     * the type slot and the code slot to match before a row counts.
     */
    private static final int INDEX_INVOICETYPE = 4;
    private static final int INDEX_INVOICECODE = 5;

    // 发票云查重结果 map的key为发票流水号  一个流水号下面可能包含多个重复发票
    private Map<String,List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>> repeatInvoiceList = null;

    /**
     * 是否启用发票云智能查验的参数名
     */
    private static final String PARAM_ISUSEINVOICECLOUD = "isUseInvoiceCloud";

    /**
     * 查重的唯一索引
     */
    private static String DUPLICATEFIELD  = "indexfield";

    //检测是否启用发票云智能查验
    private boolean useInvoiceCloud ;

    /**
     * Key under which queryInvoiceItems stores an invoice's item rows. It is also the prefix,
     * "items.", that marks item fields in custom scripts.
     */
    private static final String DETAILITEM = "items";

    /**
     * Returns null when there is no invoice configuration. Otherwise it builds the optional
     * bos_invoice filter, loads invoices and failure records, and either returns a no-invoice
     * result or runs every check against the same invoice list and per-invoice results.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        if (null == decision || null == decision.getInvoiceConfig()) {
            // Returns null, not an empty result, so the caller can tell that nothing was
            // configured.
            return null;
        }
        // A fresh grade on every call, so deductions from a previous bill processed by this
        // instance do not carry over.
        deductionGrade = new DeductionGrade(context);
         // Read before queryInvoiceData, which picks its data source from this flag, and before
         // checkDuplicate, which picks its matching method from it.
         useInvoiceCloud = ParamFactory.getBoolean(PARAM_ISUSEINVOICECLOUD,false);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        String billTypeName = billObj.getDynamicObjectType().getName();
        // 查询查重过滤条件
        QFilter ocrInvoiceFilter = null;
        // The configured condition narrows which bos_invoice rows count, both for loading this
        // bill's invoices and for duplicate searches.
        IDICondition idiCondition = decision.getInvoiceConfig().getIdiCondition();
        if (idiCondition != null) {
            FilterCondition filterCondition = idiCondition.getFilterCondition();
            if (filterCondition != null) {
                // The condition is built against bos_invoice metadata. Later queries attach the
                // resulting filter only when they query bos_invoice, never idi_invoice.
                MainEntityType billType = EntityMetadataCache.getDataEntityType("bos_invoice");
                FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
                try {
                    // A condition that cannot be built is logged with its JSON form and turned
                    // into a business exception, which stops the whole run.
                    filterBuilder.buildFilter(false);
                } catch (Exception ex) {
                    SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
                    throw new KDBizException(ResManager.loadKDString("查找规则有错误", "InvoiceExecutor_21", "data-idi-core"));
                }
                ocrInvoiceFilter = filterBuilder.getQFilter();
            }
        }
        // Must run before the checks: in cloud mode it also fills repeatInvoiceList, which
        // checkDuplicate reads.
        List<Map<String, Object>> invoiceData = queryInvoiceData(billObj,ocrInvoiceFilter,decision.getInvoiceConfig().getCompanyFieldName(),context);
        // Failure records are grouped by mapped error code. A non-empty map later replaces the
        // amount check with the failure notice.
        Map<String, List<InvoiceFailureEntity>> failureInvoiceMap = getFailureInvoiceData(billObj.getPkValue().toString());
        log(String.format(ResManager.loadKDString("执行票据检测，单据类型%1$s，单据id%2$s，发票信息%3$s", "InvoiceExecutor_22", "data-idi-core"),billTypeName,billObj.getPkValue(),IDIJSONUtils.toJsonString(invoiceData)));
        // With no invoices, no check runs. Only the no-invoice deduction is taken, and a separate
        // result with status "none" and the configured tip is returned.
        if (invoiceData.isEmpty()) {
            // This deduction is looked up in the configured grade list by item, unlike the checks
            // below, which each pass a single percent.
            deductionGrade.deduct(decision.getInvoiceConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_INVOICE);
            DecisionResult result = new DecisionResult();
            result.setDeductPercent(deductionGrade.getValue());
            result.setStatus("none");
            result.setDecision(decision);
            //提示文案
            result.setShowText(decision.getInvoiceConfig().getNoInvoiceTip());
            return result;
        }
        // 初始化结果
        List<InvoiceImageResult> invoiceImageResults = initResult(invoiceData);
        ////////////////////
        // 票据检测
        ////////////////////
        // 违规跨年报销
        addRuleResult(decisionResult, checkCrossOneYear(decision, billObj, invoiceData, invoiceImageResults));
        // 发票真伪校验
        addRuleResult(decisionResult, checkCertifiedOfInvoice(decision, billObj, invoiceData, invoiceImageResults));
        // 发票重复检测
        addRuleResult(decisionResult, checkDuplicate(decision, billObj, invoiceData, invoiceImageResults, ocrInvoiceFilter));
        // 发票抬头
        addRuleResult(decisionResult, checkInvoiceHeader(decision, billObj, invoiceData, invoiceImageResults));
        // 购方纳税识别码
        addRuleResult(decisionResult, checkBuyerTaxCode(decision, billObj, invoiceData, invoiceImageResults));
        // 增值税专用发票销方发票信息是否完整
        addRuleResult(decisionResult, checkCompletedOfSalerInfo(decision, billObj, invoiceData, invoiceImageResults));
        // 增值税专用发票购方发票信息是否完整
        addRuleResult(decisionResult, checkCompletedOfBuyerInfo(decision, billObj, invoiceData, invoiceImageResults));
        // 盖章是否完整
        addRuleResult(decisionResult, checkCompletedOfStamp(decision, billObj, invoiceData, invoiceImageResults));
        // 存在识别失败的发票时，不执行 “发票金额足额检测”规则
        if (CollectionUtils.isEmpty(failureInvoiceMap)){
            // 发票金额是否大于等于单据金额
            addRuleResult(decisionResult, isFullAmountOfAllInvoices(decision,billObj,invoiceData, invoiceImageResults));
        } else {
            // The failure map is put on the result only in this branch. The A010 notice carries no
            // deduction percent.
            decisionResult.setFailureInvoiceMap(failureInvoiceMap);
            // 添加识别失败发票的提示
            addRuleResult(decisionResult, createFailureInvoiceMessage());
        }

        // 连号发票检测
        addRuleResult(decisionResult,checkContinuousNumber(decision,invoiceData,invoiceImageResults));
        // 自定义项检测
        addRuleResult(decisionResult, customCheck(decision,billObj,billTypeName, invoiceData, invoiceImageResults));

        // The checks ran in this order: cross-year, authenticity, duplicates, header, tax code,
        // seller info, buyer info, stamp, then the amount check or the failure notice, then
        // consecutive numbers, then custom rules. Each check appended to every inspected invoice's
        // list in that order.
        decisionResult.setInvoiceImageResults(invoiceImageResults);
        decisionResult.setDeductPercent(deductionGrade.getValue());
        log(String.format(ResManager.loadKDString("执行票据检测完成，检测结果%s", "InvoiceExecutor_23", "data-idi-core"),IDIJSONUtils.toJsonString(decisionResult)));
        return decisionResult;
    }

    /**
     * 连号发票检测
     *
     * @param decision
     * @param invoiceList
     * @param invoiceImageResults
     * @return
     */
    private InvoiceImageRuleResult checkContinuousNumber(Decision decision, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // Reports whether any invoice number lies within numberRange of another stored invoice
        // number. A first pass collects every candidate neighbour, and one query fetches those
        // that exist. A second pass runs only if any exist, matching each invoice against them.
        InvoiceConfig invoiceConfig = decision.getInvoiceConfig();
        if (!invoiceConfig.isContinuousNumber()){
            return null;
        }
        // A missing range means only immediate neighbours count, that is plus or minus one.
        int numRange = invoiceConfig.getNumberRange() == null ? 1 : invoiceConfig.getNumberRange();
        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A011");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("不存在连号发票", "InvoiceExecutor_42", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A011");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在连号发票", "InvoiceExecutor_43", "data-idi-core"));

        InvoiceImageRuleResult ruleResult = ruleResultPass;
        boolean isRulePass = true;
        Set<String> invoiceNoFilterSet = new HashSet<>(invoiceList.size());
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceNo = (String) invoiceData.get(INVOICE_NO);
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            // 过滤发票号为空的发票和火车票
            if (StringUtils.isEmpty(invoiceNo) || "9".equals(invoiceType) || "09".equals(invoiceType)){
                continue;
            }
            // The invoice number must be numeric; otherwise the BigDecimal constructor throws.
            BigDecimal invoiceNoValueBig = new BigDecimal(invoiceNo);
            // With range 2 and invoice number 12345, this loop adds 12343, 12347, 12344 and 12346.
            // BigDecimal keeps long numbers exact, and its toString gives the plain digits used in
            // the query.
            for (int i = numRange; i > 0; i--) {
                // 发票号的 -i 跟 +i
                invoiceNoFilterSet.add(invoiceNoValueBig.subtract(new BigDecimal(i)).toString());
                invoiceNoFilterSet.add(invoiceNoValueBig.add(new BigDecimal(i)).toString());
            }
        }
        // 先查询是否存在连续值，存在才遍历
        DynamicObjectCollection continuousCol = QueryServiceHelper.query("idi_invoice","id,imagepage,imagenumber,invoiceno",new QFilter(INVOICE_NO,"in",invoiceNoFilterSet).toArray());
        // An empty result ends the check early with a pass. Nothing is added to the invoices' own
        // rule lists.
        if (continuousCol.isEmpty()){
            // 没有连号
            return  ruleResultPass;
        }
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceNo = (String) invoiceData.get(INVOICE_NO);
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            if (StringUtils.isEmpty(invoiceNo) || "9".equals(invoiceType) || "09".equals(invoiceType)){
                // 发票号为空的发票和火车票，直接跳过
                continue;
            }
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
            // key 为连号发票的id， value为List<String> 存放图片页面，图片编号，发票号
            Map<Long, List<String>> continuousInvoiceListMap = isContinuous(continuousCol, invoiceData,numRange);
            // 没有连号发票
            if (continuousInvoiceListMap.isEmpty()) {
                invoiceImageResult.getRuleResults().add(ruleResultPass);
                continue;
            }
            // One hit anywhere marks the whole rule as failed. The deduction below is taken once,
            // however many invoices are consecutive.
            isRulePass = false;
            // isContinuous中已包含当前发票数据
            invoiceImageResult.getRuleResults().add(ruleResultFailed);
            // The map holds every neighbour found plus this invoice itself, keyed by invoice id.
            invoiceImageResult.addContinuousListMap(continuousInvoiceListMap);
        }
        if (!isRulePass) {
            ruleResult = ruleResultFailed;
            // deduct feeds the overall grade. deductPercentFromInt records the same percent on the
            // shared failed object, which every failing invoice also references.
            deductionGrade.deduct(invoiceConfig.getContinuousNumberGradePercent());
            ruleResult.deductPercentFromInt(invoiceConfig.getContinuousNumberGradePercent());
        }
        return ruleResult;
    }

    /**
     * 是否存在连号
     * @param invoiceData
     * @param numRange
     * @return
     */
    private Map<Long, List<String>> isContinuous(DynamicObjectCollection continuousCol, Map<String, Object> invoiceData, int numRange) {
        // Matches one invoice against the neighbour rows for each distance from numRange down to
        // 1. Example: number 12345, range 1, and a row numbered 12346 with stored page "0" give an
        // entry rowId to ["1", imageNo, "12346"]. This invoice is then added under its own id.
        String invoiceNo = (String) invoiceData.get(INVOICE_NO);
        // Numbers must fit in a long here, or parseLong throws.
        long invoiceNoValue = Long.parseLong(invoiceNo);
        Map<Long, List<String>> continuousInvoiceListMap = new HashMap<>(numRange);
        for (int i = numRange; i > 0; i--) {
            for (DynamicObject dyo : continuousCol) {
                String invoiceNoFromData = dyo.getString(INVOICE_NO);
                if (String.valueOf(invoiceNoValue - i).equals(invoiceNoFromData) || String.valueOf(invoiceNoValue + i).equals(invoiceNoFromData)) {
                    List<String> continuousInvoice = new ArrayList<>(3);
                    String imagePage = dyo.getString("imagepage");
                    // Stored pages are shifted up by one for display, so "0" becomes "1". An empty
                    // page stays empty.
                    continuousInvoice.add(StringUtils.isEmpty(imagePage) ? "" : String.valueOf(Integer.parseInt(imagePage) + 1));
                    continuousInvoice.add(dyo.getString("imagenumber"));
                    continuousInvoice.add(invoiceNoFromData);
                    continuousInvoiceListMap.put(dyo.getLong("id"), continuousInvoice);
                }
            }
        }
        // This invoice's own page is copied unchanged. For stored invoices, queryBillInvoice has
        // already shifted it by one.
        if (!continuousInvoiceListMap.isEmpty()) {
            List<String> continuousInvoice = new ArrayList<>(3);
            continuousInvoice.add((String)invoiceData.get("imagepage"));
            continuousInvoice.add((String)invoiceData.get("imagenumber"));
            continuousInvoice.add(invoiceNo);
            continuousInvoiceListMap.put((Long) invoiceData.get("invoiceid"), continuousInvoice);
        }
        return continuousInvoiceListMap;
    }

    /**
     * Appends results to the decision's rule list, creating the list on first use. A single null
     * argument, as a disabled check returns, arrives as a one-element array holding null and is
     * appended as a null entry. Only a null array, as customCheck returns when there are no custom
     * rules, adds nothing.
     */
    private void addRuleResult(DecisionResult decisionResult, InvoiceImageRuleResult ... ruleResults) {
        List<InvoiceImageRuleResult> ruleResultList = decisionResult.getInvoiceImageRuleResults();
        if (ruleResultList == null) {
            ruleResultList = new ArrayList<>();
            decisionResult.setInvoiceImageRuleResults(ruleResultList);
        }
        if (null != ruleResults) {
            for (InvoiceImageRuleResult ruleResult : ruleResults) {
                ruleResultList.add(ruleResult);
            }
        }
    }

    /**
     * Builds one result per invoice map, in the same order. It copies only the fields that are
     * present, marks each result as passed, and gives it an empty, mutable rule list that the
     * checks append to.
     */
    private List<InvoiceImageResult> initResult(List<Map<String, Object>> invoiceList) {
        List<InvoiceImageResult> results = new ArrayList<>(invoiceList.size());
        for (Map<String, Object> invoice : invoiceList) {
            InvoiceImageResult result = new InvoiceImageResult();
            if (invoice.get(INVOICE_ID) != null) {
                result.setInvoiceId((Long) invoice.get(INVOICE_ID));
            }
            if (invoice.get(IMAGE_NO) != null) {
                result.setImageNo((String) invoice.get(IMAGE_NO));
            }
            if (invoice.get(INVOICE_NO) != null) {
                result.setInvoiceNo((String) invoice.get(INVOICE_NO));
            }
            if (invoice.get(INVOICE_TYPE) != null) {
                result.setInvoiceType((String) invoice.get(INVOICE_TYPE));
            }
            if (invoice.get(IMAGE_PAGE) != null) {
                result.setImagePage((String) invoice.get(IMAGE_PAGE));
            }
            result.setPass(true);
            result.setRuleResults(new ArrayList<>());
            results.add(result);
        }
        return results;
    }

    /**
     * 检测是否跨年报销
     *
     * @param billObj
     * @param invoiceList
     * @param invoiceImageResults
     * @return
     */
    private InvoiceImageRuleResult checkCrossOneYear(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {

        // Flags invoices dated before the earliest year that the bill's request date still allows.
        // Returns null when the check is off, and a pass when the bill has no request date.
        InvoiceConfig invoiceConfig = decision.getInvoiceConfig();

        if (!invoiceConfig.isCrossOneYear()) {
            return null;
        }

        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A001");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("不存在违规跨年报销风险", "InvoiceExecutor_1", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A001");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在违规跨年报销风险", "InvoiceExecutor_2", "data-idi-core"));

        InvoiceImageRuleResult ruleResult = null;

        // The configured request field must hold a Date; another type makes the cast below throw.
        Object value = ExecutorHelper.getValueAndNameByName(billObj, invoiceConfig.getRequestDateField(), false).getValue();

        Date requestDate1 = (Date) value;
        if (requestDate1 == null) {
            return ruleResultPass;
        }

        Calendar requestDate = Calendar.getInstance();
        requestDate.setTime(requestDate1);

        int theYear = requestDate.get(Calendar.YEAR);

        SimpleDateFormat dateFormat0 = new SimpleDateFormat("MM-dd");

        log(String.format(ResManager.loadKDString("违规跨年报销风险校验，单据日期字段%1$s，单据时间字段值%2$s，时间节点值%3$s", "InvoiceExecutor_24", "data-idi-core"),invoiceConfig.getRequestDateField(),
                requestDate.toString(),
                dateFormat0.format(invoiceConfig.getFromDate())));

        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");

        // The cutoff is the configured month and day placed in the request's year; the configured
        // year is discarded. A request in year Y strictly after the cutoff gives endYear Y, so
        // only invoices of year Y or later pass. A request on or before the cutoff gives Y-1, so
        // invoices of the previous year still pass.
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(invoiceConfig.getFromDate());
        endDate.set(Calendar.YEAR, theYear);
        int endYear = theYear;
        if (requestDate.compareTo(endDate) > 0) {
            endYear = theYear;
        } else {
            endYear = theYear - 1;
        }

        // Tri-state: null until an invoice is checked, then true, and false once any invoice
        // fails. Later passes never turn false back to true.
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String dataStr = (String) invoiceData.get(INVOICEDATE);
            boolean invoicePass = true;
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            // A missing invoice date counts as a failure.
            if (StringUtils.isEmpty(dataStr)) {
                invoicePass = false;
            } else {
                Date invoiceDate = null;
                    log(String.format(ResManager.loadKDString("违规跨年报销风险校验，发票id%d， 发票日期%s", "InvoiceExecutor_25", "data-idi-core"),invoiceId, dataStr));
                try {

                    // Dates containing a dash are read as yyyy-MM-dd, all others as yyyyMMdd. Only
                    // the year is compared.
                    if (dataStr.contains("-")) {
                        invoiceDate = dateFormat1.parse(dataStr);
                    } else {
                        invoiceDate = dateFormat2.parse(dataStr);
                    }
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(invoiceDate);
                    invoicePass = (c1.get(Calendar.YEAR) >= endYear);
                } catch (ParseException e) {
                    // An unparseable date fails that invoice instead of stopping the check.
                    log(String.format(ResManager.loadKDString("解析开票日期出错,发票号%1$s,错误:%2$s", "InvoiceExecutor_26", "data-idi-core"), invoiceId, e.getMessage()));
                    invoicePass = false;
                }

            }

            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = true;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = false;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }

        // Every invoice is inspected in this check, so the null branch is reached only with an
        // empty list.
        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(invoiceConfig.getCrossOneYearDeductionGradePercent());
                ruleResult.deductPercentFromInt(invoiceConfig.getCrossOneYearDeductionGradePercent());
            }
        } else {
            ruleResult = ruleResultPass;
        }

        return ruleResult;
    }

    /**
     * Finds the per-invoice result by linear search on the invoice id. An id that initResult did
     * not produce raises a business exception, so every check depends on each invoice map carrying
     * its id.
     */
    private InvoiceImageResult getInvoiceImageResult(Long invoiceId, List<InvoiceImageResult> invoiceImageResults) {
        for (InvoiceImageResult result : invoiceImageResults) {
            if (result.getInvoiceId() == invoiceId.longValue()) {
                return result;
            }
        }

        throw new KDBizException("invoice id " + invoiceId + " error.");
    }

    /**
     * 发票真伪校验
     *
     * @param decision
     * @param billObj
     * @param invoiceList
     * @param invoiceImageResults
     * @return
     */
    private InvoiceImageRuleResult checkCertifiedOfInvoice(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // Returns null when disabled, or when no invoice has one of the listed type codes.
        if (!decision.getInvoiceConfig().isCertifiedOfInvoice()) {
            return null;
        }

        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A002");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("发票真伪校验通过", "InvoiceExecutor_4", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A002");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("发票真伪校验不通过", "InvoiceExecutor_3", "data-idi-core"));

        InvoiceImageRuleResult ruleResult = null;

        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            // Only the listed type codes are examined. Other invoices are skipped and get no A002
            // entry.
            if (!"1".equals(invoiceType) && !"2".equals(invoiceType) && !"3".equals(invoiceType) && !"4".equals(invoiceType) && !"5".equals(invoiceType) && !"12".equals(invoiceType) && !"13".equals(invoiceType) && !"15".equals(invoiceType)&& !"26".equals(invoiceType)&& !"27".equals(invoiceType)) {
                continue;
            }

            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            String isTrue = (String) invoiceData.get("istrue");
            // An invoice passes only when istrue is exactly the string "1". Any other value,
            // including null, fails it.
            boolean invoicePass = "1".equals(isTrue);
            log(String.format(ResManager.loadKDString("发票真伪查验，发票id%1$s, 真伪标记%2$s", "InvoiceExecutor_27", "data-idi-core"),invoiceId, isTrue));
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);

            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = true;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = false;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCertifiedOfInvoiceDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCertifiedOfInvoiceDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 检测发票是否重复
     *
     * @param decision
     * @param billObj
     * @param invoiceList
     * @param invoiceImageResults
     * @return
     */
    private InvoiceImageRuleResult checkDuplicate(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults, QFilter ocrInvoiceFilter) {
        // Looks for the same invoice used on another bill. With the cloud switch on, it relies
        // only on repeatInvoiceList from queryInvoiceData. Otherwise it queries bos_invoice and
        // idi_invoice itself, matching ordinary invoices by number and code, and plane and train
        // tickets by indexfield.
        if (!decision.getInvoiceConfig().isDuplicate()) {
            return null;
        }

        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A003");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("不存在重复使用的发票", "InvoiceExecutor_5", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A003");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在重复使用的发票", "InvoiceExecutor_6", "data-idi-core"));

        InvoiceImageRuleResult ruleResult = ruleResultPass;
        boolean isRulePass = true;

        // Cloud mode reads only the repeat map, keyed by serial number. That map is filled only by
        // queryInvoiceData's cloud branch.
        if(useInvoiceCloud){
            for (Map<String, Object> invoiceData : invoiceList){
                Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                // The key serialno is lowercased to match the lowercase keys of the invoice maps.
                String serialNo = (String) invoiceData.get("serialNo".toLowerCase(Locale.ENGLISH));
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                List<IDIInvoiceCloudHelper.RepeatInvoiceInfo> repeatInfoList;
                //key 发票流水号 --  重复发票数据
                if((repeatInvoiceList != null)  &&
                        ((repeatInfoList = repeatInvoiceList.get(serialNo)) != null) &&
                        (!repeatInfoList.isEmpty()))
                {
                    // Each repeat record for this serial number becomes one duplicate line. In it,
                    // the second slot holds the other bill's expense number rather than an image
                    // number.
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                    List<List<String>> duplicatedList = new ArrayList<>(repeatInvoiceList.size());
                    for(IDIInvoiceCloudHelper.RepeatInvoiceInfo repeatInfo : repeatInfoList){
                        List<String> messageList = new ArrayList<>(4);
                        //云端服务未返回重复发票的页码，此处为空
                        messageList.add("");
                        //重复发票报销单据编号
                        messageList.add(repeatInfo.getExpenseNum());
                        //重复发票号码
                        messageList.add((String) invoiceData.get(INVOICE_NO));
                        //重复发票流水号
                        messageList.add(serialNo);
                        duplicatedList.add(messageList);
                    }
                    invoiceImageResult.addDuplicatedList(duplicatedList);
                }
                else
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
            }
            if (!isRulePass) {
                ruleResult = ruleResultFailed;
                deductionGrade.deduct(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
            }
            return ruleResult;
        } else {
            // The non-cloud path sorts invoices into three groups: type 10 (plane) and type 9
            // (train) keyed by indexfield, and all others collected by number and code for the
            // join query.
            Set<String> invoiceNoSet = new HashSet<>(invoiceList.size());
            Set<String> invoiceCodeSet = new HashSet<>(invoiceList.size());

            List<Map<String, Object>> invoiceDataList = new ArrayList<>(invoiceList.size());
            Set<String> planeInvoiceSet = new HashSet<>(invoiceList.size());
            Set<String> trainInvoiceSet = new HashSet<>(invoiceList.size());
            Map<String, Long> planeInvoiceMap = new HashMap<>(invoiceList.size());
            Map<String, Long> trainInvoiceMap = new HashMap<>(invoiceList.size());
            for (Map<String, Object> invoiceData : invoiceList) {
                String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
                // Only the exact codes "10" and "9" go to the ticket groups. A two-digit "09" is
                // handled with the ordinary invoices.
                if ("10".equals(invoiceType)) {
                    Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                    String key = (String) invoiceData.get(DUPLICATEFIELD);
                    // Two plane tickets with the same indexfield collapse to one key, and the map
                    // keeps the later invoice id.
                    planeInvoiceSet.add(key);
                    planeInvoiceMap.put(key, invoiceId);
                } else if ("9".equals(invoiceType)) {
                    Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                    String key = (String) invoiceData.get(DUPLICATEFIELD);
                    trainInvoiceSet.add(key);
                    trainInvoiceMap.put(key, invoiceId);
                } else {
                    invoiceNoSet.add((String) invoiceData.get(INVOICE_NO));
                    invoiceCodeSet.add((String) invoiceData.get(INVOICE_CODE));
                    invoiceDataList.add(invoiceData);
                }
            }
            // key 为 invoiceno + "_" + invoicecode
            Map<String, List<String[]>> invoiceNoDataMap = getDuplicateInvoiceList("bos_invoice", invoiceNoSet, invoiceCodeSet, ocrInvoiceFilter);
            // The same number and code sets are searched in idi_invoice, without the OCR filter.
            Map<String, List<String[]>> invoiceNoDataMapTwo = getDuplicateInvoiceList("idi_invoice", invoiceNoSet, invoiceCodeSet, ocrInvoiceFilter);
            // A number_code key present in both tables keeps only the idi_invoice list, because
            // putAll replaces the earlier value.
            invoiceNoDataMap.putAll(invoiceNoDataMapTwo);
            for (Map<String, Object> invoiceData : invoiceDataList) {
                Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
                String invoiceNo = (String) invoiceData.get(INVOICE_NO);
                String invoiceCode = (String) invoiceData.get(INVOICE_CODE);
                String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
                // The current bill's id is passed so that its own rows are not counted as
                // duplicates.
                List<List<String>> duplicatedList = isDuplicated(invoiceNoDataMap, billObj.getString("id"), invoiceNo, invoiceCode, invoiceType);
                boolean invoicePass = duplicatedList.isEmpty();
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                if (invoicePass) {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                    invoiceImageResult.addDuplicatedList(duplicatedList);
                }
            }

            // Both tables are checked in turn, and a hit in either marks the rule as failed. The
            // failing invoices themselves are marked inside checkTrainAndPlane.
            if ((!planeInvoiceMap.isEmpty() || !trainInvoiceMap.isEmpty())) {
                boolean isRepeat = checkTrainAndPlane(billObj.getPkValue(), "bos_invoice", planeInvoiceMap, planeInvoiceSet, trainInvoiceMap, trainInvoiceSet, invoiceImageResults, ruleResultFailed, ocrInvoiceFilter);
                isRulePass = isRepeat ? false : isRulePass;
                isRepeat = checkTrainAndPlane(billObj.getPkValue(), "idi_invoice", planeInvoiceMap, planeInvoiceSet, trainInvoiceMap, trainInvoiceSet, invoiceImageResults, ruleResultFailed, ocrInvoiceFilter);
                isRulePass = isRepeat ? false : isRulePass;
            }
            // 航空和火车的
            for (String key : planeInvoiceSet) {
                // Ticket invoices not already failed now get the pass entry, so each ends with a
                // single A003 entry.
                Long invoiceId = planeInvoiceMap.get(key);
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                if (!invoiceImageResult.getRuleResults().contains(ruleResultFailed)) {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                }
            }

            for (String key : trainInvoiceSet) {
                Long invoiceId = trainInvoiceMap.get(key);
                InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                if (!invoiceImageResult.getRuleResults().contains(ruleResultFailed)) {
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                }
            }

            if (!isRulePass) {
                ruleResult = ruleResultFailed;
                deductionGrade.deduct(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getDuplicateDeductionGradePercent());
            }

            return ruleResult;
        }
    }

    /**
     * Queries one table for plane or train rows that share an indexfield with this bill's tickets
     * but belong to another bill, and returns true if any were found. Each hit adds the failed
     * entry once to the matching invoice and appends page, image number and print or printing
     * sequence number to its duplicate list.
     */
    private boolean checkTrainAndPlane(Object billId, String entityNumber, Map<String, Long> planeInvoiceMap, Set<String> planeInvoiceSet, Map<String, Long> trainInvoiceMap, Set<String> trainInvoiceSet, List<InvoiceImageResult> invoiceImageResults, InvoiceImageRuleResult ruleResultFailed, QFilter ocrInvoiceFilter) {
        boolean result = false;
        List<String> typeList = new ArrayList<>();
        if (!planeInvoiceMap.isEmpty()) {
            typeList.add("10");
        }
        if (!trainInvoiceMap.isEmpty()) {
            typeList.add("9");
        }
        // Only the ticket types present in this bill are queried.
        QFilter filter = new QFilter(INVOICE_TYPE, "in", typeList);
        String billStr = String.valueOf(billId);
        // Excludes rows of the current bill, compared as the string form of its primary key.
        QFilter idFilter = new QFilter(BILLID, "!=", billStr);

        // 只用 indexfield 来查询航空、火车票
        Set<String> keySet = new HashSet<>(planeInvoiceSet.size() + trainInvoiceSet.size());
        keySet.addAll(planeInvoiceSet);
        keySet.addAll(trainInvoiceSet);
        QFilter duplicateKeyFilter = new QFilter(DUPLICATEFIELD, "in", keySet);
        // The OCR filter is added only for bos_invoice, as in getDuplicateInvoiceList.
        QFilter[] totalFilter = "bos_invoice".equalsIgnoreCase(entityNumber) && ocrInvoiceFilter != null ? new QFilter[]{duplicateKeyFilter, idFilter, filter, ocrInvoiceFilter} : new QFilter[]{duplicateKeyFilter, idFilter, filter};

        long startTime = System.currentTimeMillis();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("InvoiceExecutor.checkDuplicate", entityNumber, "id,billid,invoicecode,invoiceno,invoicetype,imagenumber,imagepage,indexfield", totalFilter, null)) {
            int count = 0;
            for (Row row : dataSet) {
                count++;
                String key = row.getString(DUPLICATEFIELD);
                String invoiceType = row.getString(INVOICE_TYPE);
                boolean isPlan = "10".equals(invoiceType);
                // The row's type picks which map to search. A key present only in the other type's
                // map gives null and the row is ignored.
                Long invoiceId = isPlan ? planeInvoiceMap.get(key) : trainInvoiceMap.get(key);
                if (invoiceId != null) {
                    result = true;
                    InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                    if (invoiceImageResult != null) {
                        if (!invoiceImageResult.getRuleResults().contains(ruleResultFailed)) {
                            invoiceImageResult.getRuleResults().add(ruleResultFailed);
                        }
                        List<String> messageList = new ArrayList<>();
                        messageList.add((String) row.get(IMAGE_PAGE));
                        messageList.add((String) row.get(IMAGE_NO));
                        // 航空取打印号，火车取印刷序号
                        messageList.add(getPrintNumOrPrintingSequenceNo(key, isPlan ? "printNum" : "printingSequenceNo"));
                        invoiceImageResult.getDuplicatedList().add(messageList);
                    }
                }
            }
            SchemaExecutorLogger.info("cost time for checkTrainAndPlane (ms):%s, entityNumber: %s, count of data: %s", String.valueOf(System.currentTimeMillis() - startTime), entityNumber, String.valueOf(count));
        }

        return result;
    }


    /**
     * key 以 | 分隔，返回包含 field 的片段中 field 之后的值
     *
     * @param key
     * @param field “printNum”, "printingSequenceNo"
     * @return
     */
    private String getPrintNumOrPrintingSequenceNo(String key, String field) {
        // Splits the key on '|' and returns the first segment that contains the field name, minus
        // the name and one following character. Example: with field printNum, the key
        // "a|printNum:88|b" gives "88". Returns "" when the key is empty or no segment matches.
        if (StringUtils.isNotEmpty(key)) {
            String[] keyvalues = key.split("\\|");
            if (keyvalues != null) {
                for (String keyvalue : keyvalues) {
                    if (StringUtils.isNotEmpty(keyvalue)) {
                        if (keyvalue.contains(field)) {
                            return keyvalue.substring(field.length() + 1);
                        }
                    }
                }
            }
        }
        return "";
    }


    //返回发票重复时的重复发票信息，
    // 如果不重复返回空列表，
    // 不为空返回重复发票list，里面包含imagepage,imagenumber,invoiceNo信息
    private List<List<String>> isDuplicated(Map<String, List<String[]>> invoiceNoDataMap, String billId, String invoiceNo, String invoiceCode, String invoiceType) {
        // Invoices without a number are never reported as duplicates.
        if (StringUtils.isEmpty(invoiceNo)) {
            return new ArrayList<>();
        }
        // Example: number 123 and code 456 give the key "123_456".
        String key = buildDuplicateKey(invoiceNo, invoiceCode);
        List<String[]> invoiceList = invoiceNoDataMap.get(key);

        // 未重复
        if ((invoiceList == null) || invoiceList.isEmpty()) {
            return new ArrayList<>();
        }

        // 重复发票信息
        List<List<String>> duplicateInvoiceList = new ArrayList<>();
        Set<String> duplicateSet = new HashSet<String>();
        for (String[] invoiceData : invoiceList) {
            String showKey = String.format("%s_%s_%s", invoiceData[INDEX_IMAGEPAGE], invoiceData[INDEX_IMAGENO], invoiceData[INDEX_INVOICENO]);
            // A stored row counts only if it belongs to another bill and has the same type and
            // code. showKey drops later rows with the same page, image number and invoice number.
            if (!(invoiceData[INDEX_BILLID]).equals(billId) && invoiceType.equals(invoiceData[INDEX_INVOICETYPE]) && invoiceCode.equals(invoiceData[INDEX_INVOICECODE]) && duplicateSet.add(showKey)) {
                List<String> duplicateInvoice = new ArrayList<>(3);
                duplicateInvoice.add(invoiceData[INDEX_IMAGEPAGE]);
                duplicateInvoice.add(invoiceData[INDEX_IMAGENO]);
                duplicateInvoice.add(invoiceData[INDEX_INVOICENO]);
                duplicateInvoiceList.add(duplicateInvoice);
            }
        }

        return duplicateInvoiceList;
    }

    // key 为发票号_发票代码，value 为重复发票信息
    private Map<String, List<String[]>> getDuplicateInvoiceList(String entityNumber, Set<String> invoiceNoSet, Set<String> invoiceCodeSet, QFilter ocrInvoiceFilter) {
        // Number and code are filtered independently, so a row may pair one invoice's number with
        // another's code. Grouping by the number_code key keeps such rows apart from the invoices
        // being checked.
        Map<String, List<String[]>> result = new HashMap<>();

        QFilter filter = new QFilter(INVOICE_NO, "in", invoiceNoSet);
        QFilter codefilter = new QFilter(INVOICE_CODE, "in", invoiceCodeSet);
        QFilter[] totalFilter = "bos_invoice".equalsIgnoreCase(entityNumber) && ocrInvoiceFilter != null ? new QFilter[]{filter, codefilter, ocrInvoiceFilter} : new QFilter[]{filter, codefilter};
        log(String.format(ResManager.loadKDString("发票重复，过滤条件%s", "InvoiceExecutor_28", "data-idi-core"),Arrays.toString(totalFilter)));

        // key 为发票号和发票代码
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("InvoiceExecutor.isDuplicated", entityNumber, "imagenumber,invoicecode,invoiceno,imagepage,billid,invoicetype", totalFilter, INVOICE_CODE + "," + INVOICE_NO)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    // Rows arrive sorted by code, then number, and each is filed under its
                    // number_code key.
                    String invoiceNo = row.getString(INVOICE_NO);
                    String invoiceCode = row.getString(INVOICE_CODE);
                    String key = buildDuplicateKey(invoiceNo, invoiceCode);
                    List<String[]> duplicatedList = result.computeIfAbsent(key, k -> new ArrayList<>());
                    String[] messageList = new String[6];
                    // 重复信息 添加 发票页 发票编号 发票号码
                    if (StringUtils.isNotEmpty(row.getString(IMAGE_PAGE))) {
                        // The stored page is shifted up by one, so "0" becomes "1".
                        messageList[INDEX_IMAGEPAGE] = String.valueOf(Integer.parseInt(row.getString(IMAGE_PAGE)) + 1);
                    } else {
                        messageList[INDEX_IMAGEPAGE] = "";
                    }
                    messageList[INDEX_IMAGENO] = row.getString(IMAGE_NO);
                    messageList[INDEX_INVOICENO] = invoiceNo;
                    // 单据 id，用来排除本单据的发票
                    messageList[INDEX_BILLID] = row.getString(BILLID);
                    // 发票类型，有可能发票号码重复，但是发票代码不同
                    messageList[INDEX_INVOICETYPE] = row.getString(INVOICE_TYPE);
                    messageList[INDEX_INVOICECODE] = invoiceCode;
                    duplicatedList.add(messageList);
                }
            }
        }

        return result;
    }

    /**
     * A null part becomes the text "null", so an invoice without a code still forms a key such as
     * "123_null".
     */
    private String buildDuplicateKey(String invoiceno, String invoicecode) {
        return invoiceno + "_" + invoicecode;
    }

    /**
     * 检测系统字段与发票抬头是否一致
     *
     * @param decision
     * @param billObj
     * @param invoiceList
     * @param invoiceImageResults
     * @return
     */
    private InvoiceImageRuleResult checkInvoiceHeader(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // Compares each invoice's buyer name with the bos_org name of the organisation held in the
        // configured company field. Invoices of the skipped types get no A004 entry.
        if (!decision.getInvoiceConfig().isCheckInvoiceHeader()) {
            return null;
        }

        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A004");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("发票抬头查验通过", "InvoiceExecutor_7", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A004");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在发票抬头查验不通过", "InvoiceExecutor_8", "data-idi-core"));

        InvoiceImageRuleResult ruleResult = null;
        String companyField = decision.getInvoiceConfig().getCompanyFieldName();
        Object value = ExecutorHelper.getValueAndNameByName(billObj, companyField, false).getValue();
        // The company field may hold an object (its primary key is used), a list (its first
        // element is used), or a bare id. An empty list gives null.
        Object orgId = null;
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject) value).getPkValue();
        } else if (value instanceof List) {
            List objs = (List) value;
            orgId = objs.size() > 0 ? (objs.get(0) instanceof DynamicObject ? ((DynamicObject) objs.get(0)).getPkValue() : objs.get(0)) : null;
        } else {
            orgId = value;
        }

        String orgName = null;
        // With no organisation the name is empty, so every invoice that has a buyer name fails.
        if (orgId == null) {
            log(ResManager.loadKDString("发票抬头查验获取单据组织null", "InvoiceExecutor_29", "data-idi-core"));
            orgName = "";
        } else {
            orgName = getOrgName(orgId);
        }
        // Full-width brackets are turned into ASCII brackets on both sides, so "X（Y）" and "X(Y)"
        // compare equal.
        if (StringUtils.isNotEmpty(orgName)) {
            orgName = orgName.replace('（', '(');
            orgName = orgName.replace('）', ')');
        }

        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            if ("14".equals(invoiceType) || "8".equals(invoiceType) || "17".equals(invoiceType) || "10".equals(invoiceType) || "9".equals(invoiceType) || "16".equals(invoiceType) || "20".equals(invoiceType) || "15".equals(invoiceType) || "21".equals(invoiceType)) {
                continue;
            }
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            String buyerName = (String) invoiceData.get("buyername");
            log(String.format(ResManager.loadKDString("发票抬头查验，发票id%1$s，发票抬头%2$s, 单据组织字段%3$s, 单据组织%4$s", "InvoiceExecutor_30", "data-idi-core"),invoiceId, buyerName, companyField, orgName));
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (StringUtils.isNotEmpty(buyerName)) {
                buyerName = buyerName.replace('（', '(');
                buyerName = buyerName.replace('）', ')');
                boolean invoicePass = buyerName.equals(orgName);
                if (invoicePass) {
                    if (isRulePass == null) {
                        isRulePass = true;
                    }
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                }
            } else {
                // A missing buyer name gets its own failure object with a different text and
                // leaves isRulePass untouched. If every checked invoice lacked a name, the method
                // returns the last such object, with no deduction.
                ruleResult = new InvoiceImageRuleResult();
                ruleResult.setRuleNo("A004");
                ruleResult.setPass(false);
                ruleResult.setStatus("alarming");
                ruleResult.setText(ResManager.loadKDString("没有发票抬头信息", "InvoiceExecutor_9", "data-idi-core"));
                invoiceImageResult.getRuleResults().add(ruleResult);
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCheckInvoiceHeaderDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCheckInvoiceHeaderDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 检测系统字段与购方纳税识别码是一致
     *
     * @param decision
     * @param billObj
     * @param invoiceList
     * @param invoiceImageResults
     * @return
     */
    private InvoiceImageRuleResult checkBuyerTaxCode(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // Same flow as checkInvoiceHeader, but compares buyertaxno with the organisation's
        // ftaxregnum as exact strings, without bracket normalisation.
        if (!decision.getInvoiceConfig().isBuyerTaxCode()) {
            return null;
        }

        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A005");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("发票购方纳税识别码查验通过", "InvoiceExecutor_10", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A005");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("存在发票购方纳税识别码查验不通过", "InvoiceExecutor_11", "data-idi-core"));

        InvoiceImageRuleResult ruleResult = null;
        String companyField = decision.getInvoiceConfig().getCompanyFieldName();
        Object value = ExecutorHelper.getValueAndNameByName(billObj, companyField, false).getValue();
        Object orgId = null;
        if (value instanceof DynamicObject) {
            orgId = ((DynamicObject) value).getPkValue();
        } else if (value instanceof List) {
            List objs = (List) value;
            orgId = objs.size() > 0 ? (objs.get(0) instanceof DynamicObject ? ((DynamicObject) objs.get(0)).getPkValue() : objs.get(0)) : null;
        } else {
            orgId = value;
        }

        String orgTaxRegNum = null;
        if (orgId == null) {
            log(ResManager.loadKDString("发票购方纳税识别码查验获取单据组织null", "InvoiceExecutor_31", "data-idi-core"));
            orgTaxRegNum = "";
        } else {
            // Without an organisation the expected number is empty, so any invoice carrying a tax
            // number fails.
            orgTaxRegNum = getOrgData(orgId);
        }

        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            if ("14".equals(invoiceType) || "8".equals(invoiceType) || "17".equals(invoiceType) || "10".equals(invoiceType) || "9".equals(invoiceType) || "16".equals(invoiceType) || "20".equals(invoiceType) || "15".equals(invoiceType) || "21".equals(invoiceType)) {
                continue;
            }
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            String buyerTaxNo = (String) invoiceData.get("buyertaxno");
            log(String.format(ResManager.loadKDString("发票购方纳税识别码查验，发票id%1$s，购方纳税识别码%2$s, 单据组织字段%3$s, 单据费用承担公司的纳税识别码%4$s", "InvoiceExecutor_32", "data-idi-core"),invoiceId, buyerTaxNo, companyField, orgTaxRegNum));
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
            if (StringUtils.isNotEmpty(buyerTaxNo)) {
                boolean invoicePass = buyerTaxNo.equals(orgTaxRegNum);
                if (invoicePass) {
                    if (isRulePass == null) {
                        isRulePass = true;
                    }
                    invoiceImageResult.getRuleResults().add(ruleResultPass);
                } else {
                    isRulePass = false;
                    invoiceImageResult.getRuleResults().add(ruleResultFailed);
                }
            } else {
                // As in the header check, a missing tax number gets a separate failure object,
                // does not affect isRulePass, and takes no deduction.
                ruleResult = new InvoiceImageRuleResult();
                ruleResult.setRuleNo("A005");
                ruleResult.setPass(false);
                ruleResult.setStatus("alarming");
                ruleResult.setText(ResManager.loadKDString("没有发票纳税识别码", "InvoiceExecutor_12", "data-idi-core"));
                invoiceImageResult.getRuleResults().add(ruleResult);
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getBuyerTaxCodeDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getBuyerTaxCodeDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 增值税专用发票销方发票信息是否完整校验
     *
     * @param decision
     * @param billObj
     * @param invoiceList
     * @param invoiceImageResults
     */
    private InvoiceImageRuleResult checkCompletedOfSalerInfo(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // Applies only to codes 2, 02, 4 and 04, which isEqualInvoiceType lists as VAT special
        // invoices. An invoice passes only if seller name, tax number, address and phone, and
        // account are all non-empty.
        if (!decision.getInvoiceConfig().isCompletedOfSalerInfo()) {
            return null;
        }

        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A006");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("增值税专用发票销方发票信息完整", "InvoiceExecutor_13", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A006");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("增值税专用发票销方发票信息不完整", "InvoiceExecutor_14", "data-idi-core"));

        InvoiceImageRuleResult ruleResult = null;
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            if (!"02".equals(invoiceType) && !"2".equals(invoiceType) && !"04".equals(invoiceType) && !"4".equals(invoiceType)) {
                continue;
            }
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            String salerName = (String) invoiceData.get("salername");
            String salerTaxNo = (String) invoiceData.get("salertaxno");
            String salerAddressPhone = (String) invoiceData.get("saleraddressphone");
            String salerAccount = (String) invoiceData.get("saleraccount");
            log(String.format(ResManager.loadKDString("增值税专用发票销方信息是否完整, 发票id%1$s、发票上销售方名称%2$s、纳税人识别号%3$s、地址电话%4$s、开户行及账号%5$s", "InvoiceExecutor_33", "data-idi-core"),invoiceId, salerName, salerTaxNo, salerAddressPhone, salerAccount));
            boolean invoicePass = StringUtils.isNotEmpty(salerName) && StringUtils.isNotEmpty(salerTaxNo) && StringUtils.isNotEmpty(salerAddressPhone) && StringUtils.isNotEmpty(salerAccount);
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);

            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = true;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = false;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCompletedOfSalerInfoDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCompletedOfSalerInfoDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 增值税专用发票购方发票信息是否完整校验
     *
     * @param decision
     * @param billObj
     * @param invoiceList
     * @param invoiceImageResults
     */
    private InvoiceImageRuleResult checkCompletedOfBuyerInfo(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // Mirrors the seller check for the four buyer fields, over the same four type codes.
        if (!decision.getInvoiceConfig().isCompletedOfBuyerInfo()) {
            return null;
        }

        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A007");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("增值税专用发票购方发票信息完整", "InvoiceExecutor_16", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A007");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("增值税专用发票购方发票信息不完整", "InvoiceExecutor_15", "data-idi-core"));

        InvoiceImageRuleResult ruleResult = null;
        Boolean isRulePass = null;
        for (Map<String, Object> invoiceData : invoiceList) {
            String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
            if (!"02".equals(invoiceType) && !"2".equals(invoiceType) && !"04".equals(invoiceType) && !"4".equals(invoiceType)) {
                continue;
            }
            Long invoiceId = (Long) invoiceData.get(INVOICE_ID);
            String buyerName = (String) invoiceData.get("buyername");
            String buyerTaxNo = (String) invoiceData.get("buyertaxno");
            String buyerAddressPhone = (String) invoiceData.get("buyeraddressphone");
            String buyerAccount = (String) invoiceData.get("buyeraccount");
            log(String.format(ResManager.loadKDString("增值税专用发票购方信息是否完整, 发票id%1$s、发票上购方名称%2$s、纳税人识别号%3$s、地址电话%4$s、开户行及账号%5$s", "InvoiceExecutor_34", "data-idi-core"),invoiceId, buyerName, buyerTaxNo, buyerAddressPhone, buyerAccount));
            boolean invoicePass = StringUtils.isNotEmpty(buyerName) && StringUtils.isNotEmpty(buyerTaxNo) && StringUtils.isNotEmpty(buyerAddressPhone) && StringUtils.isNotEmpty(buyerAccount);
            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);

            if (invoicePass) {
                if (isRulePass == null) {
                    isRulePass = true;
                }
                invoiceImageResult.getRuleResults().add(ruleResultPass);
            } else {
                isRulePass = false;
                invoiceImageResult.getRuleResults().add(ruleResultFailed);
            }
        }

        if (isRulePass != null) {
            ruleResult = isRulePass ? ruleResultPass : ruleResultFailed;
            if (!isRulePass) {
                deductionGrade.deduct(decision.getInvoiceConfig().getCompletedOfBuyerInfoDeductionGradePercent());
                ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getCompletedOfBuyerInfoDeductionGradePercent());
            }
        }

        return ruleResult;
    }

    /**
     * 盖章是否完整校验
     *
     * @param decision
     * @param billObj
     * @param invoiceList
     * @param invoiceImageResults
     * @return
     */
    private InvoiceImageRuleResult checkCompletedOfStamp(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        if (!decision.getInvoiceConfig().isCompletedOfStamp()) {
            return null;
        }

        return null;
    }

    /**
     * 判断该单据下所有发票金额之和是否大于等于单据金额
     *
     * @param decision
     * @param billObj
     * @param invoiceData
     * @return
     */
    private InvoiceImageRuleResult isFullAmountOfAllInvoices(Decision decision, DynamicObject billObj, List<Map<String, Object>> invoiceData, List<InvoiceImageResult> invoiceImageResults) {

        // 发票所有的金额判断，是否足额
        if (!decision.getInvoiceConfig().isFullAmountOfAllInvoices() || StringUtils.isEmpty(decision.getInvoiceConfig().getAmountFieldName())) {
            // Skipped when the check is disabled or no amount field is configured.
            return null;
        }

        // 获取票据当前字段的值
        Object value = ExecutorHelper.getValueAndNameByName(billObj, decision.getInvoiceConfig().getAmountFieldName(), false).getValue();
        // A null, empty-list or non-BigDecimal bill value is logged, and the check returns null,
        // adding no entry and no deduction.
        if (value == null) {
            String errorMessage = ResManager.loadKDString("值为空，无法比较", "InvoiceExecutor_35", "data-idi-core");
            log(decision.getInvoiceConfig().getAmountFieldName() + errorMessage);
            return null;
        } else {
            if (value instanceof List) {
                List values = (List) value;
                if (values.isEmpty()) {
                    String errorMessage = ResManager.loadKDString("值为空，无法比较", "InvoiceExecutor_35", "data-idi-core");
                    log(decision.getInvoiceConfig().getAmountFieldName() + errorMessage);
                    return null;
                }
                // For a multi-valued field, only the first value is compared.
                value = values.get(0);
            }

            if (!(value instanceof BigDecimal)) {
                String errorMessage = ResManager.loadKDString("值为非Bigdecimal类型，无法比较", "InvoiceExecutor_36", "data-idi-core");
                log(decision.getInvoiceConfig().getAmountFieldName() + errorMessage);
                return null;
            }
        }

        BigDecimal amount = (BigDecimal) value;

        // 校验通过
        InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
        ruleResultPass.setRuleNo("A009");
        ruleResultPass.setPass(true);
        ruleResultPass.setStatus("green");
        ruleResultPass.setText(ResManager.loadKDString("发票金额大于等于源单金额", "InvoiceExecutor_17", "data-idi-core"));
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        ruleResultFailed.setRuleNo("A009");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("alarming");
        ruleResultFailed.setText(ResManager.loadKDString("发票金额小于源单金额", "InvoiceExecutor_18", "data-idi-core"));
        // This rule adds no entry to individual invoice results; only the summary object records
        // it.
        InvoiceImageRuleResult ruleResult = ruleResultPass;
        // 查询所有票据的金额信息，计算所有所有票据的金额之和
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Invoice amounts are read as strings from totalamount, and a missing or empty value
        // counts as zero. Example: a bill amount of 300 with invoices "100" and "150" gives 250,
        // which is below 300, so the rule fails. 250 against 250 passes.
        for (Map<String, Object> invoiceDatum : invoiceData) {
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            if (invoiceDatum.get("totalamount") != null) {
                String valString = (String) invoiceDatum.get("totalamount");
                if (StringUtils.isNotEmpty(valString)) {
                    invoiceAmount = new BigDecimal(valString);
                }
            }
            totalAmount = totalAmount.add(invoiceAmount);
        }
        log(String.format(ResManager.loadKDString("发票金额足额检查，单据字段%1$s，单据字段金额%2$s, 发票价税合计总额%3$s", "InvoiceExecutor_37", "data-idi-core"),decision.getInvoiceConfig().getAmountFieldName(), amount.toString(), totalAmount.toString()));
        // Only a bill amount strictly greater than the invoice sum fails.
        if (amount.compareTo(totalAmount) > 0) {
            ruleResult = ruleResultFailed;
            deductionGrade.deduct(decision.getInvoiceConfig().getFullAmountOfAllInvoicesDeductionGradePercent());
            ruleResult.deductPercentFromInt(decision.getInvoiceConfig().getFullAmountOfAllInvoicesDeductionGradePercent());
        }
           // Both figures, invoice sum first and bill amount second, are attached whether the rule
           // passed or failed.
           ruleResult.setFullAmounts(new String[]{ExecutorHelper.currencyToString(totalAmount),ExecutorHelper.currencyToString(amount)});
        return ruleResult;
    }

    /**
     * 自定义项检测
     *
     * @param decision       决策信息
     * @param billObj        单据对象
     * @param billTypeName   单据类型名称
     * @param invoiceList    票据list
     * @param invoiceImageResults
     */
    private InvoiceImageRuleResult[] customCheck(Decision decision, DynamicObject billObj, String billTypeName, List<Map<String, Object>> invoiceList, List<InvoiceImageResult> invoiceImageResults) {
        // Runs user-defined script rules for each configured invoice type. For each rule it finds
        // which bill entry and invoice fields the script uses, and builds a DynamicObject of the
        // invoice type for each matching invoice. The script then runs once per bill entry row
        // and, when item fields are used, once per item row. Returns one summary per rule that
        // matched, or null with no custom list.
        List<InvoiceConfigCustom> customs = decision.getInvoiceConfig().getCustomList();
        if (customs == null || customs.size() == 0) {
            return null;
        }

        // 结果list
        List<InvoiceImageRuleResult> results = new ArrayList<>();
        // 单据的DynamicObjectType
        DynamicObjectType billObjectType = EntityMetadataCache.getDataEntityType(billTypeName);
        // 用来求和，避免重复计算
        Map<String, BigDecimal> propSumMap = new HashMap<>();
        // 自定义规则编号序号
        int index = 0;
        for (InvoiceConfigCustom custom : customs) {
            if (custom.getRuleList() == null || custom.getRuleList().isEmpty()) {
                continue;
            }
            // 发票对应的DynamicObjectType
            DynamicObjectType invoiceObjectType = EntityMetadataCache.getDataEntityType(custom.getInvoiceType());
            for (InvoiceDecisionRule rule : custom.getRuleList()) {
                // A rule without a condition always matches.
                String script = "1 == 1"; // 默认通过
                if (rule.getCondition() != null) {
                    script = rule.getCondition().getScript();
                }
                // Rules are numbered across all customs in order by appending the index to "C00":
                // the first rule is C000, the eleventh C0010.
                String ruleNo = "C00" + index++;
                // 校验通过
                InvoiceImageRuleResult ruleResultPass = new InvoiceImageRuleResult();
                ruleResultPass.setRuleNo(ruleNo);
                ruleResultPass.setPass(true);
                ruleResultPass.setStatus(rule.getDecisionStatus());
                ruleResultPass.setText(rule.getShowWords());
                // 校验失败
                InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
                ruleResultFailed.setRuleNo(ruleNo);
                ruleResultFailed.setPass(false);
                ruleResultFailed.setStatus(rule.getDecisionStatus());
                // The pass and fail objects differ only in the pass flag. Which one is used
                // depends on rule.isPass, not on the script's outcome.
                ruleResultFailed.setText(rule.getShowWords());

                if (StringUtils.isNotEmpty(script)) {
                    // With the bill type as both arguments, this yields the bill fields the script
                    // uses, without their "<bill>_billObj." prefix.
                    Set<String> billPropSet = extractKeys(script, billTypeName, billTypeName);
                    // 单据分录行数，默认1
                    int entrySize = 1;
                    Set<String> entryVars = new HashSet<>();
                    for (String propName : billPropSet) {
                        String[] props = propName.split("\\.");
                        // A dotted name whose first part is a collection property of the bill is
                        // an entry field. The script then runs once per row of that entry.
                        if (props.length >= 2) {
                            String billEntryName = props[0];
                            DynamicProperty property = billObjectType.getProperty(billEntryName);
                            if (property instanceof ICollectionProperty) {

                                // A script may use only one bill entry; a second one stops the run
                                // with a business exception.
                                if (!entryVars.contains(billEntryName) && entryVars.size() > 0) {
                                    throw new KDBizException(ResManager.loadKDString("表达式中包括多个分录字段", "InvoiceExecutor_38", "data-idi-core"));
                                }
                                if (entryVars.add(billEntryName)) {
                                    entrySize = billObj.getDynamicObjectCollection(billEntryName).size();
                                }
                            }
                        }
                    }


                    Boolean isRulePass = null;
                    // Invoice fields used by the script, with the "<invoice type>_billObj." prefix
                    // removed, for example "totalamount" or "items.x".
                    Set<String> invoiceKeys = extractKeys(script, custom.getInvoiceType(), billTypeName);
                    // 发票字段，判断是字符串，日期或者金额
                    Map<String, String> invoicePropTypeMap = new HashMap<>(invoiceKeys.size());
                    Map<String, String> invoiceEntryPropTypeMap = new HashMap<>(invoiceKeys.size());
                    // 表体字段
                    Set<String> invoiceEntryVars = new HashSet<>(2);

                    if (!invoiceKeys.isEmpty()) {
                        for (String propName : invoiceKeys) {
                            DynamicProperty property;
                            Map<String, String> propTypeMap;
                            String fieldName = propName;
                            // Fields under "items." are typed by the item entry's properties and
                            // stored without the prefix; all other fields are typed by the invoice
                            // entity. Decimal properties map to N, date-time properties to D, and
                            // everything else to S. convertData uses these codes.
                            if (propName.contains(DETAILITEM + ".")) {
                                fieldName = propName.substring(DETAILITEM.length() + 1);
                                EntryProp entryType = (EntryProp) invoiceObjectType.getProperty(DETAILITEM);
                                property = entryType._collectionItemPropertyType.getProperty(fieldName);
                                propTypeMap = invoiceEntryPropTypeMap;
                                invoiceEntryVars.add(DETAILITEM);
                            } else {
                                property = invoiceObjectType.getProperty(propName);
                                propTypeMap = invoicePropTypeMap;
                            }
                            if (property instanceof DecimalProp) {
                                propTypeMap.put(fieldName, "N");
                            } else if (property instanceof DateTimeProp) {
                                propTypeMap.put(fieldName, "D");
                            } else {
                                propTypeMap.put(fieldName, "S");
                            }
                        }
                    }
                    // Shared by all invoices for this rule: any script run that does not return
                    // true clears it for the whole rule.
                    boolean allCheckTrue = true;
                    for (Map<String, Object> invoiceData : invoiceList) {
                        String invoiceType = (String) invoiceData.get(INVOICE_TYPE);
                        // Only invoices whose type code matches the custom's invoice entity are
                        // tested.
                        boolean isTrue = this.isEqualInvoiceType(custom.getInvoiceType(), invoiceType);
                        if (isTrue) {
                            Long invoiceId = (Long) invoiceData.get("invoiceid");

                            Map<String, Object> ctx = new HashMap<>(2);
                            // 发票对象
                            DynamicObject invoiceObj = new DynamicObject(invoiceObjectType);
                            // The script sees the bill under "<bill type>_billObj". It sees the
                            // invoice under "<invoice type>_billObj" only when it uses invoice
                            // fields.
                            ctx.put(billTypeName + "_billObj", billObj);
                            int invoiceEntrySize = 0;
                            if (!invoiceKeys.isEmpty()) {
                                // 给动态对象设置值
                                Set<String> headInvoiceKeys = invoicePropTypeMap.keySet();
                                for (String key : headInvoiceKeys) {
                                    // The two aggregate fields are computed across invoices and
                                    // cached in propSumMap, which all rules of this call share.
                                    if (ALLINVOICETOTALAMOUNT.equals(key) || ALLTYPETOTALAMOUNT.equals(key)){
                                        invoiceObj.set(key, calculateAndStoreSum(custom.getInvoiceType(), key, invoiceList, propSumMap));
                                        continue;
                                    }
                                    Object value = invoiceData.get(key);
                                    if (value != null) {
                                        invoiceObj.set(key,convertData(value, key,invoicePropTypeMap));
                                    }
                                }
                                // 设置分录数据
                                if (!invoiceEntryPropTypeMap.isEmpty() ) {
                                    // Each item map becomes a new row of the invoice object's
                                    // items collection. The number of item rows sets how many
                                    // times the script runs per bill entry row.
                                    List<Map<String, Object>> itemList = (List<Map<String, Object>>) invoiceData.get(DETAILITEM);
                                    if (!CollectionUtils.isEmpty(itemList)) {
                                        Set<String> entryInvoiceKeys = invoiceEntryPropTypeMap.keySet();
                                        // 销货清单的条数
                                        invoiceEntrySize = itemList.size();
                                        DynamicObjectCollection itemEntry = invoiceObj.getDynamicObjectCollection(DETAILITEM);
                                        for (Map<String, Object> entryRowMap : itemList) {
                                            DynamicObject entryObj = itemEntry.addNew();
                                            for (String entryInvoiceKey : entryInvoiceKeys) {
                                                entryObj.set(entryInvoiceKey,convertData(entryRowMap.get(entryInvoiceKey),entryInvoiceKey,invoiceEntryPropTypeMap));
                                            }
                                        }
                                    }
                                }
                                ctx.put(custom.getInvoiceType() + "_billObj", invoiceObj);
                            }

                            InvoiceImageResult invoiceImageResult = getInvoiceImageResult(invoiceId, invoiceImageResults);
                            // 脚本是否满足
                            boolean scriptPass = false;
                            // 按单据分录逐行执行脚本
                            for (int i = 0; i < entrySize; i++) {
                                // With no bill entry in the script, entrySize stays 1. With one,
                                // it is that entry's row count, and 0 rows means the script never
                                // runs.
                                String executeScript = script;
                                if (entryVars.size() > 0) {
                                    // ScriptUtils rewrites the entry references in the script to
                                    // point at row i.
                                    executeScript = ScriptUtils.setEntryIndex(executeScript, billTypeName, entryVars, i);
                                }
                                // When the script uses item fields but the invoice has no items,
                                // neither branch runs, so that invoice cannot match.
                                if (invoiceEntrySize > 0) {
                                    for (int invoiceEntryInvoiceIndex = 0; invoiceEntryInvoiceIndex < invoiceEntrySize; invoiceEntryInvoiceIndex++) {
                                        String executeEntryScript = ScriptUtils.setEntryIndex(executeScript, custom.getInvoiceType(), invoiceEntryVars, invoiceEntryInvoiceIndex);

                                        log(String.format(ResManager.loadKDString("执行票据检测自定义项%1$s, 脚本%2$s,", "InvoiceExecutor_39", "data-idi-core"),custom.getInvoiceType(), executeScript));
                                        // 检测脚本
                                        Object scriptResult = ScriptFormIdHandler.runScript(billTypeName, custom.getInvoiceType(), ctx, executeEntryScript);
                                        log(String.format(ResManager.loadKDString("执行票据检测自定义项%1$s, 发id%2$s,脚本%3$s, 结果%4$s", "InvoiceExecutor_40", "data-idi-core"),custom.getInvoiceType(), invoiceId, executeScript,String.valueOf(scriptResult)));
                                        // The first true result marks the invoice as matched.
                                        // Unless showAllCheckTrue is set, the remaining item rows,
                                        // and through the break below the remaining bill rows, are
                                        // skipped.
                                        if (scriptResult != null && (boolean) scriptResult) {
                                            scriptPass = true;
                                            if(!rule.isShowAllCheckTrue()){
                                                break;
                                            }
                                        }
                                        else
                                            allCheckTrue = false;
                                    }
                                    if(scriptPass && !rule.isShowAllCheckTrue()){
                                        break;
                                    }
                                } else if (invoiceEntryPropTypeMap.isEmpty()) {
                                    log(String.format(ResManager.loadKDString("执行票据检测自定义项%1$s, 脚本%2$s,", "InvoiceExecutor_39", "data-idi-core"),custom.getInvoiceType(), executeScript));
                                    // 检测脚本
                                    Object scriptResult = ScriptFormIdHandler.runScript(billTypeName, custom.getInvoiceType(), ctx, executeScript);
                                    log(String.format(ResManager.loadKDString("执行票据检测自定义项%1$s, 发id%2$s,脚本%3$s, 结果%4$s", "InvoiceExecutor_40", "data-idi-core"),custom.getInvoiceType(), invoiceId, executeScript,String.valueOf(scriptResult)));
                                    if (scriptResult != null && (boolean) scriptResult) {
                                        scriptPass = true;
                                        if(!rule.isShowAllCheckTrue()){
                                            break;
                                        }
                                    }
                                    else
                                        allCheckTrue = false;
                                }
                            }
                            // Only logs. An invoice with no runs is already left unmatched, since
                            // scriptPass stays false.
                            if (entryVars.size() > 0 && entrySize <= 0) {
                                log(String.format(ResManager.loadKDString("执行票据检测自定义项%1$s,脚本%2$s, 中包括单据分录字段，但分录的行数为0,执行结果为不满足", "InvoiceExecutor_41", "data-idi-core"),custom.getInvoiceType(),script));
                            }

                            if (!invoiceEntryPropTypeMap.isEmpty() && invoiceEntrySize <= 0) {
                                log(String.format(ResManager.loadKDString("执行票据检测自定义项%1$s,脚本%2$s, 中包括销货清单字段，但销货清单的行数为0,执行结果为不满足", "InvoiceExecutor_44", "data-idi-core"),custom.getInvoiceType(),script));
                            }
                            // A matched invoice gets the object chosen by rule.isPass. Unmatched
                            // invoices get no entry for this rule.
                            if (scriptPass) {
                                invoiceImageResult.getRuleResults().add(rule.isPass() ? ruleResultPass : ruleResultFailed);
                                isRulePass = true;
                            }
                        }
                    }
                    // The summary goes into results only when showAllCheckTrue is off, or when it
                    // is on and every run returned true. The deduction applies whenever any
                    // invoice matched.
                    if ((isRulePass != null) && isRulePass) {
                        InvoiceImageRuleResult ruleResult = rule.isPass() ? ruleResultPass : ruleResultFailed;
                        if ((rule.isShowAllCheckTrue() && allCheckTrue) || !rule.isShowAllCheckTrue())
                            results.add(ruleResult);
                        deductionGrade.deduct(rule.getDeductionGradePercent());
                        ruleResult.deductPercentFromInt(rule.getDeductionGradePercent());
                    }
                }
            }
        }
        return results.toArray(new InvoiceImageRuleResult[]{});
    }

    /**
     * Converts a value by the code stored for its key: N to BigDecimal, D to a Date through
     * convertToDate, and anything else unchanged. A null value stays null.
     */
    private Object convertData(Object value,String key,Map<String, String> propTypeMap) {
        if(null == value)
            return null;
        switch (propTypeMap.get(key)) {
            case "N":
                return convertToBigDecimal(value);
            case "D":
                return convertToDate((String) value);
            default:
                return value;
        }
    }

    /**
     * allinvoicetotalamount adds up totalamount over every invoice; alltypetotalamount adds up
     * only invoices of the rule's type. Each sum is cached under "<type>_<field>", such as
     * "ALL_allinvoicetotalamount". Example: a taxi invoice of 30 and a train ticket of 50 give 80
     * for the all-invoice sum, and 30 for alltypetotalamount under idi_taxiinvoice.
     */
    private BigDecimal calculateAndStoreSum(String ruleInvoiceType, String propName, List<Map<String, Object>> invoiceList, Map<String, BigDecimal> propSumMap) {
        if (ALLINVOICETOTALAMOUNT.equals(propName)) {
            ruleInvoiceType = ALL_INVOICE_TYPE;
        }
        String key = ruleInvoiceType + "_" + propName;
        if(!propSumMap.containsKey(key)){
            BigDecimal sum = BigDecimal.ZERO;
            boolean isTrue = true;
            for (Map<String, Object> invoiceData : invoiceList) {
                if (!ALL_INVOICE_TYPE.equals(ruleInvoiceType)) {
                    String invoiceTypeData = (String) invoiceData.get(INVOICE_TYPE);
                    isTrue = isEqualInvoiceType(ruleInvoiceType, invoiceTypeData);
                }
                if (isTrue) {
                    // A missing amount counts as zero.
                    BigDecimal totalAmount = convertToBigDecimal(invoiceData.get(TOTALAMOUNT));
                    sum = sum.add(totalAmount);
                }
            }
            propSumMap.put(key, sum);
        }
        return propSumMap.get(key);
    }

    /**
     * Tries yyyyMMdd first. On failure it replaces slashes with dashes and tries yyyy-MM-dd,
     * returning null if that also fails.
     */
    private static Date convertToDate(String dateStr) {
        Date date1 = null;
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
        try {
            date1 = dateformat.parse(dateStr);
        } catch (ParseException ignore) {
            dateStr = dateStr.replaceAll("/", "-");
            dateformat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                date1 = dateformat.parse(dateStr);
            } catch (ParseException e) {
            }
        }
        return date1;
    }

    /**
     * Null gives zero. Any other non-BigDecimal value is converted through its string form, so a
     * non-numeric string throws NumberFormatException.
     */
    private static BigDecimal convertToBigDecimal(Object param) {
        if (param == null) {
            return BigDecimal.ZERO;
        } else if (param instanceof BigDecimal) {
            return (BigDecimal) param;
        } else if (param instanceof String) {
            return new BigDecimal((String) param);
        } else {
            return new BigDecimal(param.toString());
        }
    }

    /**
     * Maps an invoice entity name to the type codes it covers. Several types accept both one- and
     * two-digit codes, such as "8" and "08". An empty code, or an entity name not listed, gives
     * false.
     */
    private boolean isEqualInvoiceType(String ruleInvoiceType, String invoiceType) {
        if (StringUtils.isEmpty(invoiceType)) {
            return false;
        }
        switch (ruleInvoiceType) {
            case "idi_aircraftinvoice":
                // 航空运输电子客票行程单
                return "10".equals(invoiceType);
            case "idi_commonprintedinvoic":
                // 通用机打发票
                return "07".equals(invoiceType) || "7".equals(invoiceType);
            case "idi_otherinvoice":
                // 其他发票
                return "11".equals(invoiceType);
            case "idi_passengerinvoice":
                // 客运发票
                return "16".equals(invoiceType);
            case "idi_quotainvoice":
                // 定额发票
                return "14".equals(invoiceType);
            case "idi_shippinginvoice":
                // 船票
                return "20".equals(invoiceType);
            case "idi_taxiinvoice":
                // 出租车发票
                return "08".equals(invoiceType) || "8".equals(invoiceType);
            case "idi_traininvoice":
                // 火车票
                return "09".equals(invoiceType) || "9".equals(invoiceType);
            case "idi_usedcarinvoice":
                // 二手车销售统一发票
                return "13".equals(invoiceType);
            case "idi_vatinvoice_com":
                // 增值税普通发票
                return "01".equals(invoiceType) || "03".equals(invoiceType) || "05".equals(invoiceType) || "1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType);
            case "idi_vatinvoice_spe":
                // 增值税专用发票
                return "02".equals(invoiceType) || "04".equals(invoiceType) || "2".equals(invoiceType) || "4".equals(invoiceType);
            case "idi_vehicleinvoice":
                // 机动车发票
                return "12".equals(invoiceType);
            case "idi_passinginvoice":
                // 过路过桥费票
                return "17".equals(invoiceType);
            case "idi_eleinvoice_com":
                // 电子发票（普通发票）
                return "26".equals(invoiceType);
            case "idi_eleinvoice_spe":
                // 电子发票（增值税专用发票）
                return "27".equals(invoiceType);
        }
        return false;
    }


    /**
     * 提取表达式中的语句
     *
     * @param script
     * @return
     */
    private Set<String> extractKeys(String script, String invoiceType, String billEntity) {
        // invoice使用
        invoiceType = invoiceType + "_billObj.";
        // Asks ScriptFormIdHandler for every variable in the script, then keeps those starting
        // with "<type>_billObj." and strips that prefix. Example: for idi_taxiinvoice,
        // "idi_taxiinvoice_billObj.totalamount" yields "totalamount".
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{billEntity});
        Set<String> invoiceKeys = new HashSet<>();
        for (String var : vars) {
            if (var.startsWith(invoiceType)) {
                invoiceKeys.add(var.substring(invoiceType.length()));
            }
        }

        return invoiceKeys;
    }

    /**
     * Reads ftaxregnum for the organisation with this id from bos_org, using the first returned
     * row, so a matching row must exist.
     */
    public String getOrgData(Object orgId) {
        QFilter qfilter = new QFilter("id", "=", orgId);
        DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "ffirmname,ftaxregnum", new QFilter[]{qfilter});
        return col.get(0).getString("ftaxregnum");
    }

    /**
     * Reads ffirmname for the organisation with this id from bos_org, using the first returned
     * row, so a matching row must exist.
     */
    public String getOrgName(Object orgId) {
        QFilter qfilter = new QFilter("id", "=", orgId);
        DynamicObjectCollection col = QueryServiceHelper.query("bos_org", "ffirmname,ftaxregnum", new QFilter[]{qfilter});
        return col.get(0).getString("ffirmname");
    }

    /**
     * 查询发票信息
     *
     * @param dynamicObjBill
     * @param ocrInvoiceFilter
     * @param costCompanyField
     * @param context
     * @return
     */
    private List<Map<String, Object>> queryInvoiceData(DynamicObject dynamicObjBill, QFilter ocrInvoiceFilter, String costCompanyField, SchemaContext context) {
        // 优先读取已保存的发票信息，没有则调用发票拉取接口拉取数据
        List<Map<String, Object>> values = new ArrayList<>();
        // Chooses one of three sources. If bos_invoice holds rows for this bill within the OCR
        // filter, those stored rows are read. Otherwise invoices are pulled from the remote
        // invoice service or, with the cloud switch on, through IDIInvoiceCloudHelper, which also
        // supplies repeatInvoiceList.
        String entityNumber;
        String billIdStr = String.valueOf(dynamicObjBill.getPkValue());
        QFilter filter = new QFilter(BILLID, "=", billIdStr);
        entityNumber = "";
        QFilter[] bosFilter = ocrInvoiceFilter != null ? new QFilter[]{filter, ocrInvoiceFilter} : new QFilter[]{filter};
        if (QueryServiceHelper.exists("bos_invoice", bosFilter)) {
            entityNumber = "bos_invoice";
        }

        if (StringUtils.isNotEmpty(entityNumber)) {
            // Stored invoices of type 11, listed as "other invoices" in isEqualInvoiceType, are
            // left out.
            QFilter typeFilter = new QFilter(INVOICE_TYPE, "!=", "11");
            QFilter[] qFilters = "bos_invoice".equalsIgnoreCase(entityNumber) && ocrInvoiceFilter != null ? new QFilter[]{filter, typeFilter, ocrInvoiceFilter} : new QFilter[]{filter, typeFilter};
            // queryBillInvoice fills values first; queryInvoiceItems then attaches item rows to
            // those same maps.
            this.queryBillInvoice(entityNumber, qFilters, values);
            this.queryInvoiceItems(entityNumber, values);
        } else {
            // 根据是否使用发票云智能查验，构建不同数据源
            if (!useInvoiceCloud) {
                try {
                    IExternalApiAbutment<InvoicePiaoZoneParam, List<DynamicObject>> invoicePiaoZoneApiAbutment = new InvoicePiaoZoneApiAbutmentImpl();

                    AdditionalConfig config = new AdditionalConfig(dynamicObjBill, costCompanyField);

                    // The service address is resolved under the key FPY_URL, with the bill and
                    // cost-company field passed in the config.
                    UrlParam urlParam = invoicePiaoZoneApiAbutment.getUrlParam("FPY_URL", config);

                    InvoicePiaoZoneParam invoicePiaoZoneParam = new InvoicePiaoZoneParam(dynamicObjBill.getPkValue(),
                            context.getEntityType());

                    String invoiceResultStr = invoicePiaoZoneApiAbutment.apiAction(urlParam, invoicePiaoZoneParam);

                    List<DynamicObject> invoiceList = invoicePiaoZoneApiAbutment.parseResult(invoiceResultStr,
                            invoicePiaoZoneParam);
                    // When the service returns no invoices, nothing is saved and values stays
                    // empty.
                    if (!CollectionUtils.isEmpty(invoiceList)) {
                        // 先删除原有发票信息，然后重新保存合规的发票信息
                        // 非单审，直接保存发票信息
                        if (!context.isBillControl()) {
                            // Without bill control, the bill's idi_invoice rows are replaced
                            // synchronously: the old ones are deleted before the new ones are
                            // saved.
                            DeleteServiceHelper.delete("idi_invoice", new QFilter[]{new QFilter(BILLID, "in", billIdStr)});
                            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[]{}));
                        }
                        // 单据可能被删除，校验单据是否存在
                        else if (dynamicObjBill.getPkValue() != null && QueryServiceHelper.exists(context.getEntityType(), dynamicObjBill.getPkValue())) {
                            // 单审，发送MQ消息，异步保存发票数据
                            IDIMqMessagePublisher.sendSaveInvoiceAction(context.getEntityType(), billIdStr, invoiceResultStr);
                        }
                        // The returned maps come from the parsed objects, whichever way they are
                        // persisted.
                        values = InvoiceParser.convertInvoiceMap(invoiceList);
                    }
                }catch (Exception e){
                    // Any failure is logged and rethrown as a business exception. Only the missing
                    // cost-company message passes through; all others become the generic
                    // parse-failure text.
                    SchemaExecutorLogger.error(ResManager.loadKDString("发票信息解析失败", "InvoiceExecutor_0", "data-idi-core"), e);
                    String message = ResManager.loadKDString("找不到费用承担公司信息", "IDIInvoicePiaoZoneHelper_16", "data-idi-core");
                    if(!message.equals(e.getMessage())){
                        message = ResManager.loadKDString("发票信息解析失败", "InvoiceExecutor_0", "data-idi-core");
                    }
                    throw new KDBizException(message);
                }
            }
            else{
                // The helper returns invoices under invoiceData and repeat records under
                // repeatData. The repeat records are kept in the field for checkDuplicate.
                Map<String,Object> dataMap = IDIInvoiceCloudHelper.queryInvoice(dynamicObjBill);
                List<DynamicObject> successInvoiceList = (List<DynamicObject>)dataMap.get("invoiceData");
                repeatInvoiceList = (Map<String,List<IDIInvoiceCloudHelper.RepeatInvoiceInfo>>)dataMap.get("repeatData");
                if (!CollectionUtils.isEmpty(successInvoiceList)) {
                    values = InvoiceParser.convertInvoiceMap(successInvoiceList);
                }
            }
        }
        return values;
    }

    /**
     * 查询发票明细数据
     *
     * @param entityNumber
     * @param values
     */
    private void queryInvoiceItems(String entityNumber, List<Map<String, Object>> values) {
        // 发票分录信息放入对应的发票数据
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        // Relies on rows sorted by invoice id, then item index: a new id starts a fresh items list
        // on that invoice's map, and a new index starts a fresh row map. Each database row holds
        // one key and value of one item row. Example: rows (7,0,name,a), (7,0,qty,2), (7,1,name,b)
        // give items [{name:a, qty:2}, {name:b}] on invoice 7.
        List<Object> invoiceIdList = new ArrayList<>(values.size());
        Map<Long, Map<String, Object>> invoiceIdToMap = new HashMap<>(values.size());
        for (Map<String, Object> valueMap : values) {
            invoiceIdList.add(valueMap.get(INVOICE_ID));
            invoiceIdToMap.put((Long) valueMap.get(INVOICE_ID), valueMap);
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.InvoiceExecutor.queryInvoiceItems", entityNumber, "id,entryentity.invoiceentryindex,entryentity.invoiceentrykey,entryentity.invoiceentryvalue", new QFilter[]{new QFilter("id", "in", invoiceIdList)}, "id,entryentity.invoiceentryindex")) {
            if (dataSet != null) {
                long invoiceId = 0;
                int rowIndex = -1;
                List<Map<String, Object>> itemList = new ArrayList<>(3);
                Map<String, Object> rowMap = new HashMap<>(15);
                for (Row row : dataSet) {
                    // An invoiceId of 0 means no row has been read yet.
                    if ((invoiceId == 0) || (row.getLong("id") != invoiceId)) {
                        invoiceId = row.getLong("id");
                        // Every returned id is in invoiceIdToMap because the query filters on
                        // exactly those ids.
                        Map<String, Object> invoiceMap = invoiceIdToMap.get(invoiceId);
                        itemList = new ArrayList<>(3);
                        invoiceMap.put(DETAILITEM, itemList);
                        rowIndex = -1;
                    }
                    Integer entryIndex = row.getInteger("entryentity.invoiceentryindex");
                    // an invoice without item rows gives one row with empty item columns
                    if (entryIndex == null) {
                        continue;
                    }
                    int index = entryIndex;
                    if (rowIndex != index) {
                        rowMap = new HashMap<>(15);
                        itemList.add(rowMap);
                        rowIndex = index;
                    }
                    String key = row.getString("entryentity.invoiceentrykey");
                    Object value = row.get("entryentity.invoiceentryvalue");
                    if (null == key) {
                        continue;
                    }
                    // Keys are lowercased with a fixed locale, so the result does not depend on
                    // the server's default locale.
                    key = key.toLowerCase(Locale.ENGLISH);
                    // An item's taxamount is stored under the key itemtaxamount.
                    if ("taxamount".equals(key)) {
                        key = "itemtaxamount";
                    }
                    rowMap.put(key, value);
                }
            }
        }
    }

    /**
     * 查询发票列表数据
     *
     * @param entityNumber
     * @param qFilters
     * @param values
     */
    private void queryBillInvoice(String entityNumber, QFilter[] qFilters, List<Map<String, Object>> values) {
        // Builds one map per invoice from rows sorted by id. The first row of an id supplies the
        // fixed columns, and every row adds one key/value pair from entrykeyvalue under its
        // lowercased key.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.InvoiceExecutor", entityNumber, "id,invoicecode,invoiceno,invoicetype,imagenumber,imagepage,indexfield,entrykeyvalue.invoicekey,entrykeyvalue.invoicevalue", qFilters, "id")) {
            if (dataSet != null) {
                long invoiceId = 0;
                Map<String, Object> invoiceMap = new HashMap<>();
                for (Row row : dataSet) {
                    if ((invoiceId == 0) || (row.getLong("id") != invoiceId)) {
                        invoiceMap = new HashMap<>();
                        invoiceId = row.getLong("id");
                        invoiceMap.put(INVOICE_ID, invoiceId);
                        invoiceMap.put(INVOICE_NO, row.getString(INVOICE_NO));
                        invoiceMap.put(IMAGE_NO, row.getString(IMAGE_NO));
                        if (StringUtils.isNotEmpty(row.getString(IMAGE_PAGE))) {
                            // The page is stored shifted up by one, so "0" becomes "1". Later
                            // checks copy this value unchanged.
                            invoiceMap.put(IMAGE_PAGE, String.valueOf(Integer.parseInt(row.getString(IMAGE_PAGE)) + 1));
                        } else {
                            invoiceMap.put(IMAGE_PAGE, "");
                        }
                        invoiceMap.put(INVOICE_TYPE, row.getString(INVOICE_TYPE));
                        invoiceMap.put(INVOICE_CODE, row.getString(INVOICE_CODE));
                        invoiceMap.put(DUPLICATEFIELD,row.getString(DUPLICATEFIELD));
                        values.add(invoiceMap);
                    }
                    String invoiceKey = row.getString("entrykeyvalue.invoicekey");
                    Object invoiceValue = row.get("entrykeyvalue.invoicevalue");

                    // A pair whose key is invoicetype is ignored, so the column value stored above
                    // is kept.
                    if ((invoiceKey != null) && (invoiceValue != null) && !INVOICE_TYPE.equals(invoiceKey.toLowerCase(Locale.ENGLISH))) {
                        invoiceMap.put(invoiceKey.toLowerCase(Locale.ENGLISH), invoiceValue);
                    }
                }
            }
        }
    }

    /**
     * 记录日志
     *
     * @param message
     */
    private void log(String message) {
        // Every diagnostic message from this executor is written at error level.
        SchemaExecutorLogger.error(message);
    }

    /**
     * 获取识别失败的发票数据
     *
     * @return
     */
    private Map<String, List<InvoiceFailureEntity>> getFailureInvoiceData(String billId) {
        // Groups the bill's recognition failures by error code, after mapping each stored code
        // through InvoiceCloudCodeType. Within a code group, an invoice number already present is
        // not added again. Example: two rows with the same mapped code and number 11 give one
        // entry; numbers 11 and 12 give two.
        Map<String, List<InvoiceFailureEntity>> resultMap = new HashMap<>();
        // The bill id must be numeric, or Long.valueOf throws.
        QFilter filter = new QFilter("billid", "=", Long.valueOf(billId));
        // 从发票维护表中读取发票信息
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.InvoiceExecutor", "task_invoicemaintain", "imagenumber,invoiceno,errorcode", new QFilter[]{filter}, "id desc")){
            if (dataSet != null) {
                for (Row row : dataSet) {
                    String errorCode = row.getString("errorcode");
                    //封装invoiceFailureEntity对象
                    InvoiceFailureEntity invoiceFailureEntity = new InvoiceFailureEntity();
                    invoiceFailureEntity.setImageNumber(row.getString("imagenumber"));
                    invoiceFailureEntity.setInvoiceNo(row.getString("invoiceno"));
                    List<InvoiceFailureEntity> invoiceFailureEntityList = null;
                    String enumErrorCodeKey = InvoiceCloudCodeType.typeToCloudCodeType(errorCode).getErrorCode();
                    if (resultMap.get(enumErrorCodeKey) != null) {
                        invoiceFailureEntityList = resultMap.get(enumErrorCodeKey);
                        boolean existFlag = false;
                        for (InvoiceFailureEntity entity : invoiceFailureEntityList) {
                            if (entity.getInvoiceNo().equals(row.getString("invoiceno"))) {
                                existFlag = true;
                            }
                        }
                        // 如果不存在相同发票则添加，防止重复发票
                        if (!existFlag) {
                            invoiceFailureEntityList.add(invoiceFailureEntity);
                        }
                    } else {
                        // resultMap 中没有该错误码的数据时，新建列表存储
                        invoiceFailureEntityList = new ArrayList<>();
                        invoiceFailureEntityList.add(invoiceFailureEntity);
                    }
                    // Runs for every row. For a code already in the map, it stores the same list
                    // again.
                    resultMap.put(enumErrorCodeKey, invoiceFailureEntityList);
                }
            }
        }
        return resultMap;
    }

    /**
     * 创建识别失败发票的提示结果
     */
    private InvoiceImageRuleResult createFailureInvoiceMessage() {
        // 校验失败
        InvoiceImageRuleResult ruleResultFailed = new InvoiceImageRuleResult();
        // Status "none", and no deduction percent is set. execute adds this in place of the amount
        // check when failures exist.
        ruleResultFailed.setRuleNo("A010");
        ruleResultFailed.setPass(false);
        ruleResultFailed.setStatus("none");
        ruleResultFailed.setText(ResManager.loadKDString("识别失败的发票信息", "InvoiceExecutor_20", "data-idi-core"));
        return ruleResultFailed;
    }
}
