package kd.data.idi.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.engine.IDIInvoicePiaoZoneHelper;

/**
 * <b>描述</b>：把发票云、发票服务返回的发票解析成 idi_invoice 对象
 **/
public class InvoiceParser {

    private static final String SUCCESS_CODE = "0000";
    private static final String INVOICEFORM = "idi_invoice";
    private static final String BILLID = "billid";
    private static final String IMAGENUMBER = "imagenumber";
    private static final String ENTRYKEYVALUE = "entrykeyvalue";
    private static final String INVOICEKEY = "invoicekey";
    private static final String INVOICEVALUE = "invoicevalue";

    /**
     * Parses an invoice-cloud reply {"errcode":"0000","data":{"invoice":[...]}} into idi_invoice
     * objects of the bill, each with its own id and its duplicate key. Any other reply gives an
     * empty list, never null.
     */
    public static List<DynamicObject> parseInvoiceResult(String result, String billId) {
        List<DynamicObject> invoiceList = new ArrayList<>();
        JSONObject resultJson = result == null ? null : JSONObject.parseObject(result);
        if (resultJson == null || !SUCCESS_CODE.equals(resultJson.getString("errcode"))) {
            return invoiceList;
        }
        JSONObject dataJson = resultJson.getJSONObject("data");
        JSONArray invoiceJsonArray = dataJson == null ? null : dataJson.getJSONArray("invoice");
        if (invoiceJsonArray == null || invoiceJsonArray.isEmpty()) {
            return invoiceList;
        }
        String imageNumber = getImageNumber(billId);
        for (int i = 0; i < invoiceJsonArray.size(); i++) {
            DynamicObject invoiceObj = recognizeSuccessInvoice(invoiceJsonArray.getJSONObject(i), billId, imageNumber);
            // The bill-control path checks these invoices without saving them, so each needs an id
            // of its own to keep its result apart.
            invoiceObj.set("id", System.nanoTime());
            IDIInvoicePiaoZoneHelper.trainAndPlanInvoiceHandle(invoiceObj);
            invoiceList.add(invoiceObj);
        }
        return invoiceList;
    }

    /**
     * The image number of the bill from billimagemaintain, "" when it has none.
     */
    public static String getImageNumber(String billId) {
        DynamicObject bill = QueryServiceHelper.queryOne("billimagemaintain", IMAGENUMBER, new QFilter[]{new QFilter(BILLID, "=", billId)});
        if (bill == null) {
            return "";
        }
        return bill.getString(IMAGENUMBER);
    }

    /**
     * Builds a new idi_invoice from one invoice of a reply: the header columns, one entryentity
     * row per field of each item (tagged with the item's index), one entrykeyvalue row per
     * top-level field, and the "isTrue" flag ("0" when checkStatus is "2", else "1"). Values are
     * kept as text, since the checks read them as strings. The caller sets the id.
     */
    public static DynamicObject recognizeSuccessInvoice(JSONObject data, String billId, String imageNumber) {
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject(INVOICEFORM);
        invoiceObj.set(BILLID, billId);
        invoiceObj.set(IMAGENUMBER, imageNumber);
        invoiceObj.set("invoicecode", data.getString("invoiceCode") == null ? "" : data.getString("invoiceCode"));
        invoiceObj.set("invoicedate", data.getString("invoiceDate"));
        invoiceObj.set("invoicetype", data.getString("invoiceType") == null ? "" : data.getString("invoiceType"));
        invoiceObj.set("invoiceno", data.getString("invoiceNo") == null ? "" : data.getString("invoiceNo"));
        invoiceObj.set("createtime", new Date());
        String isTrue = "2".equals(data.getString("checkStatus")) ? "0" : "1";

        JSONArray items = data.getJSONArray("items");
        if (items != null) {
            DynamicObjectCollection itemRows = invoiceObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < items.size(); i++) {
                for (Map.Entry<String, Object> entry : items.getJSONObject(i).entrySet()) {
                    DynamicObject itemRow = itemRows.addNew();
                    itemRow.set("invoiceentrykey", entry.getKey());
                    itemRow.set("invoiceentryvalue", toText(entry.getValue()));
                    itemRow.set("invoiceentryindex", i);
                }
            }
        }
        DynamicObjectCollection keyValueRows = invoiceObj.getDynamicObjectCollection(ENTRYKEYVALUE);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            DynamicObject keyValueRow = keyValueRows.addNew();
            keyValueRow.set(INVOICEKEY, entry.getKey());
            keyValueRow.set(INVOICEVALUE, toText(entry.getValue()));
        }
        DynamicObject isTrueRow = keyValueRows.addNew();
        isTrueRow.set(INVOICEKEY, "isTrue");
        isTrueRow.set(INVOICEVALUE, isTrue);
        return invoiceObj;
    }

    /**
     * Flattens each invoice into the map that the checks read (see
     * IDIInvoicePiaoZoneHelper.convertInvoiceMap), with "invoiceid" as a Long.
     */
    public static List<Map<String, Object>> convertInvoiceMap(List<DynamicObject> invoiceList) {
        List<Map<String, Object>> values = IDIInvoicePiaoZoneHelper.convertInvoiceMap(invoiceList);
        for (int i = 0; i < values.size(); i++) {
            values.get(i).put("invoiceid", invoiceList.get(i).getLong("id"));
        }
        return values;
    }

    private static String toText(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
