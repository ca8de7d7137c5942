/*
 * Finds the target bills that relate to one source bill under a configured field-matching rule.
 * For each source entry row, it reports which target bills match and which of their entry rows
 * match. queryBills drives the flow. parseBillRelation splits the match condition into plain value
 * filters and source-to-target field pairs, and buildFilter turns those pairs into one
 * parameterised QFilter per distinct set of source values. The filters are OR-ed into one capped
 * id query, and the matched bills are loaded with only the needed fields and rechecked in memory
 * by findLinkObjects and findLinkEntries. Every step reads the Conditions object that
 * parseBillRelation fills, so that parse has to run before any filter or match step.
 */
package kd.data.idi.engine;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.SchemaContext;

/**
 * Each instance serves one source bill and one link configuration, and queryBills fills its
 * Conditions field as it runs.
 */
public class CustomizedRelationBillChecker {

    private static final Log logger = LogFactory.getLog(CustomizedRelationBillChecker.class);
    //默认最大数据量
    private static final int MAX_CONTENT = 1000;
    //存在性检查，默认最大100条数据
    private static final int MAX_EXISTS = 100;

    private SchemaContext context;
    private DynamicObject srcBillObj;
    /**
     * Supplies the target entity number used for metadata, for the id query and for loading the
     * matched bills.
     */
    private BillInfo matchBill;
    /**
     * Its match condition is read by parseBillRelation, and the rows of that condition are edited
     * in place by buildValueFilter.
     */
    private LinkUpBillConfig billConfig;
    private Decision decision;
    private Conditions conditions;
    /**
     * Used to decide which source field paths lie on an entry and to name the source in script
     * variable extraction.
     */
    private MainEntityType srcType;
    /**
     * Used to sort target field paths into header or entry pairs and to build the value filter
     * against target fields.
     */
    private MainEntityType targetType;

    /**
     * One source-to-target field pair, always compared with "=". src_prop_value is a single value
     * for a header source field, or a List indexed by source entry row for an entry source field.
     */
    private static class Condition {
        private boolean isEntry_src_prop_name;
        private Object src_prop_value;
        private String link_prop_name;
        private boolean isEntry_link_prop_name;
        private String compareType;
    }

    /**
     * State shared by the parse, filter and match steps of one queryBills run; at most one source
     * entry and one target entry take part.
     */
    static class Conditions {
        private String src_entry_name = null;
        private String link_entry_name = null;
        /**
         * Row count of the source entry named by src_entry_name. It stays 0 when no source field
         * is on an entry, and buildBillRelation then still loops once.
         */
        private int src_entry_size = 0;
        /**
         * Pairs whose target field is on the header. When any exist, they alone shape the query,
         * and entryParams are checked only in memory afterwards.
         */
        private List<Condition> headParams = new ArrayList<>();
        private List<Condition> entryParams = new ArrayList<>();
        /**
         * Placeholder expression with one "?" per pair, filled row by row through QFilter.of in
         * buildFilter.
         */
        private String headFilterExp;
        private String entryFilterExp;
        /**
         * AND-ed onto every pair filter; it stays null when the match condition had no value rows.
         */
        private QFilter valueFilter = null;

        public String getSrc_entry_name() {
            return src_entry_name;
        }

        public void setSrc_entry_name(String src_entry_name) {
            this.src_entry_name = src_entry_name;
        }

        public String getLink_entry_name() {
            return link_entry_name;
        }

        public void setLink_entry_name(String link_entry_name) {
            this.link_entry_name = link_entry_name;
        }

        public int getSrc_entry_size() {
            return src_entry_size;
        }

        public void setSrc_entry_size(int src_entry_size) {
            this.src_entry_size = src_entry_size;
        }
    }

    /**
     * srcBillObj must carry a MainEntityType or the cast throws; targetType is looked up in the
     * metadata cache by the match bill's entity number.
     */
    public CustomizedRelationBillChecker(SchemaContext context,
                                         DynamicObject srcBillObj, BillInfo matchBill,
                                         Decision decision, LinkUpBillConfig billConfig) {
        this.context = context;

        this.srcBillObj = srcBillObj;
        this.matchBill = matchBill;
        this.decision = decision;
        this.billConfig = billConfig;
        this.srcType = (MainEntityType) srcBillObj.getDataEntityType();
        this.targetType = EntityMetadataCache.getDataEntityType(matchBill.getEntityNumber());

        this.conditions = new Conditions();
    }


