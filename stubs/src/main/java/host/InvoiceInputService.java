/* Stand-in for the host's invoice input service (imc/rim/InputService). */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers queryInvoiceByExpenseId from the data file's section "invoiceService":
 * {expenseId: [invoice…]}, each invoice as the invoice cloud gives it plus "serialNo" and
 * "expenseInfo" (the other expenses that use it).
 */
public class InvoiceInputService {

	/** {"errcode":"0000","data":[…]} with a copy of the expense's invoices (an empty list when it has none). */
	public static JSONObject queryInvoiceByExpenseId(String expenseId) {
		Object section = DemoData.section("invoiceService");
		JSONArray invoices = section instanceof JSONObject ? ((JSONObject) section).getJSONArray(expenseId) : null;
		JSONObject reply = new JSONObject();
		reply.put("errcode", "0000");
		reply.put("data", invoices == null ? new JSONArray() : JSON.parseArray(invoices.toJSONString()));
		return reply;
	}
}
