/*
 * Handles both provider endpoints in one handler. The body is read as a URL-encoded form into a
 * TreeMap, so the sign check walks the keys in ascending order. A path ending in "/token" issues a
 * token, and any other path runs a route query. Every reply goes out with HTTP status 200, and the
 * outcome is in its JSON "code". Tokens issued here stay in the static ISSUED map, which all
 * requests share, and are looked up before the data file's "tokens" section. A route matches only
 * when both its tracking number and its company code equal the query's.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replacement of the courier-tracking provider, answering from the data file's section "courier":
 * <pre>
 * {"clients":[{"clientId":..,"secret":..,"expiresIn":7200}],
 *  "tokens":[{"token":..,"clientId":..,"expiresAt":"yyyy-MM-dd HH:mm:ss"}],   tokens issued before
 *  "routes":[{"kuaidi_num":..,"company_code":..,"com_name":..,"state":..,"is_check":..,
 *             "data":[{"area_code","area_name","context","f_time","status"}, newest first]}]}
 * </pre>
 * {@code /open/oauth/token} gives a token to a known client whose MD5 sign matches;
 * {@code /v7/open/api/routeQuery} checks app key, sign and token (code 40018 for an unknown or
 * expired token) and answers the route of the tracking number. The sign is the upper-case MD5 of
 * secret + key1value1key2value2… (keys ascending, without "sign") + secret.
 */
public class CourierHandler implements HttpHandler {

	/** token → {clientId, expiry in ms} of the tokens this server gave out */
	private static final Map<String, Object[]> ISSUED = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		JSONObject section = (JSONObject) DemoData.section("courier");
		JSONObject reply = exchange.getRequestURI().getPath().endsWith("/token") ? token(section, form)
			: routeQuery(section, form);
		JsonHandler.send(exchange, 200, reply.toJSONString());
	}

	private JSONObject token(JSONObject section, Map<String, String> form) {
		JSONObject client = client(section, form.get("client_id"));
		if (client == null || !signed(form, client) || !client.getString("secret").equals(form.get("client_secret"))) {
			return error(40001, "client unknown or sign mismatch");
		}
		int expiresIn = client.getIntValue("expiresIn") > 0 ? client.getIntValue("expiresIn") : 7200;
		String token = UUID.randomUUID().toString().replace("-", "");
		ISSUED.put(token, new Object[] {client.getString("clientId"), System.currentTimeMillis() + expiresIn * 1000L});
		JSONObject reply = new JSONObject();
		reply.put("access_token", token);
		reply.put("expires_in", String.valueOf(expiresIn));
		return reply;
	}

	private JSONObject routeQuery(JSONObject section, Map<String, String> form) {
		JSONObject client = client(section, form.get("app_key"));
		if (client == null || !signed(form, client)) {
			return error(40001, "app key unknown or sign mismatch");
		}
		Object[] issued = tokenOf(section, form.get("access_token"));
		if (issued == null || !client.getString("clientId").equals(issued[0])
			|| (Long) issued[1] < System.currentTimeMillis()) {
			return error(40018, "access_token invalid or expired");
		}
		JSONObject query = JSONObject.parseObject(form.get("data"));
		String number = query == null ? null : query.getString("kuaidi_num");
		JSONArray routes = section.getJSONArray("routes");
		for (int i = 0; routes != null && i < routes.size(); i++) {
			JSONObject route = routes.getJSONObject(i);
			if (route.getString("kuaidi_num").equals(number)
				&& route.getString("company_code").equals(query.getString("kuaidi_com"))) {
				JSONObject data = new JSONObject();
				data.put("last_result", route);
				JSONObject reply = new JSONObject();
				reply.put("code", 200);
				reply.put("message", "ok");
				reply.put("data", data);
				return reply;
			}
		}
		return error(404, "no route for " + number);
	}

	private static Object[] tokenOf(JSONObject section, String token) {
		Object[] issued = token == null ? null : ISSUED.get(token);
		JSONArray tokens = section.getJSONArray("tokens");
		for (int i = 0; issued == null && tokens != null && i < tokens.size(); i++) {
			JSONObject t = tokens.getJSONObject(i);
			if (t.getString("token").equals(token)) {
				try {
					long expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t.getString("expiresAt")).getTime();
					issued = new Object[] {t.getString("clientId"), expiry};
				} catch (ParseException e) {
					throw new IllegalArgumentException("bad expiresAt of token " + token, e);
				}
			}
		}
		return issued;
	}

	private static JSONObject client(JSONObject section, String clientId) {
		JSONArray clients = section == null ? null : section.getJSONArray("clients");
		for (int i = 0; clients != null && i < clients.size(); i++) {
			if (clients.getJSONObject(i).getString("clientId").equals(clientId)) {
				return clients.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean signed(Map<String, String> form, JSONObject client) {
		String secret = client.getString("secret");
		StringBuilder text = new StringBuilder(secret);
		form.forEach((k, v) -> {
			if (!"sign".equals(k)) {
				text.append(k).append(v);
			}
		});
		text.append(secret);
		return DigestUtils.md5Hex(text.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase()
			.equals(form.get("sign"));
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new TreeMap<>();
		try (InputStream in = exchange.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return form;
	}

	private static JSONObject error(int code, String message) {
		JSONObject reply = new JSONObject();
		reply.put("code", code);
		reply.put("message", message);
		return reply;
	}
}
