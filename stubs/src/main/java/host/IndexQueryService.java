/* Stand-in for the host's financial-analysis indicator service (fi/fas/IndexQueryService). */
package host;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers the value of an indicator from the data file's section "fasindex":
 * {@code [{"index":..,"valueType":..,"dimensions":{dimension: member,..},"value":..}]}.
 */
public final class IndexQueryService {

	private IndexQueryService() {
	}

	/**
	 * The value stored for the indicator, the value type and exactly these dimension members; null
	 * when none is stored.
	 */
	public static Object queryIndexValue(String index, String valueType, Map<String, String> members) {
		JSONArray values = (JSONArray) DemoData.section("fasindex");
		for (int i = 0; values != null && i < values.size(); i++) {
			JSONObject value = values.getJSONObject(i);
			JSONObject dimensions = value.getJSONObject("dimensions");
			if (value.getString("index").equals(index) && value.getString("valueType").equals(valueType)
					&& dimensions != null && dimensions.size() == members.size()
					&& members.entrySet().stream().allMatch(m -> String.valueOf(m.getValue()).equals(dimensions.getString(m.getKey())))) {
				return value.getBigDecimal("value");
			}
		}
		return null;
	}
}
