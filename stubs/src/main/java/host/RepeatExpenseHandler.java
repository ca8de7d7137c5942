/* Replacement for the AI repeat-expense (text similarity) service. */
package host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers {"text": …, "textList": [..]} with {"code": 0, "err": null, "similarTextSeqs": [the
 * indexes, from 0, of the texts similar to the text]}. Two texts are similar when the Dice
 * coefficient of their sets of adjacent character pairs is at least 0.6 (texts of one character
 * count as one pair); code 1 when the text is missing.
 */
class RepeatExpenseHandler extends JsonHandler {
	static final double THRESHOLD = 0.6;

	@Override
	Object answer(JSONObject request) {
		String text = request.getString("text");
		if (text == null) {
			return textEmpty();
		}
		Set<String> pairs = pairs(text);
		List<Integer> similar = new ArrayList<>();
		JSONArray texts = request.getJSONArray("textList");
		for (int i = 0; texts != null && i < texts.size(); i++) {
			Set<String> other = pairs(texts.getString(i));
			Set<String> common = new HashSet<>(pairs);
			common.retainAll(other);
			if (!pairs.isEmpty() && !other.isEmpty() && 2.0 * common.size() / (pairs.size() + other.size()) >= THRESHOLD) {
				similar.add(i);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("code", 0);
		reply.put("err", null);
		reply.put("similarTextSeqs", similar);
		return reply;
	}

	private static Set<String> pairs(String text) {
		Set<String> pairs = new HashSet<>();
		String s = text == null ? "" : text.replaceAll("\\s+", "");
		if (s.length() == 1) {
			pairs.add(s);
		}
		for (int i = 0; i + 1 < s.length(); i++) {
			pairs.add(s.substring(i, i + 2));
		}
		return pairs;
	}
}
