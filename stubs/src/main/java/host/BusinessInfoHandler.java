/* Replacement for the business-information (company registration) server. */
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers {"keyWord": …, "catalog": [field…]} with {"status": "success", "data": [company…]}: the
 * companies of the data file's section "companies" whose companyName holds the keyword (or is
 * held by it), each with only the catalog fields asked for.
 */
class BusinessInfoHandler extends JsonHandler {

	@Override
	Object answer(JSONObject request) {
		String keyword = request.getString("keyWord");
		JSONArray catalogs = request.getJSONArray("catalog");
		JSONArray data = new JSONArray();
		for (Object one : rows("companies")) {
			JSONObject company = (JSONObject) one;
			String name = company.getString("companyName");
			if (keyword != null && !keyword.isEmpty() && name != null && (name.contains(keyword) || keyword.contains(name))) {
				Map<String, Object> asked = new LinkedHashMap<>();
				for (Object catalog : catalogs == null ? new JSONArray() : catalogs) {
					asked.put((String) catalog, company.getString((String) catalog));
				}
				data.add(asked);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", "success");
		reply.put("data", data);
		return reply;
	}
}
