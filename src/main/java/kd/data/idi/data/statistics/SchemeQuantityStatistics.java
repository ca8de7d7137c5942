/*
 * Gathers usage figures for enabled idi_schema records: how many there are, how many distinct
 * source entities they point at, how many decision checks they configure, and how many source
 * records were created in a time window. getDecisionInfo reads the enabled schemas one by one,
 * parses each rule_tag JSON into a Schema and counts its decision checks. The first time a source
 * entity number appears, accumulatedSourceCount counts its records. Any exception is logged rather
 * than thrown, and the returned map always holds the same four keys.
 */
package kd.data.idi.data.statistics;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

public class SchemeQuantityStatistics {

    private static final Log logger = LogFactory.getLog(SchemeQuantityStatistics.class);

    /**
     * 获取方案统计信息
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @return Map<String, Integer>
     */
    public static Map<String, Integer> getDecisionInfo(final Date startTime, final Date endTime) {
        // These counters keep whatever they reached before an exception, because the catch block
        // falls through to building the result.
        int enableCount = 0;
        int enableSourceCount = 0;
        int enableConfigCount = 0;
        int totalCount = 0;
        // Only schemas whose enable field equals "1" are read, ordered by id.
        QFilter[] enableFilter = {
                new QFilter("enable", "=", "1")
        };
        String selectProperties = "id,sourceentitynumber,rule_tag";
        try (DataSet ds = QueryServiceHelper.queryDataSet("getDecisionInfo",
                "idi_schema", selectProperties, enableFilter, "id")){
            if (ds != null) {
                // The set records each source entity number already counted; add returns false for
                // a repeat, so each entity's records are counted at most once per call.
                HashSet<String> sourceTypeSet = new HashSet<>(16);
                while (ds.hasNext()) {
                    Row next = ds.next();
                    // Every enabled row is counted here, including rows whose rule_tag is empty or
                    // cannot be parsed.
                    enableCount++;
                    String rule_tag = next.getString("rule_tag");
                    if (rule_tag != null && !rule_tag.isEmpty()) {
                        Schema schema = IDIJSONUtils.cast(rule_tag, Schema.class);
                        // These continue statements skip the rest of the row, including the
                        // source-entity step below, so a schema whose rule_tag parses to null or
                        // has no areas adds nothing to enableSourceCount or totalCount. A null or
                        // empty rule_tag, by contrast, still reaches that step.
                        if (schema == null){
                            continue;
                        }
                        List<Area> areaList = schema.getArea();
                        if (areaList == null || areaList.isEmpty()) {
                            continue;
                        }
                        for (Area area : areaList) {
                            List<Decision> decisionList = area.getDecision();
                            if (decisionList == null || decisionList.isEmpty()) {
                                continue;
                            }
                            for (Decision decision : decisionList) {
                                // An invoice decision adds one for each of its nine flags that is
                                // true, plus the size of its custom list. For example, duplicate
                                // and crossOneYear set with two custom entries adds 4; a null
                                // invoice config adds 0.
                                if (MatchType.INVOICE.getType().equals(decision.getMatchType())) {
                                    InvoiceConfig invoiceConfig = decision.getInvoiceConfig();
                                    if (invoiceConfig != null) {
                                        if (invoiceConfig.isCertifiedOfInvoice()) {
                                            enableConfigCount++;
                                        }
                                        if (invoiceConfig.isDuplicate()) {
                                            enableConfigCount++;
                                        }
                                        if (invoiceConfig.isCheckInvoiceHeader()) {
                                            enableConfigCount++;
                                        }
                                        if (invoiceConfig.isBuyerTaxCode()) {
                                            enableConfigCount++;
                                        }
                                        if (invoiceConfig.isCompletedOfSalerInfo()) {
                                            enableConfigCount++;
                                        }
                                        if (invoiceConfig.isCompletedOfBuyerInfo()) {
                                            enableConfigCount++;
                                        }
                                        if (invoiceConfig.isFullAmountOfAllInvoices()) {
                                            enableConfigCount++;
                                        }
                                        if (invoiceConfig.isCrossOneYear()) {
                                            enableConfigCount++;
                                        }
                                        if (invoiceConfig.isContinuousNumber()) {
                                            enableConfigCount++;
                                        }
                                        List<InvoiceConfigCustom> customList = invoiceConfig.getCustomList();
                                        if (customList != null) {
                                            enableConfigCount += customList.size();
                                        }
                                    }
                                } else {
                                    // A decision of any other match type counts as exactly one
                                    // check.
                                    enableConfigCount++;
                                }
                            }
                        }
                    }

                    String sourceEntity = next.getString("sourceentitynumber");
                    if (sourceTypeSet.add(sourceEntity)) {
                        totalCount += accumulatedSourceCount(sourceEntity, startTime, endTime);
                    }
                }
                // This is assigned only after the loop ends, so an exception during the loop
                // leaves enableSourceCount at 0 even when some sources were already counted.
                enableSourceCount = sourceTypeSet.size();
            }
        } catch (Exception ex) {
            logger.error("getDecisionInfo error", ex);
        }
        Map<String, Integer> result = new HashMap<>(4);
        result.put("enableCount", enableCount);
        result.put("enableSourceCount", enableSourceCount);
        result.put("enableConfigCount", enableConfigCount);
        result.put("totalCount", totalCount);
        logger.info(String.format("getDecisionInfo result：%s",
                IDIJSONUtils.toJsonString(result)));
        return result;
    }

    /**
     * Returns 0 when the entity has no metadata or no createtime field. Otherwise it counts the
     * entity's rows with startTime <= createtime < endTime; the end is exclusive, so two
     * back-to-back windows never count the same record twice.
     */
    private static Integer accumulatedSourceCount(String sourceEntity, Date startTime, Date endTime) {
        MainEntityType dataEntityType =
                EntityMetadataCache.getDataEntityType(sourceEntity);
        if (dataEntityType != null && dataEntityType.getFields().containsKey("createtime")) {
            QFilter timeFilter = new QFilter("createtime", ">=", startTime);
            timeFilter = timeFilter.and("createtime", "<", endTime);
            try (DataSet sourceDs = QueryServiceHelper.queryDataSet("SchemeQuantityStatistics#querySourceEntity", sourceEntity, "id", new QFilter[]{timeFilter}, null)) {
                return sourceDs.count("id", true);
            }
        }
        return 0;
    }

}
