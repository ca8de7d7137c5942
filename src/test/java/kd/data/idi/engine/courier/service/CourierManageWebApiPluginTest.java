/*
 * Posts logistics pushes to the custom web API of idi_logistics_info and checks the stored record
 * for tracking number YT2001. The first push creates the record. A second push, made from the same
 * request file edited in memory, adds its new trace entry and overwrites the header fields. A push
 * with an empty body is refused with status "400".
 */
package kd.data.idi.engine.courier.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.DemoData;
import host.WebApis;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class CourierManageWebApiPluginTest {

	private static final String PUSH = "stubs/requests/courier-push.json";

	@Test
	void pushCreatesTheRecordASecondPushAppendsAndUpdatesAndAPushWithoutDataIsRefused() throws Exception {
		DemoData.load("stubs/demo");

		ApiResult first = WebApis.customServiceFile("idi_logistics_info", PUSH);

		assertTrue(first.getSuccess());
		// Success shows both in ApiResult and as "status" "200" in the reply's data map.
		assertEquals("200", ((Map<?, ?>) first.getData()).get("status"));
		DynamicObject record = stored();
		// no company name pushed: the logistics company's name by its code
		assertEquals("圆通速递", record.getString("kuadicomname"));
		assertEquals("2024-03-02 17:30:00", record.getString("sendtime"));
		assertEquals(List.of("已揽收", "运输中"), contexts(record));

		JSONObject body = JSON.parseObject(Files.readString(Paths.get(PUSH)));
		JSONObject last = body.getJSONObject("data").getJSONObject("express_info").getJSONObject("last_result");
		// The new trace entry goes at the head of the pushed list, yet it comes last by seq after
		// the push, and the two stored entries are not added twice.
		last.getJSONArray("data").add(0, JSON.parseObject("{\"context\":\"已签收\",\"f_time\":\"2024-03-04 10:00:00\",\"status\":\"签收\"}"));
		last.put("state", "3");
		last.put("is_check", "1");
		last.put("com_name", "圆通快递");
		assertTrue(WebApis.customService("idi_logistics_info", body).getSuccess());
		record = stored();
		assertEquals(List.of("已揽收", "运输中", "已签收"), contexts(record));
		// the later push's state, check flag and company name replace the stored ones
		assertEquals(List.of("3", "1", "圆通快递"), List.of(record.getString("state"), record.getString("ischeck"), record.getString("kuadicomname")));

		// An empty map carries no data, so the push is refused.
		ApiResult refused = WebApis.customService("idi_logistics_info", new HashMap<>());
		assertFalse(refused.getSuccess());
		assertEquals("400", ((Map<?, ?>) refused.getData()).get("status"));
	}

	private static DynamicObject stored() {
		DynamicObjectCollection records = QueryServiceHelper.query("idi_logistics_info", "id",
				new QFilter[]{new QFilter("kuaidinum", "=", "YT2001")});
		// Exactly one record per tracking number is expected, which is what shows that the second
		// push updated the record instead of creating another.
		assertEquals(1, records.size());
		return BusinessDataServiceHelper.loadSingle(records.get(0).get("id"), "idi_logistics_info");
	}

	private static List<String> contexts(DynamicObject record) {
		// Sorting by seq gives the order in which the rows were numbered, whatever order the
		// collection holds them in.
		return record.getDynamicObjectCollection("dataentryentity").stream()
				.sorted((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")))
				.map(row -> row.getString("context")).collect(Collectors.toList());
	}
}
