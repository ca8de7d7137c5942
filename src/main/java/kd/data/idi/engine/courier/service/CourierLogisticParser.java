package kd.data.idi.engine.courier.service;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Turns the courier provider's route-query reply into {@code idi_logistics_info} objects, with the
 * fields that the push web API stores ({@link CourierManageWebApiPlugin}). A reply
 * {@code {"code":200,"data":{"last_result":{...}}}} is a route; any other reply carries a
 * {@code message} that becomes the error object's {@code message}.
 */
public class CourierLogisticParser {

    private static final String ENTITY = "idi_logistics_info";

    private static final int MAX_MESSAGE = 255;

    private CourierLogisticParser() {
    }

    /**
     * @return the route as a new object (route rows oldest first, seq from 0), or null when the
     *         reply is not a route
     */
    public static DynamicObject parse(String content) {
        JSONObject reply = toJson(content);
        JSONObject data = reply == null || reply.getIntValue("code") != 200 ? null : reply.getJSONObject("data");
        Map<String, Object> lastResult = data == null ? null : data.getJSONObject("last_result");
        if (lastResult == null) {
            return null;
        }
        DynamicObject logistics = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        logistics.set("kuaidinum", string(lastResult.get("kuaidi_num")));
        logistics.set("companycode", string(lastResult.get("company_code")));
        logistics.set("kuadicomname", string(lastResult.get("com_name")));
        logistics.set("state", string(lastResult.get("state")));
        logistics.set("ischeck", string(lastResult.get("is_check")));
        List<?> routeRows = (List<?>) lastResult.get("data");
        if (routeRows != null) {
            DynamicObjectCollection cols = logistics.getDynamicObjectCollection("dataentryentity");
            // the reply lists the newest row first; the rows are stored oldest first
            for (int i = routeRows.size() - 1, seq = 0; i >= 0; i--, seq++) {
                Map<?, ?> routeRow = (Map<?, ?>) routeRows.get(i);
                DynamicObject row = cols.addNew();
                row.set("areacode", string(routeRow.get("area_code")));
                row.set("areaname", string(routeRow.get("area_name")));
                row.set("context", string(routeRow.get("context")));
                row.set("ftime", string(routeRow.get("f_time")));
                row.set("status", string(routeRow.get("status")));
                row.set("seq", seq);
                if (seq == 0) {
                    logistics.set("sendtime", string(routeRow.get("f_time")));
                }
            }
        }
        return logistics;
    }

    /**
     * The error object of a reply that is not a route: its {@code message}, else the reply itself, else
     * a text saying that nothing came back.
     */
    public static DynamicObject parseError(String content, CourierParam param) {
        JSONObject reply = toJson(content);
        String message = reply != null && reply.getString("message") != null ? reply.getString("message") : content;
        if (message == null || message.isEmpty()) {
            message = ResManager.loadKDString("物流查询没有返回内容", "CourierLogisticParser_0", "data-idi-core");
        }
        return createError(message, param);
    }

    /**
     * An object for the param's number whose {@code message} says why no route came back.
     */
    public static DynamicObject createError(String message, CourierParam param) {
        DynamicObject logistics = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        logistics.set("kuaidinum", param.getOrder());
        logistics.set("companycode", param.getCompanyNum());
        logistics.set("kuadicomname", param.getCompanyName());
        logistics.set("message", message.length() > MAX_MESSAGE ? message.substring(0, MAX_MESSAGE) : message);
        return logistics;
    }

    private static JSONObject toJson(String content) {
        try {
            Object json = content == null ? null : JSON.parse(content);
            return json instanceof JSONObject ? (JSONObject) json : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
