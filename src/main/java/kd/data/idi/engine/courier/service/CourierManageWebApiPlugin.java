/*
 * Receives pushed tracking data and stores it as an idi_logistics_info record keyed by waybill
 * number. The last_result block, read from data.express_info or directly from data, supplies the
 * header fields and a newest-first list of route entries. Those entries are written oldest-first
 * into dataentryentity. If a record with the same kuaidinum exists, only entries beyond its
 * current count are appended and state, ischeck and company name are refreshed. The save operation
 * then runs, and returnKuaidi answers with status 200 or 400.
 */
package kd.data.idi.engine.courier.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * The form id, key conversion, AI command and context-based service hooks do nothing or return
 * null, so only the map-based doCustomService does work.
 */
public class CourierManageWebApiPlugin implements IBillWebApiPlugin {
    @Override
    public String getVersion() {
        return IBillWebApiPlugin.super.getVersion();
    }

    public String getFormId() {
        return null;
    }

    public void setFormId(String fid) {}

    public void convertPk(ConvertPkEvent e) {

    }

    public void doAICommand(AICommandEvent e) {

    }

    /**
     * Without data in params, nothing is built or saved and the reply carries status 400.
     */
    public ApiResult doCustomService(Map<String, Object> params) {
        SchemaExecutorLogger.error("doCustomService params is " + params);
        ApiResult apiResult = new ApiResult();
        Map data = (Map)params.get("data");
        DynamicObject logisticsObject = null;
        if (data != null) {
            // last_result 有两种位置：在 data 的 express_info 里面，或者直接在 data 下
            Map expressInfo = (Map)data.get("express_info");
            // When express_info is present, its last_result is used even if data also has one at
            // the top level.
            Map lastData = (expressInfo != null) ? (Map)expressInfo.get("last_result") : (Map)data.get("last_result");
            logisticsObject = BusinessDataServiceHelper.newDynamicObject("idi_logistics_info");
            String order = (String)lastData.get("kuaidi_num");// 运单号
            String companyCode = (String)lastData.get("company_code");// 快递公司代码
            String companyName = (String)lastData.get("com_name");// 快递公司名字
            String logisticStatus = (String)lastData.get("state");// 物流状态
            String isCheck = (String)lastData.get("is_check");// 是否已收件
            logisticsObject.set("kuaidinum", order);
            logisticsObject.set("companycode", companyCode);
            // 当companyName为空，但companyCode不为空的时候，通过companyCode反查公司名称
            if (StringUtils.isEmpty(companyName) && StringUtils.isNotEmpty(companyCode)) {
                String logisticcompNumber = "bd_logisticcomp";
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(logisticcompNumber);
                if (mainType == null) {// 没有物流公司实体时保留原名称
                    logisticsObject.set("kuadicomname", companyName);
                } else {
                    DynamicObjectCollection companyRows = QueryServiceHelper.query(logisticcompNumber, "name",
                        new QFilter[] {new QFilter("number", "=", companyCode)});
                    if (companyRows == null || companyRows.isEmpty()) {
                        logisticsObject.set("kuadicomname", companyName);
                    } else {
                        companyName = companyRows.get(0).getString("name");
                        logisticsObject.set("kuadicomname", companyName);
                    }
                }
            } else {
                logisticsObject.set("kuadicomname", companyName);
            }

            logisticsObject.set("state", logisticStatus);
            logisticsObject.set("ischeck", isCheck);
            List dataArray = (List)lastData.get("data");
            if (dataArray != null && !dataArray.isEmpty()) {
                DynamicObjectCollection cols = logisticsObject.getDynamicObjectCollection("dataentryentity");
                // 在保存之前,先进行一次清空,以便处理合并后由于数据减少造成的冗余数据
                cols.clear();
                // 面板明细是（最新-最旧）,下面是将（最旧-最新）插入明细
                int seq = 0;
                // Walks from the last element to the first, so pushed [newest, middle, oldest]
                // gets seq 0 for oldest, 1 for middle and 2 for newest. The first element visited,
                // index size-1, supplies sendtime.
                for (int i = dataArray.size() - 1; i >= 0; i--) {
                    Map logisticMap = (Map)dataArray.get(i);
                    String areaCode = (String)logisticMap.get("area_code");// 城市代码
                    String areaName = (String)logisticMap.get("area_name");// 城市名称
                    String context = (String)logisticMap.get("context");// 描述
                    String ftime = (String)logisticMap.get("f_time");// 时间
                    String logisticStatusStr = (String)logisticMap.get("status");// 签收状态
                    DynamicObject logisticObj = cols.addNew();
                    logisticObj.set("areacode", areaCode);
                    logisticObj.set("areaname", areaName);
                    logisticObj.set("context", context);
                    logisticObj.set("ftime", ftime);
                    logisticObj.set("status", logisticStatusStr);
                    logisticObj.set("seq", seq);
                    // 最旧一条的时间作为发件时间
                    if (i == dataArray.size() - 1) {
                        logisticsObject.set("sendtime", ftime);
                    }
                    seq++;
                }

            }
        } else {

            apiResult = returnKuaidi(false);
        }
        if (logisticsObject != null) {
            // Existing records are matched by waybill number only, whatever the company code.
            List<QFilter> filters = new ArrayList();
            filters.add(new QFilter("kuaidinum", "=", logisticsObject.get("kuaidinum")));
            DynamicObject logisticsIdDyn = QueryServiceHelper.queryOne("idi_logistics_info", "id",
                filters.toArray(new QFilter[0]));
            DynamicObject saveObj = logisticsObject;
            if (logisticsIdDyn != null) {
                DynamicObject result = BusinessDataServiceHelper.loadSingle(logisticsIdDyn.get("id"), "idi_logistics_info");
                if (result != null) {
                    DynamicObjectCollection oldCols = result.getDynamicObjectCollection("dataentryentity");
                    DynamicObjectCollection newCols = logisticsObject.getDynamicObjectCollection("dataentryentity");
                    // Merging treats the stored entries as a prefix of the new oldest-first list.
                    // With 3 stored and 5 pushed, pushed indexes 3 and 4 are appended; with 5 or
                    // fewer pushed, nothing is added. Stored entries, sendtime and companycode are
                    // left as they are.
                    int startIndex = oldCols.size();
                    if (newCols.size() > startIndex) {
                        int addCount = newCols.size() - startIndex;
                        for (int i = 0; i < addCount; i++) {
                            oldCols.add(newCols.get(startIndex + i));
                        }
                    }
                    result.set("state", logisticsObject.get("state"));
                    result.set("ischeck", logisticsObject.get("ischeck"));
                    result.set("kuadicomname", logisticsObject.get("kuadicomname"));
                    saveObj = result;
                }
            }
            // Runs the save operation in-process; its success alone decides between status 200 and
            // 400.
            OperationServiceImpl operationService = new OperationServiceImpl();
            OperationResult opResult = operationService.localInvokeOperation("save", new DynamicObject[] {saveObj},
                OperateOption.create());
            if (opResult.isSuccess()) {
                apiResult = returnKuaidi(true);
            } else {
                apiResult = returnKuaidi(false);
            }
        } else {
            apiResult = returnKuaidi(false);
        }
        return apiResult;
    }

    /**
     * The reply's data is a map whose status is "200" on success and "400" otherwise, matching the
     * success flag.
     */
    private ApiResult returnKuaidi(boolean isSuccess) {
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(isSuccess);
        Map<String, String> statusMap = new HashMap<>();
        statusMap.put("status", isSuccess ? "200" : "400");
        apiResult.setData(statusMap);
        return apiResult;
    }

    public ApiResult doCustomService(WebApiContext ctx) {
        return null;
    }
}
