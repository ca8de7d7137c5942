/*
 * Runs one configured statistics decision against a target bill type and returns a table of values
 * for display. The execute method splits the decision's filter rows into value filters and an
 * optional "last time / last three times" marker, then builds a QFilter. With the marker,
 * processData4Lastmode loads the newest one or three bills and renders selected fields as text,
 * links or chat entries. Without it, processData4Dim streams query rows through a list of ICalcFun
 * aggregators that write into ProcessResult accumulators, either one per dimension value or a
 * single one per header mode. Both paths fill a StatisticsResult whose first column is reserved,
 * and execute then adds a matching title list.
 */
package kd.data.idi.engine;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.StatisticsResult;

/**
 * 分析数据
 */
public class StatisticsExecutor implements DecisionExecutor {
    /**
     * Returns null when the decision has no statistics configuration; otherwise returns a result
     * with status "green", or throws KDBizException when no value filter row is left after
     * parsing.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        // 获取配置
        if (decision.getStatisticsConfig() == null) {
            return null;
        }
        StatisticsConfig statisticsConfig = decision.getStatisticsConfig();

        IDICondition condition = statisticsConfig.getCondition();
        // 处理过滤条件
        DynamicObject srcBillObj = context.getSelfBill();
        // lastCompareType and datePropName are set together and only by a LASTTIME or
        // LASTTHREETIMES row; if several such rows exist, the last one seen wins.
        String lastCompareType = null;
        FilterCondition valueFilterCondition = new FilterCondition();
        List<SimpleFilterRow> rows = condition.getFilterCondition().getFilterRow();
        String datePropName = null;
        for (SimpleFilterRow filterRow : rows) {
            boolean isValueFilter = true;
            // For a field-equal row, the helper decides from the current bill whether the row is
            // kept as a value filter; its false result drops the row.
            if (CompareTypeEnum.FIELDEQUAL.getId().equals(filterRow.getCompareType())) {
                isValueFilter = ExecutorHelper.parseFieldEqualCondition(filterRow, srcBillObj);
            } else if (StatisticsConfig.LASTTIME.equals(filterRow.getCompareType())
                    || StatisticsConfig.LASTTHREETIMES.equals(filterRow.getCompareType())
            ) {
                // The "last" rows are not query conditions: they only select processData4Lastmode
                // and name the date field used to order bills newest first.
                isValueFilter = false;
                lastCompareType = filterRow.getCompareType();
                datePropName = filterRow.getFieldName();
            } else {
                // Every other compare type goes through date/time parsing and is then kept as a
                // value filter.
                ExecutorHelper.parseDateTimeCondition(filterRow);
            }
            if (isValueFilter) {
                valueFilterCondition.addFilterRow(filterRow);
            }
        }
        // 组装qfilter
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        // At least one value filter row is required, so a configuration made only of "last" rows
        // falls through to the exception below.
        if (!valueFilterCondition.getFilterRow().isEmpty()) {
            FilterBuilder filterBuilder = new FilterBuilder(targetType, valueFilterCondition);
            filterBuilder.buildFilter(false);
            QFilter filter = filterBuilder.getQFilter();
            StatisticsResult statisticsResult;
            // The "last" mode takes priority over the configured dimension statistics; the two are
            // never combined.
            if (lastCompareType != null) {
                statisticsResult = processData4Lastmode(context, statisticsConfig, filter, lastCompareType, datePropName);
            } else {
                // 处理数据
                statisticsResult = processData4Dim(context, statisticsConfig, filter);
            }

            // title
            List<String> titleList = new ArrayList<>(statisticsConfig.getProcessConfigList().size());

            // Both branches put one null title first, matching the reserved first cell of every
            // data row; only the head mode flag differs.
            if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
                // 维度列的标题填null
                titleList.add(null);
                statisticsResult.setHeadMode(false);
            } else {
                titleList.add(null);
                statisticsResult.setHeadMode(true);
            }

            // One title per process config, in config order, so titles line up with the value
            // columns written by both processing methods.
            for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
                if (StringUtils.isEmpty(processConfig.getDisplayName())) {
                    titleList.add(ExecutorHelper.getFullName(targetType, processConfig.getPropName()));
                } else {
                    titleList.add(processConfig.getDisplayName());
                }
            }
            statisticsResult.setTitleList(titleList);

            // 返回结果
            DecisionResult decisionResult = new DecisionResult();
            decisionResult.setDecision(decision);
            decisionResult.setStatus("green");
            decisionResult.setStatisticsResult(statisticsResult);

            return decisionResult;
        } else {
            throw new KDBizException(ResManager.loadKDString("过滤条件为空", "StatisticsExecutor_0", "data-idi-core"));
        }
    }

    /**
     * Loads at most one (LASTTIME) or three bills matching the filter, newest first by
     * datePropName, and returns one row per bill with a leading null cell followed by each
     * configured field rendered as text.
     */
    private StatisticsResult processData4Lastmode(SchemaContext context, StatisticsConfig statisticsConfig, QFilter filter, String lastCompareType, String datePropName) {
        int top = StatisticsConfig.LASTTIME.equals(lastCompareType) ? 1 : 3;

        DynamicObject sourceBill = context.getSelfBill();
        MainEntityType billType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        QFilter[] qfilters;
        // When the statistics target is the same bill type as the current bill, the current bill
        // is excluded by id so it cannot count as its own previous record.
        if (context.getEntityType().equals(statisticsConfig.getTargetBillType())) {
            qfilters = new QFilter[]{filter, new QFilter("id", "!=", sourceBill.getPkValue())};
        } else {
            qfilters = new QFilter[]{filter};

            billType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        }
        // billField stays null for entity types that are not bill types, which disables the link
        // rendering below.
        String billField = null;
        if(billType instanceof BillEntityType){
            BillEntityType billEntityType = (BillEntityType) billType;
            billField = billEntityType.getBillNo();
        }

        // currencyPropSet makes sure each currency control property's id, sign, number and
        // amtprecision are selected once, even when several amount fields share the same currency
        // field.
        Set<String> currencyPropSet = new HashSet<>();
        StringBuilder selectors = new StringBuilder();
        for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
            selectors.append(processConfig.getPropName()).append(',');

            DynamicProperty property = ExecutorHelper.getLastProp(billType, processConfig.getPropName());
            if (property instanceof AmountProp) {
                AmountProp amountProp = (AmountProp) property;
                if (currencyPropSet.add(amountProp.getControlPropName())) {
                    selectors.append(amountProp.getControlPropName()).append(".id,")
                            .append(amountProp.getControlPropName()).append(".sign,")
                            .append(amountProp.getControlPropName()).append(".number,")
                            .append(amountProp.getControlPropName()).append(".amtprecision,");
                }
            }
        }
        // "id" is appended last because the loop leaves a trailing comma, and the id is needed for
        // the link data below.
        selectors.append("id");
        String selectorStr = selectors.toString();
        // 处理数据
        StatisticsResult statisticsResult = new StatisticsResult();
        // Sorting by datePropName descending with a row limit of top gives the latest bills; if
        // fewer bills match, fewer rows are returned.
        final DynamicObject[] bills = BusinessDataServiceHelper.load(
                statisticsConfig.getTargetBillType(),
                selectorStr,
                qfilters,
                datePropName + " desc", top);
        List<List<Object>> dataTable = new ArrayList<>(3);
        statisticsResult.setDataTable(dataTable);
        // Each row has the process config size plus one cells: the null first cell and one value
        // per config.
        for (DynamicObject bill : bills) {
            List<Object> tableRow = Lists.newArrayListWithExpectedSize(statisticsConfig.getProcessConfigList().size());
            dataTable.add(tableRow);
            // 第一列空着
            tableRow.add(null);
            for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(bill, processConfig.getPropName(), true);
                Object value = valueAndName.getValue();
                // A null field value is stored as null so the column still lines up with its
                // title.
                if (value != null) {
                    // The bill number field becomes a link that carries the bill id and target
                    // bill type, e.g. billId "1001" and the configured entity number.
                    if(null != billField && billField.equals(processConfig.getPropName())){
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("billId", String.valueOf(bill.get("id")));
                        dataMap.put("entityNumber", statisticsConfig.getTargetBillType());
                        value = HoverContent.createHref(valueToString(value), dataMap);
                    } else if (valueAndName.isUser()) {
                        value = HoverContent.createChat(valueToString(value), valueAndName.getRefValue());
                    } else {
                        value = valueToString(value);
                    }

                }
                tableRow.add(value);
            }
        }
        return statisticsResult;
    }

    /**
     * Converts a non-null field value to text; OrmLocaleValue gives the text for the current
     * locale, any other type uses toString. Callers check for null first.
     */
    private String valueToString(Object value) {
        String valStr;
        if(value instanceof OrmLocaleValue){
            valStr = ((OrmLocaleValue)value).getLocaleValue();
        }else{
            valStr = value.toString();
        }
        return valStr;
    }

    /**
     * Aggregates the matching rows with MIN, MAX, SUM, AVG, COUNT, LAST and RANK, either grouped
     * by an entry dimension field or as one group for the whole header, and returns one table row
     * per group.
     */
    private StatisticsResult processData4Dim(SchemaContext context, StatisticsConfig statisticsConfig, QFilter filter) {
        MainEntityType billType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        // The set removes duplicate selectors, for example when several configs use the same field
        // or a LAST time field is also a config field.
        Set<String> selectorSet = Sets.newHashSetWithExpectedSize(statisticsConfig.getProcessConfigList().size() + 2);
        String orderBy = "id";
        selectorSet.add("id");
        // 确定统计的分组字段
        if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
            // In entry mode the query is ordered by the dimension field so that rows of one group
            // arrive one after another; the grouping loop below depends on this.
            orderBy = statisticsConfig.getDimPropName();
            // 选择统计字段
            selectorSet.add(statisticsConfig.getDimPropName());
            // 统计字段不为空
            filter.and(QFilter.isNotNull(statisticsConfig.getDimPropName()));
            // Only when the target is the current bill's own type are dimension values limited to
            // those on the current bill's entries.
            if (context.getEntityType().equals(statisticsConfig.getTargetBillType())) {
                // 根据当前单据上的分录值过滤
                filterEntryData(filter, context, statisticsConfig.getDimPropName());
            }
        }

        // 获取select列

        // 货币的符号和精度，假设同一个数据，所有的列的货币都是一样的
        String currencySignProp = null;
        // Only the first config whose field is an AmountProp sets the currency sign and precision
        // fields; they are used to format every BigDecimal result, because one currency is assumed
        // for all columns.
        String currencyPrecProp = null;

        // 处理函数队列
        List<ICalcFun> calcFuns = new ArrayList<>(statisticsConfig.getProcessConfigList().size());

        // Each config adds its field to the selectors and at most one aggregator; the aggregators
        // run in this order for every visited row.
        for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
            String propName = processConfig.getPropName();
            selectorSet.add(propName);
            switch (processConfig.getMethod()) {
                case MIN:
                    calcFuns.add(new MinFun(propName));
                    break;
                case MAX:
                    calcFuns.add(new MaxFun(propName));
                    break;
                case SUM:
                    calcFuns.add(new SumFun(propName));
                    break;
                case AVG:
                    calcFuns.add(new AvgFun(propName));
                    break;
                // COUNT always counts distinct id values, whatever field the config names.
                case COUNT:
                    calcFuns.add(new CountFun("id"));
                    break;
                // LAST also needs its time field selected, since LastFun compares row dates from
                // that field.
                case LAST:
                    selectorSet.add(processConfig.getLastTimePropName());
                    calcFuns.add(new LastFun(propName, processConfig.getLastTimePropName()));
                    break;
                // RANK only applies in header mode, and only when the current bill has a value for
                // the field to compare against; otherwise no aggregator is added and the column
                // falls back to rank "1st".
                case RANK:
                    if (StatisticsConfig.DimFieldType.HEADER == statisticsConfig.getDimFieldType()) {
                        BigDecimal compareValue = context.getSelfBill().getBigDecimal(propName);
                        if (compareValue != null) {
                            calcFuns.add(new RankFun(propName, compareValue));
                        } else {
                            SchemaExecutorLogger.info(ResManager.loadKDString("单头属性[%s]值为空,不进行排名计算", "StatisticsExecutor_1", "data-idi-core"), propName);
                        }
                    }
                    break;
                default:
                    break;
            }

            // 这里获取货币的相关属性
            if (propName != null && currencySignProp == null) {
                // Once currencySignProp is set, the condition above skips this lookup for the
                // remaining configs.
                DynamicProperty property = ExecutorHelper.getLastProp(billType, propName);
                if (property instanceof AmountProp) {
                    AmountProp amountProp = (AmountProp) property;
                    currencySignProp = amountProp.getControlPropName() + ".sign";
                    currencyPrecProp = amountProp.getControlPropName() + ".amtprecision";
                    selectorSet.add(currencySignProp);
                    selectorSet.add(currencyPrecProp);
                }
            }
        }

        StringBuilder selectors = new StringBuilder();
        for (String s : selectorSet) {
            if (StringUtils.isNotEmpty(s)) {
                selectors.append(s).append(',');
            }

        }
        // selectorSet always contains "id", so the builder is never empty and dropping the last
        // character removes exactly the trailing comma.
        String selectorStr = selectors.substring(0, selectors.length() - 1);

        // 处理数据
        String currencySign = null;
        // 4 is the precision used when no row gives a currency precision.
        int currencyPrec = 4;
        List<ProcessResult> processResults = new ArrayList<>();
        // The try-with-resources closes the DataSet even if aggregation throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.StatisticsExecutor2",
                statisticsConfig.getTargetBillType(),
                selectorStr,
                new QFilter[]{filter},
                orderBy)) {
            if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
                // 按分录维度统计
                // 统计，数据集应该是按分组字段排过序的
                String dimFieldValue = null;
                ProcessResult processResult = null;
                // Consecutive rows with an equal dimension value share one ProcessResult; a new
                // value starts a new group. Null dimension values are already excluded by the
                // not-null filter.
                for (Row row : dataSet) {
                    String theDimFieldValue = row.getString(statisticsConfig.getDimPropName());
                    if (dimFieldValue == null || !dimFieldValue.equals(theDimFieldValue)) {
                        // 新分组
                        dimFieldValue = theDimFieldValue;
                        processResult = new ProcessResult();
                        processResult.dimValue = dimFieldValue;
                        processResults.add(processResult);
                    }

                    calcAllFuns(calcFuns, processResult, row);
                    // Sign and precision come from the first row with a non-null sign; the
                    // precision is read on every row until then.
                    if (currencySignProp != null && currencySign == null) {
                        currencySign = row.getString(currencySignProp);
                        currencyPrec = row.getInteger(currencyPrecProp);
                    }
                }
            } else {
                // Header mode always produces exactly one group, or none when the query returns no
                // rows.
                ProcessResult processResult = new ProcessResult();
                processResults.add(processResult);

                Object preBillId = null;
                int count = 0;
                // 单据维度统计
                for (Row row : dataSet) {
                    // 按分录遍历，同一单据只计算一次
                    count += 1;
                    // Rows come ordered by id, and one bill can produce several rows (one per
                    // entry), so aggregators run only on the first row of each bill. For example,
                    // ids 5, 5, 7 give two visits. count still counts every row.
                    if (preBillId == null || !preBillId.equals(row.get("id"))) {
                        calcAllFuns(calcFuns, processResult, row);
                        preBillId = row.get("id");
                    }
                    if (currencySignProp != null && currencySign == null) {
                        currencySign = row.getString(currencySignProp);
                        currencyPrec = row.getInteger(currencyPrecProp);
                    }
                }
                // With no rows the single empty group is removed, so the table ends up with no
                // rows instead of one row of empty values.
                if (count == 0) {
                    // 没有数据
                    processResults.clear();
                }
            }
        }

        // Each table row holds the group's dimension value (null in header mode) and then one
        // value per config in title order.
        StatisticsResult statisticsResult = new StatisticsResult();
        List<List<Object>> dataTable = new ArrayList<>(processResults.size());
        statisticsResult.setDataTable(dataTable);
        for (ProcessResult processResult : processResults) {
            List<Object> row = new ArrayList<>(statisticsConfig.getProcessConfigList().size());
            dataTable.add(row);
            row.add(processResult.dimValue);
            for (StatisticsConfig.DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
                String propName = processConfig.getPropName();
                Object value = null;
                switch (processConfig.getMethod()) {
                    case MIN:
                        value = processResult.getMin(propName);
                        break;
                    case MAX:
                        value = processResult.getMax(propName);
                        break;
                    case SUM:
                        value = processResult.getSum(propName);
                        break;
                    case AVG:
                        value = processResult.getAvg(propName);
                        break;
                    case COUNT:
                        value = processResult.getCount("id");
                        break;
                    case LAST:
                        value = processResult.getLastValue(propName);
                        break;
                    case RANK:
                        value = processResult.getRank(propName);
                        break;
                    default:
                        break;
                }
                if (value != null) {
                    // Only BigDecimal results are formatted as currency: MIN, MAX, SUM, AVG and a
                    // LAST value of that type. COUNT (int) and RANK (String) stay as they are.
                    if (currencySign != null && value instanceof BigDecimal) {
                        // 如果是货币，转换格式
                        value = ExecutorHelper.currencyToString(context, (BigDecimal) value, null, currencySign, currencyPrec);
                    }
                }
                // 空值也占一列，保持与标题对齐
                row.add(value);
            }
        }
        return statisticsResult;
    }

    /**
     * Limits the entry dimension to values present on the current bill by adding an "in" condition
     * to filter, or a condition that matches nothing when the bill has none.
     */
    private void filterEntryData(QFilter filter, SchemaContext context, String dimProp) {
        DynamicObject srcBill = context.getSelfBill();
        String prop;
        // Paths of one or two segments are used as they are; longer paths have their last segment
        // replaced with "id", e.g. "entry.material.name" becomes "entry.material.id".
        String[] propArr = dimProp.split("\\.");
        if (propArr.length <= 2) {
            prop = dimProp;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < propArr.length - 1; i++) {
                sb.append(propArr[i]).append('.');
            }
            sb.append("id");
            prop = sb.toString();
        }

        ExecutorHelper.ValueAndName value = ExecutorHelper.getValueAndNameByName(srcBill, prop, false);
        // With isUser false the helper's value is cast to a List of the values collected across
        // the current bill's entries.
        List<Object> dataList = (List<Object>) value.getValue();
        // No entries, or no values at the path, adds the always-false "1!=1", so the statistics
        // return no rows.
        if (dataList == null || dataList.size() == 0) {
            // 空，则SubField值没有
            // 单据上没有分录

            filter.and(QFilter.of("1!=1"));
        } else {
            // Collecting into a set removes duplicate entry values before they go into the "in"
            // list.
            Set dataSet = new HashSet();
            dataSet.addAll(dataList);
            filter.and(prop, "in", dataSet);
        }
    }

    /**
     * Applies every aggregator to one row against the same group accumulator, in calcFuns order.
     */
    private void calcAllFuns(List<ICalcFun> calcFuns, ProcessResult processResult, Row row) {
        for (ICalcFun calcFun : calcFuns) {
            calcFun.visitOneRow(processResult, row);
        }
    }

    /**
     * Per-group accumulator. Each map is keyed by field name and written only by the matching
     * ICalcFun, and read through the getters when the table is built.
     */
    private static class ProcessResult {
        private String dimValue;

        private Map<String/*field name*/, BigDecimal/* value*/> minMap = new HashMap<>(3);

        /**
         * MIN, MAX and SUM are returned rounded to two decimals with HALF_UP, e.g. 12.345 becomes
         * 12.35; a field with no non-null value gives null.
         */
        BigDecimal getMin(String propName) {
            if (minMap.get(propName) != null) {
                return minMap.get(propName).setScale(2, RoundingMode.HALF_UP);
            }
            return null;
        }

        private Map<String/*field name*/, BigDecimal/* value*/> maxMap = new HashMap<>(3);

        BigDecimal getMax(String propName) {
            if (maxMap.get(propName) != null) {
                return maxMap.get(propName).setScale(2, RoundingMode.HALF_UP);
            }
            return null;
        }

        private Map<String/*field name*/, BigDecimal/* value*/> sumMap = new HashMap<>(3);

        BigDecimal getSum(String propName) {
            if (sumMap.get(propName) != null) {
                return sumMap.get(propName).setScale(2, RoundingMode.HALF_UP);
            }
            return null;
        }

        /**
         * countOfAvgMap holds how many non-null values were added to the running total kept in
         * avgMap for the same field.
         */
        private Map<String/*field name*/, Integer/* value*/> countOfAvgMap = new HashMap<>(3);

        private Map<String/*field name*/, BigDecimal/* value*/> avgMap = new HashMap<>(3);

        /**
         * Gives zero rather than null when no value was seen; otherwise total divided by count to
         * two decimals HALF_UP, e.g. total 10 over 3 values gives 3.33.
         */
        BigDecimal getAvg(String propName) {
            if (!avgMap.containsKey(propName)) {
                return BigDecimal.ZERO;
            }
            BigDecimal sum = avgMap.get(propName);
            int count = countOfAvgMap.get(propName);
            return sum.divide(new BigDecimal(count), 2, RoundingMode.HALF_UP);
        }

        /**
         * Distinct ids per counted field; getCount gives 0 when nothing was recorded.
         */
        private Map<String/*field name*/, Set<Long>> idSetMap = new HashMap<>(3);

        int getCount(String propName) {
            Set<Long> idSet = this.idSetMap.get(propName);
            return idSet == null ? 0 : idSet.size();
        }

        /**
         * lastTimeMap keeps the epoch milliseconds of the newest accepted row per field, and
         * valueOfLastTimeMap keeps that row's value.
         */
        private Map<String/*field name*/, Long/*the date time*/> lastTimeMap = new HashMap<>(3);

        private Map<String/*field name*/, Object/*the value*/> valueOfLastTimeMap = new HashMap<>(3);

        Object getLastValue(String propName) {
            return valueOfLastTimeMap.get(propName);
        }

        /**
         * Per field, the distinct values strictly greater than the current bill's value, kept in
         * descending order by RankFun.
         */
        private Map<String, List<BigDecimal>> rankListMap = new HashMap<>(3);

        /**
         * The rank is one more than the count of larger distinct values, so [9, 7] gives "3rd" and
         * an empty or missing list gives "1st"; ranks above 3 get a plain "th" suffix, e.g. "4th".
         */
        String getRank(String propName) {
            List<BigDecimal> rankList = rankListMap.get(propName);
            int rank = rankList != null ? rankList.size() + 1 : 1;
            String rankStr = "";
            switch (rank) {
                case 1:
                    rankStr = "1st";
                    break;
                case 2:
                    rankStr = "2nd";
                    break;
                case 3:
                    rankStr = "3rd";
                    break;
                default:
                    rankStr = rank + "th";
                    break;
            }
            return rankStr;
        }
    }

    /**
     * One aggregation step: reads what it needs from a query row and updates its own map in the
     * group accumulator.
     */
    interface ICalcFun {
        void visitOneRow(ProcessResult processResult, Row row);
    }

    /**
     * Tracks the smallest non-null value of one field; null row values are ignored.
     */
    private static class MinFun implements ICalcFun {
        private String propName = null;

        MinFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal min = processResult.minMap.get(propName);
                if (min == null || min.compareTo(val) > 0) {
                    processResult.minMap.put(propName, val);
                }
            }
        }
    }

    /**
     * Tracks the largest non-null value of one field; null row values are ignored.
     */
    private static class MaxFun implements ICalcFun {
        private String propName = null;

        MaxFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            BigDecimal val = row.getBigDecimal(this.propName);
            if (val != null) {
                BigDecimal max = processResult.maxMap.get(this.propName);
                if (max == null || max.compareTo(val) < 0) {
                    processResult.maxMap.put(propName, val);
                }
            }
        }
    }

    /**
     * Keeps a running total of the non-null values of one field; the first value starts the total.
     */
    private static class SumFun implements ICalcFun {
        private String propName = null;

        SumFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            BigDecimal val = row.getBigDecimal(this.propName);
            if (val != null) {
                BigDecimal sum = processResult.sumMap.get(this.propName);
                processResult.sumMap.put(this.propName, sum == null ? val : val.add(sum));
            }
        }
    }

    /**
     * Adds each non-null value to a running total and counts it, so getAvg divides by the number
     * of non-null values only, not by the number of rows.
     */
    private static class AvgFun implements ICalcFun {
        private String propName = null;

        AvgFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            BigDecimal val = row.getBigDecimal(this.propName);
            if (val != null) {
                BigDecimal sum = processResult.avgMap.get(propName);
                processResult.avgMap.put(this.propName, sum == null ? val : val.add(sum));
                Integer count = processResult.countOfAvgMap.get(this.propName);
                processResult.countOfAvgMap.put(this.propName, count == null ? 1 : count + 1);
            }
        }
    }

    /**
     * Adds the row's value of the configured field, always "id" here, to a set, so repeated ids
     * are counted once.
     */
    private static class CountFun implements ICalcFun {
        private String propName = null;

        CountFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            Set<Long> idSet = processResult.idSetMap.get(this.propName);
            if (idSet == null) {
                idSet = new HashSet<>();
            }
            idSet.add(row.getLong(propName));
            processResult.idSetMap.put(this.propName, idSet);
        }
    }

    /**
     * Keeps the value of propName from the row with the latest date in lastTimePropName.
     */
    private static class LastFun implements ICalcFun {
        private String lastTimePropName = null;
        private String propName = null;

        LastFun(String propName, String lastTimePropName) {
            this.propName = propName;
            this.lastTimePropName = lastTimePropName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            // A missing previous time is treated as 0, so the first row with a positive time and a
            // non-null value is accepted.
            Date theTime = row.getDate(this.lastTimePropName);
            Long lastTime = processResult.lastTimeMap.get(propName);
            if (lastTime == null) {
                lastTime = 0L;
            }

            // Strict comparison means that on equal times the row seen first is kept; rows with no
            // date or no value never replace the stored one.
            if (theTime != null && row.get(propName) != null && theTime.getTime() > lastTime) {
                processResult.lastTimeMap.put(propName, theTime.getTime());
                processResult.valueOfLastTimeMap.put(propName, row.get(propName));
            }
        }
    }

    /**
     * Collects values of one field that are greater than the current bill's value, so getRank can
     * report the bill's position among them.
     */
    private static class RankFun implements ICalcFun {
        private BigDecimal compareValue;
        private String propName;


        RankFun(String propName, BigDecimal compareValue) {
            this.propName = propName;
            this.compareValue = compareValue;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            BigDecimal val = row.getBigDecimal(propName);
            // The list is created even when the row's value is null or not larger, so getRank
            // finds a list and reports "1st" when nothing beats the bill.
            List<BigDecimal> rankList = processResult.rankListMap.computeIfAbsent(propName, k -> new ArrayList<>());

            // Values equal to or below the comparison value do not affect the rank.
            if (val != null && val.compareTo(compareValue) > 0) {
                insertList(rankList, val, 0, rankList.size() - 1);
            }
        }

        /**
         * Binary insertion of val into the descending, duplicate-free rankList within indexes
         * from..to. For example, inserting 6 into [9, 7, 5]: 9 is larger and 5 is smaller, the
         * midpoint 7 is larger, so the search continues on index 2, where 5 is smaller and 6 goes
         * in at index 2, giving [9, 7, 6, 5].
         */
        private void insertList(List<BigDecimal> rankList, BigDecimal val, int from, int to) {
            if (rankList.isEmpty()) {
                // 列表为空，直接添加
                SchemaExecutorLogger.error(String.format("rankList is empty, add value:%s", val.toString()));
                rankList.add(val);
                return;
            }
            // The first element of the range is checked first: an equal value is dropped, and a
            // smaller one means val is the new largest in the range.
            int ret = rankList.get(from).compareTo(val);
            // 相同不添加
            if (ret == 0) {
                return;
            }
            // from位置的数小于当前值，插入到from位置
            if (ret < 0) {
                SchemaExecutorLogger.error(String.format("from:%s,value:%s", from, val.toString()));
                rankList.add(from, val);
                return;
            }

            // A one-element range whose element is larger than val means val goes right after it.
            if (from == to) {
                SchemaExecutorLogger.error(String.format("from+1:%s,value:%s", from + 1, val.toString()));
                rankList.add(from + 1, val);
                return;
            }
            // The last element of the range is checked next: an equal value is dropped, and a
            // larger one means val goes after the whole range.
            ret = rankList.get(to).compareTo(val);
            // 相同不添加
            if (ret == 0) {
                return;
            }
            // to位置的数大于当前值，插入到to之后
            if (ret > 0) {
                SchemaExecutorLogger.error(val.toString());
                rankList.add(to + 1, val);
                return;
            }
            // Otherwise val lies strictly between the range ends, so the midpoint picks the half
            // to search; a midpoint equal to val adds nothing.
            int pos = (from + to) / 2;
            BigDecimal posVal = rankList.get(pos);
            ret = posVal.compareTo(val);
            if (ret > 0) {
                insertList(rankList, val, pos + 1, to);
            } else if (ret < 0) {
                insertList(rankList, val, from, pos - 1);
            }
        }
    }

}
