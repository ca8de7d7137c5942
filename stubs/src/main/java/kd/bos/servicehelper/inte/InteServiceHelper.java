/* Stand-in for the host platform's InteServiceHelper: the user's number and currency formats. */
package kd.bos.servicehelper.inte;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.DemoData;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
	/**
	 * The user's formats: from the data files' section "userFormat" keyed by user id
	 * ({"1": {"currencySymbols": "$", "currencyNumber": "USD", "minimumFractionDigits": 2,
	 * "numberFractionDigits": [2, 4]}}), else the defaults (¥, CNY, 2; numbers 2 to 3 fraction digits).
	 */
	public static FormatObject getUserFormat(long userId) {
		Object section = DemoData.section("userFormat");
		JSONObject user = section instanceof JSONObject ? ((JSONObject) section).getJSONObject(String.valueOf(userId)) : null;
		if (user == null) {
			user = new JSONObject();
		}
		CurrencyFormatObject currency = new CurrencyFormatObject(
				user.containsKey("currencySymbols") ? user.getString("currencySymbols") : "¥",
				user.containsKey("currencyNumber") ? user.getString("currencyNumber") : "CNY",
				user.containsKey("minimumFractionDigits") ? user.getIntValue("minimumFractionDigits") : 2);
		JSONArray numberDigits = user.getJSONArray("numberFractionDigits");
		int minNumber = numberDigits == null ? 2 : numberDigits.getIntValue(0);
		int maxNumber = numberDigits == null ? 3 : numberDigits.getIntValue(1);
		return new FormatObject(currency, minNumber, maxNumber);
	}
}