    public Conditions getConditions() {
        return conditions;
    }

    /**
     * Returns an empty list when no filter is built, for example when the source entry has zero
     * rows, or when the query finds no id.
     */
    public List<BillLinkRelation> queryBills() {
        parseBillRelation();
        List<QFilter> qFilters = buildFilter();
        if (qFilters.isEmpty()) {
            return new ArrayList<>();
        }

        //合并为一个过滤条件
        QFilter filter = qFilters.get(0);
        // Each filter stands for one distinct set of source values, and a target matching any of
        // them is wanted; three filters become (f0 OR f1) OR f2.
        if (qFilters.size() > 1) {
            for (int i = 1; i < qFilters.size(); i++) {
                filter = FilterUtil.combineFilter(filter, qFilters.get(i), LogicOperate.OR);
            }
        }

        String selectors = getSelectors(conditions, decision, matchBill.getEntityNumber());
        // Existence checks need far fewer rows, so the cap drops from 1000 to 100; the check type
        // is read from the decision's own link config, not from the billConfig field.
        int top = MAX_CONTENT;
        if (decision.getLinkUpBillConfig().getCheckType() == LinkUpBillConfig.CheckType.CheckBillExists) {
            top = MAX_EXISTS;
        }

        // 只拿id
        Set<Object> idSet = new HashSet<>(2);
        // Only the id column is collected; if a bill comes back on several rows, the set keeps its
        // id once.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryBills", matchBill.getEntityNumber(), selectors,
                new QFilter[]{filter}, null, top)) {
            if (dataSet != null) {
                Iterator<Row> it = dataSet.iterator();
                Row row;
                while (it.hasNext()) {
                    row = it.next();
                    idSet.add(row.get("id"));
                }
            }
        }

        DynamicObject[] targetBills = null;
        if (idSet.isEmpty()) {
            return new ArrayList<>();
        } else {
            Object[] pkValues = idSet.toArray();
            targetBills = new DynamicObject[pkValues.length];
            // Selectors always end in "id", so the field set is never empty; the trimmed sub type
            // then carries just the fields that the in-memory checks, rule scripts and hover
            // display read.
            String[] fields = selectors.split(",");
            Set<String> fieldSet = Sets.newHashSetWithExpectedSize(fields.length);
            for (String field : fields) {
                fieldSet.add(field);
            }
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(matchBill.getEntityNumber(), ExecutorHelper.trimEntry(matchBill.getEntityNumber(), fieldSet));
            for (int i = 0; i < pkValues.length; i++) {
                // Bills are loaded one at a time in the set's iteration order, so targetBills has
                // no defined order.
                targetBills[i] = BusinessDataReader.loadSingle(pkValues[i], type);
            }
        }
        return buildBillRelation(targetBills);
    }

    /**
     * Runs once per source entry row, or once when there is no source entry, and gives each row
     * with any match its own BillLinkRelation. Example: a source entry of 3 rows where only row 1
     * matches two target bills yields one relation with srcEntryIndex 1 and two linked bills.
     */
    private List<BillLinkRelation> buildBillRelation(DynamicObject[] targetBills) {
        List<BillLinkRelation> billRelations = new ArrayList<>();
        int loopSize = Math.max(1, conditions.src_entry_size);
        for (int srcEntryIndex = 0; srcEntryIndex < loopSize; srcEntryIndex++) {
            List<DynamicObject> linkObjs = findLinkObjects(targetBills, conditions, srcEntryIndex);
            if (!linkObjs.isEmpty()) {
                BillLinkRelation relation = new BillLinkRelation();
                relation.setSrcBillObj(srcBillObj);
                if (conditions.src_entry_name != null) {
                    relation.setSrcEntryName(conditions.src_entry_name);
                    relation.setSrcEntryIndex(srcEntryIndex);
                }

                // With no entry pairs, header matching alone decides, and every bill from
                // findLinkObjects is linked whole.
                if (conditions.entryParams.isEmpty()) {
                    //没有单据体匹配条件
                    relation.setLinkBillObjs(linkObjs);
                    billRelations.add(relation);
                } else {
                    // A bill stays in the relation only when at least one of its target entry rows
                    // matches the current source row. Its row indices sit at the same position in
                    // linkEntryIndexList as the bill does in linkBillObjs.
                    if (conditions.link_entry_name != null) {
                        relation.setLinkEntryName(conditions.link_entry_name);
                        relation.setLinkEntryIndexList(new ArrayList<>());
                        relation.setLinkBillObjs(new ArrayList<>());

                        for (DynamicObject linkObj : linkObjs) {
                            List<Integer> entryIndex = findLinkEntries(linkObj, conditions, srcEntryIndex);
                            if (!entryIndex.isEmpty()) {
                                relation.getLinkBillObjs().add(linkObj);
                                relation.getLinkEntryIndexList().add(entryIndex);
                            }
                        }
                        if (relation.getLinkBillObjs().size() > 0) {
                            billRelations.add(relation);
                        }
                    }
                }
            }
            // The cap counts linked bills across all relations, not relations. The loop stops
            // after the source row that brings the total to 1000 or more, and that row's relation
            // is still kept.
            if (count(billRelations) >= MAX_CONTENT) {
                break;
            }
        }
        return billRelations;
    }

    private int count(List<BillLinkRelation> billRelations) {
        int count = 0;
        for (BillLinkRelation relation : billRelations) {
            count += relation.getLinkBillObjs().size();
        }
        return count;
    }

    /**
     * Moves every row of the match condition except FIELDEQUAL rows out of its list and into a
     * separate value filter, first rewriting relative-date rows into fixed ranges. Only
     * field-to-field rows then remain for parseBillRelation. The list belongs to the match
     * condition, so the configuration object is changed in place.
     */
    private void buildValueFilter(IDICondition matchCondition){
        //提取值过滤条件
        FilterCondition valueFilterCondition = new FilterCondition();
        FilterCondition filterCondition = matchCondition.getFilterCondition();
        // Group 1 takes digits, 'H' or '|', and group 2 the unit. For example, IDI_BETWEEN_3M
        // gives count 3 with unit M, and IDI_BETWEEN_HY gives six months.
        Pattern pattern = Pattern.compile("^IDI_BETWEEN_([0-9|H]+)([MWY])$");
        DateFormat dateTimeFormat =KDDateFormatUtils.getDateTimeFormat();
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        for(int index=0;index<rows.size();index++){
            boolean isValueFilter=true;
            SimpleFilterRow filterRow=rows.get(index);
            Matcher matcher = pattern.matcher(filterRow.getCompareType());
            if(matcher.matches()){
                // One timestamp serves both as the range end and as the base for the start, so
                // both ends come from the same instant.
                final  Date theDate=new Date();
                // BETWEEN 统一
                filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());

                String countText=matcher.group(1);
                String unit= matcher.group(2);
                int count=1;
                if(!StringUtils.isEmpty(countText)){
                    // H means half a year and is accepted only with unit Y, where it becomes six
                    // months; H with M or W is rejected as an unsupported period.
                    if("H".equals(countText)){
                        count=6;
                        if(!"Y".equals(unit)){
                            String text=ResManager.loadKDString("不支持的日期期间", "CustomizedRelationBillChecker_0", "data-idi-core",
                                    new Object[0]);
                            throw new KDBizException(text);
                        }
                        unit="M";
                    }
                    else{
                        try{
                            // If the count does not parse, count stays 1. For example,
                            // IDI_BETWEEN_2HM becomes a one-month range.
                            count=Integer.parseInt(countText);
                        }
                        catch(Throwable e){

                        }
                    }
                }
                Date beginDate;
                // Example: with count 2 and unit W, beginDate is two weeks before theDate, and the
                // row becomes BETWEEN those two formatted datetimes.
                if("M".equals(unit)){
                    beginDate=KDDateUtils.addMonths(theDate,-1*count);
                }
                else if("W".equals(unit)){
                    beginDate=KDDateUtils.addWeeks(theDate,-1*count);
                }
                else if("Y".equals(unit)){
                    beginDate=KDDateUtils.addYears(theDate,-1*count);
                }
                else{
                    beginDate=KDDateUtils.addDays(theDate,-1);
                }

                // BETWEEN takes two values, start then end, both written in the platform datetime
                // format.
                List<FilterValue> fvList = new ArrayList<>();
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(dateTimeFormat.format(beginDate));
                fvList.add(filterValue);
                FilterValue filterValue1 = new FilterValue();
                filterValue1.setValue(dateTimeFormat.format(theDate));
                fvList.add(filterValue1);
                filterRow.setValue(fvList);
            }
            else if(CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())
                    || CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType())){
                Date date;
                // TODAY uses KDDateUtils.today(), while YESTERDAY subtracts one day from the
                // current instant; either one becomes an EQUAL on that formatted datetime.
                if(CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())){
                    date=KDDateUtils.today();
                }
                else{
                    date=KDDateUtils.addDays(new Date(),-1);
                }

                // EQUAL 统一
                filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());

                FilterValue filterValue = new FilterValue();
                filterValue.setValue(dateTimeFormat.format(date));
                filterRow.setValue(Collections.singletonList(filterValue));
            }
            else{
                // 字段比较
                if(CompareTypeEnum.FIELDEQUAL.getId().equals(filterRow.getCompareType())){
                    // A FIELDEQUAL row names a source field in its value, so it stays in the list
                    // as a relation pair.
                    isValueFilter=false;
                }
            }
            // Every other compare type, such as an equality to a constant, is also moved into the
            // value filter.
            if(isValueFilter){
                rows.remove(index);
                // Stepping index back after the removal keeps the loop on the row that slid into
                // the freed position.
                index--;
                valueFilterCondition.addFilterRow(filterRow);
            }
        }

        if(!valueFilterCondition.getFilterRow().isEmpty()){
            // The builder works against the target type, so value rows must name target fields. A
            // build failure is rethrown as a business error that carries the cause's message.
            FilterBuilder filterBuilder = new FilterBuilder(targetType, valueFilterCondition);
            try {
                filterBuilder.buildFilter(false);
            } catch (Exception ex) {
                String text=ResManager.loadKDString("查找规则有错误",
                        "CustomizedRelationBillChecker_1", "data-idi-core",
                        new Object[0]);
                throw new KDBizException(text+","+ex.getMessage());
            }
            conditions.valueFilter=filterBuilder.getQFilter();
        }


    }

    /**
     * Turns each remaining field-to-field row into a Condition and sorts it into headParams or
     * entryParams by where the target field sits. It also records the single source entry and
     * target entry in use. A path counts as an entry path when it has at least two dot parts and
     * its first part is a key from allEntryKey; "entryentity.qty" is an entry field when
     * entryentity is in that set.
     */
    private void parseBillRelation() {
        IDICondition matchCondition = billConfig.getMatchCondition();

        // 构造值过滤条件
        buildValueFilter(matchCondition);
        // If only value rows existed, or no rows at all, nothing is left to relate, and this is
        // treated as a configuration error.
        if (matchCondition.getFilterCondition().getFilterRow().isEmpty()) {
            String text=ResManager.loadKDString("未配置源单和目标单字段关系",
                    "CustomizedRelationBillChecker_2", "data-idi-core",
                    new Object[0]);
            throw new KDBizException(text);

        }
        StringBuilder headFilterExpSB = new StringBuilder();
        StringBuilder entryFilterExpSB = new StringBuilder();

        Set<String> srcEntryKeySet = allEntryKey(srcType);
        Set<String> targetEntryKeySet = allEntryKey(targetType);
        for (SimpleFilterRow row : matchCondition.getFilterCondition().getFilterRow()) {
            String targetPropName = row.getFieldName();
            // The first value of a relation row holds the source field path, not a literal.
            String srcPropName = (String) row.getValue().get(0).getValue();

            String[] props = targetPropName.split("\\.");
            Condition condition = new Condition();
            condition.link_prop_name = targetPropName;
            condition.compareType = "=";

            IDataEntityProperty entityProperty;
            String entryName = props[0];
            if (props.length >= 2 && targetEntryKeySet.contains(entryName)) {
                entityProperty = targetType.findProperty(entryName);

                // A key whose property is not an ICollectionProperty still sends the pair to
                // entryParams, but it leaves link_entry_name unset.
                if (entityProperty instanceof ICollectionProperty) {
                    //分录
                    if (conditions.link_entry_name != null) {
                        if (!entryName.equals(conditions.link_entry_name)) {
                            //目前只支持一个分录
                            String text=ResManager.loadKDString("规则中存在多个目标单的分录",
                                    "CustomizedRelationBillChecker_3", "data-idi-core",
                                    new Object[0]);
                            throw new KDBizException(text);
                        }
                    }
                    conditions.link_entry_name = entryName;
                }
                conditions.entryParams.add(condition);
                condition.isEntry_link_prop_name = true;
                // Each piece ends in " ?  and " and is trimmed after the loop; two head fields
                // give "billno = ?  and org = ? ".
                entryFilterExpSB.append(condition.link_prop_name).append(' ').append(condition.compareType).append(" ? ").append(" and ");
            } else {
                conditions.headParams.add(condition);
                condition.isEntry_link_prop_name = false;
                headFilterExpSB.append(condition.link_prop_name).append(' ').append(condition.compareType).append(" ? ").append(" and ");
            }

            props = srcPropName.split("\\.");
            entryName = props[0];
            if (props.length >= 2 && srcEntryKeySet.contains(entryName)) {
                entityProperty = srcType.findProperty(entryName);

                if (entityProperty instanceof ICollectionProperty) {
                    // Only one source entry may appear across all rows; a second, different name
                    // is rejected.
                    if (conditions.src_entry_name != null) {
                        if (!entryName.equals(conditions.src_entry_name)) {
                            String text=ResManager.loadKDString("规则中存在多个源单的分录",
                                    "CustomizedRelationBillChecker_4", "data-idi-core",
                                    new Object[0]);
                            throw new KDBizException(text);
                        }
                    }
                    // The entry size is read once, when the first source entry field is met; a
                    // missing collection leaves it at 0.
                    if (conditions.src_entry_name == null) {
                        conditions.src_entry_name = entryName;
                        DynamicObjectCollection entryCol = srcBillObj.getDynamicObjectCollection(entryName);
                        if (entryCol != null) {
                            conditions.src_entry_size = entryCol.size();
                        }
                    }
                }
                condition.isEntry_src_prop_name = true;
            } else {
                condition.isEntry_src_prop_name = false;
            }
            // buildFilter and the match methods treat the value of an entry path as a List indexed
            // by source entry row.
            condition.src_prop_value = getSrcPropValue(srcBillObj, srcPropName);
        }

        // The last 5 characters are the trailing " and ". A builder with no pieces stays empty and
        // leaves the expression null.
        if (headFilterExpSB.length() > 5) {
            conditions.headFilterExp = headFilterExpSB.substring(0, headFilterExpSB.length() - 5);
        }
        if (entryFilterExpSB.length() > 5) {
            conditions.entryFilterExp = entryFilterExpSB.substring(0, entryFilterExpSB.length() - 5);
        }
    }


    /**
     * Reads the source value through ExecutorHelper. A List value is rebuilt into a new list, so
     * the list returned by the reader is not modified.
     */
    private Object getSrcPropValue(DynamicObject srcBillObj, String srcPropName) {
        Object value = ExecutorHelper.getValueAndNameByName(srcBillObj, srcPropName, false).getValue();
        if (value instanceof List) {
            List valList = (List) value;
            List<Object> newList = new ArrayList<>(valList.size());
            for (Object vObj : valList) {
                if (vObj == null) {
                    newList.add(null);
                    continue;
                }
                if (vObj instanceof String) {
                    if (StringUtils.isNotEmpty((String) vObj)) {
                        newList.add(vObj);
                    } else {
                        // Empty strings are replaced with the placeholder "NULL_NULL_NULL" before
                        // being used as query parameters. Null list elements stay in their row's place.
                        newList.add("NULL_NULL_NULL");
                    }
                } else {
                    newList.add(vObj);
                }
            }
            value = newList;
        } else if (value instanceof String) {
            if (StringUtils.isEmpty((String) value)) {
                value = "NULL_NULL_NULL";
            }
        }

        return value;
    }

    /**
     * Builds one QFilter per distinct parameter set. The header branch and the entry-only branch
     * exclude each other, so entry pairs never reach the query while any header pair exists.
     * Example: a single header pair fed by a source entry whose rows hold materials A, B and A
     * gives two filters, one for A and one for B.
     */
    private List<QFilter> buildFilter() {

        if (conditions.headParams.isEmpty() && conditions.entryParams.isEmpty()) {
            String text=ResManager.loadKDString("未配置源单和目标单字段关系",
                    "CustomizedRelationBillChecker_2", "data-idi-core",
                    new Object[0]);
            throw new KDBizException(text);
        }

        List<Object[]> batchParams = new ArrayList<>();
        List<QFilter> qFilters = new ArrayList<>();


        if (!conditions.headParams.isEmpty()) {
            //表头匹配条件
            int loopSize = conditions.src_entry_name == null ? 1 : conditions.src_entry_size;
            for (int entrySeq = 0; entrySeq < loopSize; entrySeq++) {
                Object[] params = new Object[conditions.headParams.size()];
                int fieldIndex = 0;
                Object value;
                for (Condition condition : conditions.headParams) {
                    value = condition.src_prop_value;
                    if (condition.isEntry_src_prop_name) {
                        List objs = (List) value;
                        value = objs.get(entrySeq);
                    }
                    // Multilingual values are bound by their toString form, and entry source
                    // values pick the element for the current row.
                    params[fieldIndex++] = value instanceof OrmLocaleValue ? ((OrmLocaleValue) value).toString() : value;
                }
                // paramExisted compares with objectEquals, where null never matches, so repeated
                // rows holding a null are not merged.
                if (!paramExisted(batchParams, params)) {
                    if(conditions.valueFilter!=null) {
                        qFilters.add(FilterUtil.combineFilter(conditions.valueFilter,
                                QFilter.of(conditions.headFilterExp, params)));
                    }
                    else {
                        qFilters.add(QFilter.of(conditions.headFilterExp, params));
                    }
                    batchParams.add(params);
                }
            }
        }
        if (conditions.headParams.isEmpty() && !conditions.entryParams.isEmpty()) {
            // 所有匹配条件都在单据体
            int loopSize = conditions.src_entry_name == null ? 1 : conditions.src_entry_size;
            for (int entrySeq = 0; entrySeq < loopSize; entrySeq++) {
                //所有匹配条件都在单据体，目前只支持配置一个单据体
                Object[] params = new Object[conditions.entryParams.size()];
                int fieldIndex = 0;
                Object value;
                for (Condition condition : conditions.entryParams) {
                    value = condition.src_prop_value;
                    if (condition.isEntry_src_prop_name) {
                        List objs = (List) value;
                        value = objs.get(entrySeq);
                    }
                    params[fieldIndex++] = value instanceof OrmLocaleValue ? ((OrmLocaleValue) value).toString() : value;
                }
                if (!paramExisted(batchParams, params)) {
                    if(conditions.valueFilter!=null) {
                        qFilters.add(FilterUtil.combineFilter(conditions.valueFilter,
                                QFilter.of(conditions.entryFilterExp, params)));
                    }
                    else {
                        qFilters.add(QFilter.of(conditions.entryFilterExp, params));
                    }
                    batchParams.add(params);
                }
            }
        }

        return qFilters;
    }

    /**
     * Rechecks the loaded bills against the header pairs for one source row. With no header pairs,
     * every loaded bill passes, since the query already applied the entry pairs, and
     * findLinkEntries narrows them afterwards.
     */
    private List<DynamicObject> findLinkObjects(DynamicObject[] targetBills, Conditions conditions, int srcEntryIndex) {
        List<DynamicObject> objects = new ArrayList<>();
        if (conditions.headParams.isEmpty()) {
            Collections.addAll(objects, targetBills);
        } else {
            // 不超过1000条单据
            Object[] srcValues = new Object[conditions.headParams.size()];
            Object[] targetValues = new Object[conditions.headParams.size()];
            int fieldIndex = 0;
            Object value;
            for (Condition condition : conditions.headParams) {
                value = condition.src_prop_value;
                if (condition.isEntry_src_prop_name) {
                    List objs = (List) value;
                    value = objs.get(srcEntryIndex);
                }
                srcValues[fieldIndex] = value;
                fieldIndex++;
            }

            for (DynamicObject dynamicObject : targetBills) {
                fieldIndex = 0;
                for (Condition condition : conditions.headParams) {
                    targetValues[fieldIndex] = ExecutorHelper.getValueAndNameByName(dynamicObject, condition.link_prop_name, false).getValue();
                    fieldIndex++;
                }

                // Every pair must match. A null on either side fails, and BigDecimal values
                // compare by value, so 5.0 equals 5.00.
                if (objectArrayEquals(srcValues, targetValues)) {
                    objects.add(dynamicObject);
                }
            }
        }

        return objects;
    }

    /**
     * Returns the indices of target entry rows whose values equal the source values for one source
     * row; an absent or empty target entry gives an empty list. Target values are read once per
     * bill and are indexed by entry row in the loop. Example: a source value X against target
     * entry values [Y, X, X] gives [1, 2].
     */
    private List<Integer> findLinkEntries(DynamicObject targetBill, Conditions conditions, int srcEntryIndex) {
        Object[] srcValues = new Object[conditions.entryParams.size()];
        Object[] targetValues = new Object[conditions.entryParams.size()];
        List<Integer> entryIndexList = new ArrayList<>();
        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(conditions.link_entry_name);
        if (entries == null || entries.isEmpty()) {
            return entryIndexList;
        }

        int fieldIndex = 0;
        Object value;
        for (Condition condition : conditions.entryParams) {
            value = condition.src_prop_value;
            if (condition.isEntry_src_prop_name) {
                List objs = (List) value;
                value = objs.get(srcEntryIndex);
            }
            srcValues[fieldIndex] = value;
            targetValues[fieldIndex] = ExecutorHelper.getValueAndNameByName(targetBill, condition.link_prop_name, false).getValue();
            fieldIndex++;
        }


        // Reused for every target entry row and fully overwritten each time, since each pair
        // writes its own position.
        Object[] entryValues = new Object[conditions.entryParams.size()];
        int linkEntrySize = entries.size();

        for (int entryIndex = 0; entryIndex < linkEntrySize; entryIndex++) {

            fieldIndex = 0;
            for (Condition condition : conditions.entryParams) {
                value = targetValues[fieldIndex];
                if (condition.isEntry_link_prop_name) {
                    List objs = (List) value;
                    value = objs.get(entryIndex);
                }
                entryValues[fieldIndex] = value;
                fieldIndex++;
            }
            if (objectArrayEquals(srcValues, entryValues)) {
                entryIndexList.add(entryIndex);
            }
        }

        return entryIndexList;
    }


    /**
     * Builds the comma list of target fields: relation fields, then target fields referenced by
     * rule scripts, then hover fields not tied to the source bill. Each field appears once, and
     * the list always ends with id.
     */
    private String getSelectors(Conditions conditions, Decision decision, String linkObjectType) {
        StringBuilder stringBuilder = new StringBuilder();
        Set<String> propNameSet = new HashSet<>();
        for (Condition condition : conditions.headParams) {
            if (!propNameSet.contains(condition.link_prop_name)) {
                propNameSet.add(condition.link_prop_name);
                stringBuilder.append(condition.link_prop_name).append(',');
            }
        }

        for (Condition condition : conditions.entryParams) {
            if (!propNameSet.contains(condition.link_prop_name)) {
                propNameSet.add(condition.link_prop_name);
                stringBuilder.append(condition.link_prop_name).append(',');
            }
        }

        // Script variables for the target look like "<entity number>_billObj.<field>"; for entity
        // number dest, the variable dest_billObj.amount adds the field amount.
        linkObjectType = linkObjectType + "_billObj.";
        List<DecisionRule> ruleList = decision.getRules();
        if (ruleList != null) {
            Set<String> vars;
            String script;
            String propName;
            for (DecisionRule decisionRule : ruleList) {
                //只需要提取目标实体字段
                if (decisionRule.getRule() != null) {
                    script = decisionRule.getRule().getScript();
                    if (StringUtils.isNotEmpty(script)) {
                        vars = ScriptFormIdHandler.extractVariables(script, new String[]{srcType.getName(), targetType.getName()});

                        for (String var : vars) {
                            if (var.startsWith(linkObjectType)) {
                                propName = var.substring(linkObjectType.length());
                                if (StringUtils.isNotEmpty(propName)) {
                                    if (propNameSet.add(propName)) {
                                        stringBuilder.append(propName).append(',');
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //addition hover field group
        DecisionFrontEndConfig frontEndConfig = decision.getFrontEndConfig();
        if (frontEndConfig != null && frontEndConfig.getHoverFieldContents() != null) {
            for (DecisionFrontEndConfigField field : frontEndConfig.getHoverFieldContents()) {
                // Hover fields whose bill type is srcbill belong to the source bill and are not
                // read from the target.
                if (!"srcbill".equals(field.getBillType()) && propNameSet.add(field.getPropName())) {
                    stringBuilder.append(field.getPropName()).append(',');
                }
            }

        }

        stringBuilder.append("id");
        return stringBuilder.toString();
    }

    /**
     * Linear scan; two arrays match only when every position is non-null and equal under
     * objectEquals.
     */
    private boolean paramExisted(List<Object[]> batchParams, Object[] param) {
        for (Object[] pArr : batchParams) {
            boolean allEq = true;
            for (int i = 0; i < pArr.length; i++) {
                if (!objectEquals(pArr[i], param[i])) {
                    allEq = false;
                    break;
                }
            }
            if (allEq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arrays have the same length here, one slot per Condition in the same list.
     */
    private boolean objectArrayEquals(Object[] src, Object[] target) {

        boolean allEq = true;
        for (int i = 0; i < src.length; i++) {
            if (!objectEquals(src[i], target[i])) {
                allEq = false;
                break;
            }
        }
        return allEq;
    }

    /**
     * Null on either side is never equal, even null against null. When either side is
     * multilingual, both compare as strings, with a multilingual value using its locale text. When
     * either side is a BigDecimal, both are converted and compared with compareTo, so the String
     * "10" equals BigDecimal 10.0.
     */
    private boolean objectEquals(Object src, Object target) {
        if (src == null || target == null) {
            return false;
        }
        if (src instanceof OrmLocaleValue || target instanceof OrmLocaleValue) {
            String srcStr = toString(src);
            String targetStr = toString(target);
            return srcStr.equals(targetStr);
        } else if (src instanceof BigDecimal || target instanceof BigDecimal) {
            BigDecimal srcBd = toBigDecimal(src);
            BigDecimal targetBd = toBigDecimal(target);
            return srcBd.compareTo(targetBd) == 0;
        } else {
            return src.equals(target);
        }

    }

    /**
     * A string or other value whose text is not a number makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private BigDecimal toBigDecimal(Object obj) {
        if (obj instanceof String) {
            return new BigDecimal((String) obj);
        } else if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        } else {
            return new BigDecimal(obj.toString());
        }
    }

    private String toString(Object objVal) {
        if (objVal instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) objVal).getLocaleValue();
        } else if (objVal instanceof String) {
            return (String) objVal;
        } else {
            return objVal.toString();
        }
    }

    /**
     * Collects the names that parseBillRelation treats as the first part of an entry path. These
     * are every entity of the type except the main one, plus multi-select basedata properties that
     * do not sit on an entry.
     */
    private Set<String> allEntryKey(MainEntityType mainType) {
        Map<String, EntityType> entityMap = mainType.getAllEntities();
        Set<String> entrySet = new HashSet<>();
        entrySet.addAll(entityMap.keySet());
        // Removing the main entity's name keeps it from ever being taken as an entry key.
        entrySet.remove(mainType.getName());

        //add ref
        DataEntityPropertyCollection propertyCollection = mainType.getProperties();
        for (IDataEntityProperty prop : propertyCollection) {
            if (prop instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) prop;
                if (mulBasedataProp.getParent() instanceof EntryType) {
                    continue;
                }

                entrySet.add(prop.getName());
            }
        }
        return entrySet;
    }

}
