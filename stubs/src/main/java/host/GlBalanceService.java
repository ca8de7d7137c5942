/* Stand-in for the host's general-ledger balance service (fi/gl/BalanceService). */
package host;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Answers getBalance from the voucher lines of the data file's section "glBalance": {"org",
 * "bookType", "account", "currency", "assgrp": {dimension type: value id}, "date", "debitlocal",
 * "creditlocal"} (and the same with "for" and "qty"). For each requested account it sums the lines
 * of the requested org, book type (and currency, when one is asked for) whose dimensions hold the
 * requested values: before the requested bd_period → begin balance, within it → debit and credit,
 * end = begin + debit − credit, from the first of its end date's year → year debit and credit.
 * An account without such lines gives no row.
 */
public class GlBalanceService {
	private static final String[] KINDS = {"for", "local", "qty"};
	private static final String[] COLUMNS = {"begin", "debit", "credit", "yeardebit", "yearcredit"};

	/** param: the JSON that the caller builds (orgId, bookTypeId, currencyId, periodId, accountAssgrp, selector). */
	public static String getBalance(String param) {
		JSONObject request = JSON.parseObject(param);
		DynamicObject period = BusinessDataServiceHelper.loadSingle(Long.valueOf(request.getString("periodId")), "bd_period");
		Date begin = period.getDate("begindate");
		Date end = period.getDate("enddate");
		Calendar yearStart = Calendar.getInstance();
		yearStart.setTime(end);
		yearStart.set(yearStart.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		Object section = DemoData.section("glBalance");
		JSONArray lines = section instanceof JSONArray ? (JSONArray) section : new JSONArray();
		JSONArray reply = new JSONArray();
		for (Map.Entry<String, Object> account : request.getJSONObject("accountAssgrp").entrySet()) {
			JSONObject dims = new JSONObject();
			for (Object one : (JSONArray) account.getValue()) {
				dims.putAll((JSONObject) one);
			}
			JSONObject sums = null;
			for (Object one : lines) {
				JSONObject line = (JSONObject) one;
				Date date = line.getDate("date");
				if (!same(line, "org", request.get("orgId")) || !same(line, "bookType", request.get("bookTypeId"))
						|| !same(line, "account", account.getKey()) || !holds(line.getJSONObject("assgrp"), dims)
						|| request.get("currencyId") != null && !same(line, "currency", request.get("currencyId")) || date.after(end)) {
					continue;
				}
				if (sums == null) {
					sums = new JSONObject(true);
					sums.put("account", Long.valueOf(account.getKey()));
					sums.put("assgrp", dims);
					sums.put("currency", line.get("currency"));
					for (String kind : KINDS) {
						for (String column : COLUMNS) {
							sums.put(column + kind, BigDecimal.ZERO);
						}
					}
				}
				for (String kind : KINDS) {
					BigDecimal debit = amount(line, "debit" + kind);
					BigDecimal credit = amount(line, "credit" + kind);
					add(sums, (date.before(begin) ? "begin" : "debit") + kind, date.before(begin) ? debit.subtract(credit) : debit);
					add(sums, "credit" + kind, date.before(begin) ? BigDecimal.ZERO : credit);
					add(sums, "yeardebit" + kind, date.before(yearStart.getTime()) ? BigDecimal.ZERO : debit);
					add(sums, "yearcredit" + kind, date.before(yearStart.getTime()) ? BigDecimal.ZERO : credit);
					sums.put("end" + kind, sums.getBigDecimal("begin" + kind).add(sums.getBigDecimal("debit" + kind))
							.subtract(sums.getBigDecimal("credit" + kind)));
				}
			}
			if (sums != null) {
				sums.keySet().retainAll(request.getJSONArray("selector"));
				reply.add(sums);
			}
		}
		return reply.toJSONString();
	}

	private static boolean same(JSONObject line, String key, Object value) {
		return value != null && String.valueOf(value).equals(line.getString(key));
	}

	private static boolean holds(JSONObject lineDims, JSONObject dims) {
		for (Map.Entry<String, Object> dim : dims.entrySet()) {
			if (lineDims == null || !String.valueOf(dim.getValue()).equals(lineDims.getString(dim.getKey()))) {
				return false;
			}
		}
		return true;
	}

	private static BigDecimal amount(JSONObject line, String column) {
		BigDecimal value = line.getBigDecimal(column);
		return value == null ? BigDecimal.ZERO : value;
	}

	private static void add(JSONObject sums, String column, BigDecimal value) {
		BigDecimal had = sums.getBigDecimal(column);
		sums.put(column, had == null ? value : had.add(value));
	}
}
