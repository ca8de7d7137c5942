/*
 * Fetches the invoices linked to an expense bill from a remote invoice service and turns each into
 * a DynamicObject, while recording which other bills also claim the same invoice. queryInvoice
 * calls the "queryInvoiceByExpenseId" service with the bill's primary key and checks the returned
 * errcode. It then passes each element of the "data" array to recognizeSuccessInvoice. That method
 * fills the invoice list and the repeat map that queryInvoice has already put into its result map.
 * Callers read both collections from that map once the loop is done.
 */
package kd.data.idi.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.InvoiceParser;

public class IDIInvoiceCloudHelper {
    /**
     * Only this exact errcode counts as success; a missing or different code ends in a
     * KDBizException.
     */
    private static final String SUCCESS_CODE = "0000";
    /**
     * Result map keys; queryInvoice puts its entries under literal strings with these same values,
     * so the constants and those literals must stay equal.
     */
    public static final String INVOICE = "invoiceData";
    public static final String REPEAT = "repeatData";

    /**
     * Returns an empty map for a null bill, and also when the service answers with no "data"
     * entries; in that case neither key is present, so callers must handle absent keys as well as
     * empty collections. Any failure to call the service, a null answer or a non-success errcode
     * throws KDBizException.
     */
    public static Map<String, Object> queryInvoice(DynamicObject billObj) {
        Map<String, Object> dataMap = new HashMap();
        if (billObj == null) {
            return dataMap;
        } else {
            String reimbursementId = String.valueOf(billObj.getPkValue());
            JSONObject resultJson = null;

            try {
                // The bill's primary key, as text, is the expense id; the JSONObject cast sits
                // inside the try, so an answer of another type is reported the same way as an
                // unreachable service.
                resultJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "InputService", "queryInvoiceByExpenseId", new Object[]{reimbursementId});
            } catch (Exception ex) {
                SchemaExecutorLogger.bizError(ex);
                throw new KDBizException(ResManager.loadKDString("未找到星瀚发票云的服务，请联系管理员", "IDIInvoiceCloudHelper_1", "data-idi-core", new Object[0]));
            }

            SchemaExecutorLogger.info("use invoiceCloud, billid %s, result %s", new Object[]{reimbursementId, resultJson});
            if (resultJson == null) {
                throw new KDBizException(ResManager.loadKDString("对接星瀚发票云异常", "IDIInvoiceCloudHelper_0", "data-idi-core", new Object[0]));
            } else {
                String errcode = resultJson.getString("errcode");
                if (!SUCCESS_CODE.equals(errcode)) {
                    throw new KDBizException(ResManager.loadKDString("对接星瀚发票云异常", "IDIInvoiceCloudHelper_0", "data-idi-core", new Object[0]));
                } else {
                    // The image number is looked up once per bill and shared by every invoice
                    // parsed below.
                    String imageNumber = InvoiceParser.getImageNumber(billObj.getPkValue().toString());
                    JSONArray invoiceJsonArray = resultJson.getJSONArray("data");
                    if (invoiceJsonArray != null && !invoiceJsonArray.isEmpty()) {
                        List<DynamicObject> successInvoiceList = new ArrayList(invoiceJsonArray.size());
                        // Keyed by each invoice's serialNo; a second invoice with the same
                        // serialNo replaces the earlier list.
                        Map<String, List<RepeatInvoiceInfo>> repeatMap = new HashMap(invoiceJsonArray.size());
                        // The collections go into the map before the loop, so the loop fills the
                        // very instances the caller receives.
                        dataMap.put("invoiceData", successInvoiceList);
                        dataMap.put("repeatData", repeatMap);

                        for (int i = 0; i < invoiceJsonArray.size(); ++i) {
                            recognizeSuccessInvoice(invoiceJsonArray.getJSONObject(i), billObj, imageNumber, successInvoiceList, repeatMap);
                        }
                    }

                    return dataMap;
                }
            }
        }
    }

    /**
     * Mutates data by removing "expenseInfo" before parsing. Entries with status "1" or whose
     * expenseId is this bill are dropped, and the rest are stored under the invoice's serialNo.
     * Example: entries {expenseId: this bill} and {expenseId: "B", status: "0"} leave
     * repeatMap[serialNo] = [B]. The invoice is always appended to invoiceList, with or without
     * repeat data.
     */
    public static void recognizeSuccessInvoice(JSONObject data, DynamicObject dynamicBillObj, String imageNumber, List<DynamicObject> invoiceList, Map<String, List<RepeatInvoiceInfo>> repeatMap) {
        String repeatInfoStr = IDIJSONUtils.toJsonString(data.getJSONArray("expenseInfo"));
        // The repeat step runs only when the serialized expense list is non-empty text.
        if (StringUtils.isNotEmpty(repeatInfoStr)) {
            SchemaExecutorLogger.info("repeatInfoStr :" + repeatInfoStr);
            List<RepeatInvoiceInfo> repeatList = IDIJSONUtils.jsonCastToList(repeatInfoStr, RepeatInvoiceInfo.class);
            // Removed before InvoiceParser receives data, so the parser sees the invoice without
            // the nested expense list.
            data.remove("expenseInfo");
            if (repeatList != null && !repeatList.isEmpty()) {
                Iterator iterator = repeatList.iterator();
                String pk = String.valueOf(dynamicBillObj.getPkValue());

                while (iterator.hasNext()) {
                    RepeatInvoiceInfo info = (RepeatInvoiceInfo) iterator.next();
                    // Entries with status "1" and this bill's own entry are not treated as repeats
                    // of the invoice.
                    if ("1".equals(info.getStatus()) || pk.equals(info.getExpenseId())) {
                        iterator.remove();
                    }
                }

                String invoiceKey = data.getString("serialNo");
                // Stored even if filtering emptied the list, so a key with an empty list means
                // every claimant was excluded.
                repeatMap.put(invoiceKey, repeatList);
            }
        }

        DynamicObject invoiceData = InvoiceParser.recognizeSuccessInvoice(data, dynamicBillObj.getPkValue().toString(), imageNumber);
        // The id comes from a System.nanoTime clock reading, not from a stored key.
        invoiceData.set("id", System.nanoTime());
        invoiceList.add(invoiceData);
    }

    /**
     * Target type for the JSON cast of each "expenseInfo" entry; only expenseId and status are
     * read in this class.
     */
    protected static class RepeatInvoiceInfo {
        private String expenseNum;
        private String expenseId;
        private String status;

        public RepeatInvoiceInfo() {
        }

        public void setExpenseId(String expenseId) {
            this.expenseId = expenseId;
        }

        public void setExpenseNum(String expenseNum) {
            this.expenseNum = expenseNum;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getExpenseId() {
            return this.expenseId;
        }

        public String getStatus() {
            return this.status;
        }

        public String getExpenseNum() {
            return this.expenseNum;
        }
    }
}
