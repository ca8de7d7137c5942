/* Replacement for the news search server. */
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers {"keyWord": …} with {"status": "success", "data": [news…]}: the items of the data
 * file's section "news" ({"title", "text", "news_url", "news_source", "news_type",
 * "publish_time", "insert_time"}) whose title or text holds the keyword, newest first as listed.
 */
class NewsHandler extends JsonHandler {
	private static final String[] FIELDS = {"title", "news_url", "news_source", "news_type", "publish_time", "insert_time"};

	@Override
	Object answer(JSONObject request) {
		String keyword = request.getString("keyWord");
		JSONArray data = new JSONArray();
		for (Object one : rows("news")) {
			JSONObject item = (JSONObject) one;
			if (keyword != null && !keyword.isEmpty() && (item.getString("title") + " " + item.getString("text")).contains(keyword)) {
				Map<String, Object> news = new LinkedHashMap<>();
				for (String field : FIELDS) {
					news.put(field, item.getString(field));
				}
				news.put("keyword", keyword);
				data.add(news);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", "success");
		reply.put("data", data);
		return reply;
	}
}
