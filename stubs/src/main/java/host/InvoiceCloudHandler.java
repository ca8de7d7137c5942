/* Replacement for the invoice cloud's HTTP API: tokens and the invoices of an expense. */
package host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.data.idi.util.IDIEncryptUtils;

/**
 * Serves "&lt;context&gt;/base/oauth/token" and
 * "&lt;context&gt;/m4/bill/expense/message/query/expenseId/thirdparty?access_token=…" from the data
 * file's section "invoiceCloud": {"clients": {clientId: secret}, "expenses": {expenseId: [invoice…]}}.
 * A token is issued for a known client id when the sign is the MD5 of id + secret + timestamp;
 * the query answers errcode "0000" and the expense's invoices for a token it issued, else an
 * error code.
 */
public class InvoiceCloudHandler implements HttpHandler {

	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/base/oauth/token")) {
				reply = token(request);
			} else if (path.endsWith("/bill/expense/message/query/expenseId/thirdparty")) {
				reply = invoices(exchange.getRequestURI().getQuery(), request);
			} else {
				reply = reply("1004", "unknown service " + path);
			}
		} catch (RuntimeException e) {
			reply = reply("9999", String.valueOf(e.getMessage()));
		}
		JsonHandler.send(exchange, 200, reply.toJSONString());
	}

	private JSONObject token(JSONObject request) {
		String clientId = request.getString("client_id");
		JSONObject clients = section().getJSONObject("clients");
		String secret = clients == null || clientId == null ? null : clients.getString(clientId);
		if (secret == null) {
			return reply("1001", "unknown client_id");
		}
		String sign = IDIEncryptUtils.getMD5(clientId + secret + request.getString("timestamp"));
		if (!sign.equalsIgnoreCase(request.getString("sign"))) {
			return reply("1002", "sign mismatch");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.put(token, clientId);
		JSONObject reply = reply("0000", "success");
		reply.put("access_token", token);
		reply.put("expires_in", 129600);
		return reply;
	}

	private JSONObject invoices(String query, JSONObject request) {
		String token = query == null || !query.startsWith("access_token=") ? null : query.substring("access_token=".length());
		if (token == null || !TOKENS.containsKey(token)) {
			return reply("1003", "invalid access_token");
		}
		JSONObject expenses = section().getJSONObject("expenses");
		JSONArray invoices = expenses == null ? null : expenses.getJSONArray(request.getString("expenseId"));
		JSONObject data = new JSONObject();
		data.put("invoice", invoices == null ? new JSONArray() : invoices);
		JSONObject reply = reply("0000", "success");
		reply.put("data", data);
		return reply;
	}

	private static JSONObject section() {
		Object section = DemoData.section("invoiceCloud");
		return section instanceof JSONObject ? (JSONObject) section : new JSONObject();
	}

	private static JSONObject reply(String code, String description) {
		JSONObject reply = new JSONObject();
		reply.put("errcode", code);
		reply.put("description", description);
		return reply;
	}
}
