package kd.data.idi.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.engine.IDIInvoicePiaoZoneHelper;

/**
 * <b>描述</b>：把发票云、发票服务返回的发票解析成 idi_invoice 对象
 **/
public class InvoiceParser {

    /**
     * Parses an invoice-cloud reply {"errcode":"0000","data":{"invoice":[...]}} into idi_invoice
     * objects of the bill (IDIInvoicePiaoZoneHelper.parseInvoiceResultByBillId), each with its own
     * id. Any other reply gives an empty list, never null.
     */
    public static List<DynamicObject> parseInvoiceResult(String result, String billId) {
        List<DynamicObject> invoiceList = result == null ? null
                : IDIInvoicePiaoZoneHelper.parseInvoiceResultByBillId(result, billId, getImageNumber(billId));
        if (invoiceList == null) {
            return new ArrayList<>();
        }
        for (DynamicObject invoiceObj : invoiceList) {
            // The bill-control path checks these invoices without saving them, so each needs an id
            // of its own to keep its result apart.
            invoiceObj.set("id", System.nanoTime());
        }
        return invoiceList;
    }

    /**
     * The image number of the bill from billimagemaintain, "" when it has none.
     */
    public static String getImageNumber(String billId) {
        return IDIInvoicePiaoZoneHelper.getImageNumber(billId);
    }

    /**
     * A new idi_invoice from one invoice of a reply
     * (IDIInvoicePiaoZoneHelper.recognizeSuccessInvoiceByBillId). The caller sets the id.
     */
    public static DynamicObject recognizeSuccessInvoice(JSONObject data, String billId, String imageNumber) {
        return IDIInvoicePiaoZoneHelper.recognizeSuccessInvoiceByBillId(data, billId, imageNumber);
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
}
