/* Stand-in for the host platform's BFTrackerServiceHelper: the bill links of the data files. */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.DemoData;

public class BFTrackerServiceHelper {
	/** The bills that the given bills were made from: source entity → source ids. */
	public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
		return linked(entity, ids, "target", "source");
	}

	/** The bills made from the given bills: target entity → target ids. */
	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
		return linked(entity, ids, "source", "target");
	}

	/** Links {"source": entity, "sourceId": id, "target": entity, "targetId": id} from one side to the other. */
	private static Map<String, HashSet<Long>> linked(String entity, Long[] ids, String from, String to) {
		Map<String, HashSet<Long>> bills = new HashMap<>();
		List<Long> idList = Arrays.asList(ids);
		Object links = DemoData.section("links");
		if (!(links instanceof JSONArray)) {
			return bills;
		}
		for (Object one : (JSONArray) links) {
			JSONObject link = (JSONObject) one;
			if (entity.equals(link.getString(from)) && idList.contains(link.getLong(from + "Id"))) {
				bills.computeIfAbsent(link.getString(to), k -> new HashSet<>()).add(link.getLong(to + "Id"));
			}
		}
		return bills;
	}
}
