/*
 * Records, and reads back, the run state of an inspection schema for a bill. A run is one
 * idi_schemaexeresult row created in running status. Each decision gets one idi_itemexeresult row,
 * also created running and later updated with its status, JSON result and deduction.
 * updateSchemaStatusItemExistFailed then settles the run as failed or succeeded. On the read side,
 * queryLastSchemaResult finds the newest run for a page, schema, bill and type; isRunning checks
 * its status; and build merges its item rows with the schema's areas and decisions into a
 * SchemaResult plus a flag telling whether the run has ended.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

public class SchemaExeResultHelper {
    private static Log logger = LogFactory.getLog(SchemaExeResultHelper.class);

    /**
     * These three values are written to the status field of both run rows and item rows; an item
     * stays running until updateItemResultStatus replaces its status.
     */
    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_SUCCEED = "succeed";
    public static final String STATUS_FAILED = "failed";

    /**
     * 创建方案执行结果
     *
     * @param schemaId  方案ID
     * @param billId    单据Id
     * @param billType  单据类型
     * @param pageId    pageId
     * @return 结果id
     */
    public static long createSchemaResult(long schemaId, long billId, String billType, String pageId) {
        // The common part fills in creator, date, org, trace id and running status from the
        // current request.
        DynamicObject schemaResult = createSchemaResultCommon();
        schemaResult.set("schema_id", schemaId);
        // The bill id is stored as text, and queryLastSchemaResult filters on it the same way,
        // through String.valueOf.
        schemaResult.set("billid", String.valueOf(billId));
        schemaResult.set("billtype_id", billType);
        schemaResult.set("pageid", pageId);
        SaveServiceHelper.save(new DynamicObject[]{schemaResult});
        // The id is read after the save so the caller gets the stored row's id, which updateStatus
        // and createItemResult take as input.
        return schemaResult.getLong("id");
    }

    /**
     * 创建通用方案执行结果
     *
     * @return 通用结果
     */
    public static DynamicObject createSchemaResultCommon() {
        DynamicObject schemaResult = BusinessDataServiceHelper.newDynamicObject("idi_schemaexeresult");
        // A current RequestContext is required, since the user, org and trace id all come from the
        // calling request.
        RequestContext rc = RequestContext.get();
        schemaResult.set("creater_id", rc.getCurrUserId());
        schemaResult.set("createdate", new Date());
        schemaResult.set("org_id", rc.getOrgId());
        schemaResult.set("traceid", rc.getTraceId());
        schemaResult.set("status", STATUS_RUNNING);
        return schemaResult;
    }

    /**
     * 更新结果状态
     *
     * @param id     结果id
     * @param status 状态值
     */
    public static void updateStatus(long id, String status) {
        // Only id and status are loaded, the fields this update touches.
        DynamicObject schemaResult = BusinessDataServiceHelper.loadSingle(id,
                "idi_schemaexeresult", "id,status");
        schemaResult.set("status", status);
        SaveServiceHelper.update(schemaResult);
    }

    /**
     * 创建决策结果
     *
     * @param schemaResultId 方案结果id
     * @param areaId         领域id
     * @param areaName       领域名
     * @param decision       决策
     * @return 决策结果id
     */
    public static long createItemResult(long schemaResultId,String areaId,String areaName, Decision decision) {
        // Each decision of a run gets its own row, linked to the run by schemaresultid; build
        // later groups these rows by areaid and itemid.
        DynamicObject itemResult = BusinessDataServiceHelper.newDynamicObject("idi_itemexeresult");
        itemResult.set("schemaresultid", schemaResultId);
        itemResult.set("areaid",areaId);
        itemResult.set("area", areaName);
        itemResult.set("itemid", decision.getPk());
        itemResult.set("item", decision.getName());
        itemResult.set("matchtype", decision.getMatchType());
        // The whole decision is kept as JSON. build does not read it back; it uses the live
        // schema's decision instead.
        itemResult.set("config_tag", IDIJSONUtils.toJsonString(decision));
        itemResult.set("status", STATUS_RUNNING);
        itemResult.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{itemResult});
        return itemResult.getLong("id");
    }

    /**
     * 更新决策结果
     *
     * @param id        结果id
     * @param status    状态
     * @param result    决策结果
     * @param deduction 扣分
     */
    public static void updateItemResultStatus(long id, String status, DecisionResult result, BigDecimal deduction) {
        DynamicObject itemResult = BusinessDataServiceHelper.loadSingle(id,
                "idi_itemexeresult", "id,result_tag,deduction,status");
        itemResult.set("status", status);
        // build casts result_tag back to DecisionResult, and when that cast gives null it skips
        // the decision.
        itemResult.set("result_tag", IDIJSONUtils.toJsonString(result));
        // build adds this deduction to the run's score for every ended item that has a result.
        itemResult.set("deduction", deduction);
        SaveServiceHelper.update(itemResult);
    }

    /**
     * 存在失败的检查项时更新方案状态为失败，否则为成功
     *
     * @param schemaResultId 方案结果id
     */
    public static void updateSchemaStatusItemExistFailed(long schemaResultId) {
        // One failed item marks the whole run failed. Items still running do not count as failed,
        // so calling this before they end reports success.
        if (QueryServiceHelper.exists("idi_itemexeresult",
                new QFilter[]{new QFilter("schemaresultid", "=", schemaResultId),
                        new QFilter("status", "=", STATUS_FAILED)})) {
            updateStatus(schemaResultId, STATUS_FAILED);
        } else {
            updateStatus(schemaResultId, STATUS_SUCCEED);
        }
    }

    /**
     * 查询最后一次的方案执行结果
     *
     * @param schema    方案
     * @param billId    单据id
     * @param billType  单据类型
     * @return 结果集
     */
    public static DynamicObject queryLastSchemaResult(Schema schema, long billId, String billType, String pageId) {
        long schemaId = schema.getId();
        // All four filters must match, so a run started from another page is not found for this
        // page.
        QFilter pageFilter = new QFilter("pageid", "=", pageId);
        QFilter schemaFilter = new QFilter("schema", "=", schemaId);
        QFilter billIdFilter = new QFilter("billid", "=", String.valueOf(billId));
        QFilter billTypeFilter = new QFilter("billtype", "=", billType);
        // Rows are sorted newest first by createdate and capped at one, so only the latest run
        // comes back.
        DynamicObjectCollection list = QueryServiceHelper.query("SchemaExeResultHelper.querySchemaResult",
                "idi_schemaexeresult", "id,status",
                new QFilter[]{pageFilter, schemaFilter, billIdFilter, billTypeFilter},
                "createdate desc", 1);
        return list.size() == 0 ? null : list.get(0);

    }

    public static boolean isRunning(Schema schema, long billId, String billType,String pageId) {
        DynamicObject schemaResultObj = queryLastSchemaResult(schema, billId, billType,pageId);
        if (schemaResultObj != null) {
            String schemaStatus = schemaResultObj.getString("status");
            // Any status other than running, including failed, counts as not running; with no run
            // at all the answer is false too.
            boolean isRunning = STATUS_RUNNING.equals(schemaStatus);
            if (isRunning) {
                logger.info("is running pageId:" + pageId);
            }
            return isRunning;
        }
        return false;
    }

    /**
     * 构造检查结果
     *
     * @param schema    方案
     * @param billId    单据id
     * @param billType  单据类型
     * @return 检查结果
     */
    public static  Pair<SchemaResult, Boolean> build(Schema schema, long billId, String billType, String pageId) {
        // When no run exists, the method ends in the KDBizException at the bottom rather than
        // returning an empty result.
        DynamicObject schemaResult = queryLastSchemaResult(schema, billId, billType, pageId);
        boolean end=false;
        if (schemaResult != null) {
            long schemaResultId = schemaResult.getLong("id");
            String schemaStatus = schemaResult.getString("status");
            // 查询itemResult
            DynamicObjectCollection itemResult = QueryServiceHelper.query("idi_itemexeresult",
                    "areaid,itemid,result_tag,deduction,status",
                    new QFilter[]{new QFilter("schemaresultid", "=", schemaResultId)});
            // areaid:itemid
            Map<String, Map<String, DynamicObject>> itemMap = new HashMap<>(10);
            // Item rows are grouped by areaid and then itemid; a later row with the same pair
            // replaces an earlier one.
            for (DynamicObject itemDynamicObject:itemResult) {
                String areaId = itemDynamicObject.getString("areaid");
                String itemId = itemDynamicObject.getString("itemid");
                Map<String, DynamicObject> map = itemMap.get(areaId);
                if (CollectionUtils.isEmpty(map)) {
                    map = new HashMap<>(5);
                    itemMap.put(areaId, map);
                }

                map.put(itemId,itemDynamicObject);
            }

            SchemaResult sr = new SchemaResult();

            // This status is set whatever the run state; the end flag and the score carry whether
            // the run has finished.
            sr.setStatus("success");

            // 非运行状态表示方案已执行结束
            end = !STATUS_RUNNING.equals(schemaStatus);
            // 分数 正常情况进行分数累加
            BigDecimal score = BigDecimal.ZERO;

            // Every schema area gets an AreaResult, in schema order, even the ones skipped below.
            List<Area> areaList = schema.getArea();
            List<AreaResult> areaResultList = new ArrayList<>(areaList.size());

            sr.setAreaResults(areaResultList);
            // 遍历领域
            for (Area area : areaList) {
                AreaResult areaResult = new AreaResult();
                areaResult.setArea(area);
                areaResultList.add(areaResult);
                List<Decision> decisionList = area.getDecision();
                // An area without decisions stays in the list with no decision results.
                if (decisionList == null) {
                    continue;
                }

                // Rows are matched by the schema's current area and decision pks, so an area or
                // decision added after the run started has no row.
                Map<String, DynamicObject> itemResultMap = itemMap.get(area.getPk());
                // 没有该领域的检查结果 说明方案执行期间修改了领域 所以跳过
                if (CollectionUtils.isEmpty(itemResultMap)) {
                    logger.info("modified area when schema running");
                    continue;
                }
                // 本领域是否有检查项仍在执行
                boolean hasRunning=false;
                // 塞能看到的决策
                for (Decision decision : decisionList) {
                    // Disabled decisions are left out even when a row was stored for them.
                    if (decision.isEnabled()) {

                        DynamicObject itemResultObj = itemResultMap. get(decision.getPk());
                        if (itemResultObj == null) {
                            logger.info("modified decision when schema running");
                            continue;
                        }
                        // A running item adds nothing now, but it triggers the area's loading
                        // entry after the loop.
                        if (STATUS_RUNNING.equals(itemResultObj.getString("status"))) {
                            // 还有检查项在执行
                            hasRunning=true;
                        } else {
                            String resultTag = itemResultObj.getString("result_tag");

                            DecisionResult result = IDIJSONUtils.cast(resultTag, DecisionResult.class);
                            // A decision that gave no result (stored as null, scored 0) shows nothing,
                            // as in a run in turn.
                            if (result == null) {
                                continue;
                            }
                            result.setDecision(decision);
                            // The score is the sum of the stored deductions of ended items that
                            // have results; for example, 30.4 and 57.2 give 87.6.
                            score = score.add(itemResultObj.getBigDecimal("deduction"));
                            areaResult.addDecisionResult(result);
                        }


                    }
                }

                // 本领域仍有未执行完的检查项
                if (hasRunning) {
                    // Each area gets only one loading placeholder, however many of its items are
                    // still running, and it is appended after the area's finished results.
                    DecisionResult result=new DecisionResult();
                    result.setStatus("loading");
                    String loadMessage = ResManager.loadKDString("检查结果加载中……", "SchemaParallelExecutor_0", "data-idi-core", new Object[0]);
                    result.setShowText(loadMessage);
                    areaResult.addDecisionResult(result);
                }
            }
            // Score codes: once the run has ended, the rounded sum in score mode and -1 in any
            // other analysis mode; while it is still running, -2.
            if (end) {
                if (AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
                    // Rounding is half up to a whole number, so 87.6 becomes 88 and 87.4 becomes
                    // 87.
                    score = score.setScale(0, RoundingMode.HALF_UP);
                    sr.setScore(score.intValue());
                } else {
                    sr.setScore(-1);
                }
            } else {
                // 方案仍在执行
                sr.setScore(-2);
            }
            // The Boolean in the pair is true once the run's status is anything other than
            // running.
            return new Pair<>(sr,end);
        }
        throw new KDBizException("not have data");
    }

}
