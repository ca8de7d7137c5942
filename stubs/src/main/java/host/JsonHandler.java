/* Base of the outside-server replacements that take and answer JSON. */
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Reads the request body as a JSON object, answers with the JSON that {@link #answer} gives
 * (status 200), or with status 500 and the error's text.
 */
abstract class JsonHandler implements HttpHandler {

	/** The reply to one request. */
	abstract Object answer(JSONObject request);

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply = JSON.toJSONString(answer(request == null ? new JSONObject() : request));
		} catch (RuntimeException e) {
			status = 500;
			reply = String.valueOf(e);
		}
		send(exchange, status, reply);
	}

	/** Writes the JSON text as the exchange's reply, with the status (every replacement's JSON reply). */
	static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The reply of the AI replacements to a request without its text: {"code": 1, "err": "text is empty"}. */
	static Map<String, Object> textEmpty() {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("code", 1);
		reply.put("err", "text is empty");
		return reply;
	}

	/** A data file's section as an array of objects (empty when absent). */
	static JSONArray rows(String section) {
		Object rows = DemoData.section(section);
		return rows instanceof JSONArray ? (JSONArray) rows : new JSONArray();
	}
}
