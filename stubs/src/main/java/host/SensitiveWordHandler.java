/* Replacement for the AI sensitive-word detection service. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers {"text": …, "keywords": [..]} with {"code": 0, "err": null, "result": [the given
 * keywords that occur in the text, in the given order]}; code 1 when the text is missing.
 */
class SensitiveWordHandler extends JsonHandler {

	@Override
	Object answer(JSONObject request) {
		String text = request.getString("text");
		if (text == null) {
			return textEmpty();
		}
		List<String> found = new ArrayList<>();
		JSONArray keywords = request.getJSONArray("keywords");
		for (Object keyword : keywords == null ? new JSONArray() : keywords) {
			if (keyword != null && !keyword.toString().isEmpty() && text.contains(keyword.toString())) {
				found.add(keyword.toString());
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("code", 0);
		reply.put("err", null);
		reply.put("result", found);
		return reply;
	}
}
