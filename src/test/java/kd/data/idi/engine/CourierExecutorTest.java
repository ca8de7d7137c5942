/*
 * Runs decision D1 of the COURIER-DEMO scheme on demo bill 11100 and checks the courier routes it
 * builds from the parcel rows, one per distinct number. A second test calls the logistics API
 * adapter directly with an expired token in the cache and checks that the query still succeeds
 * with a fresh token. The cached kuaidi token is deleted before each test, so neither test sees a
 * token left by the other.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DemoData;
import kd.data.idi.api.external.impl.CourierLogisticsApiAbutmentImpl;
import kd.data.idi.data.Courier;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.engine.courier.service.CourierParam;

class CourierExecutorTest {

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
		// Without this, a token cached by one test (including the expired one put below) would be
		// reused by the next.
		CacheManager.del("token", "kuaidi");
	}

	@Test
	void routeOfAKnownNumberAndFailureOfAnUnknownOne() {
		List<Courier> couriers = SchemeRuns.run("COURIER-DEMO", "D1", 11100L).getCourierDataResult().getCourierList();

		// three parcel rows, two distinct numbers
		assertEquals(2, couriers.size());
		// Couriers follow the order of first appearance of their numbers, so SF1001 comes first.
		Courier known = couriers.get(0);
		assertEquals("SF1001", known.getOrder());
		assertEquals("顺丰速运", known.getCompany());
		assertTrue(known.isSuccess());
		assertEquals("2024-03-02 15:20:00", known.getTimeDesc());
		// Route nodes are newest first: node 0 is the current state (NOW), the last one, the
		// pickup, is PAST, and the time description is that of the newest node.
		List<TableLineNode> route = known.getTableLine();
		assertEquals(List.of("已签收", "派送中", "已揽收"), route.stream().map(TableLineNode::getTitle).collect(Collectors.toList()));
		assertEquals(NodeStatusEnum.NOW, route.get(0).getStatus());
		assertEquals(NodeStatusEnum.PAST, route.get(2).getStatus());
		// SF9999 has no route; it is still listed, with success false and the reason in its time
		// description.
		Courier unknown = couriers.get(1);
		assertEquals("SF9999", unknown.getOrder());
		assertFalse(unknown.isSuccess());
		assertTrue(unknown.getTimeDesc().contains("no route"), unknown.getTimeDesc());
	}

	@Test
	void expiredCachedTokenIsAnswered40018AndTheQueryRetriesWithANewToken() {
		// A token the API answers with error 40018; apiAction must drop it, get a new one and
		// repeat the query.
		CacheManager.put("token", "kuaidi", "T-EXPIRED", 600);
		CourierLogisticsApiAbutmentImpl api = new CourierLogisticsApiAbutmentImpl();
		CourierParam param = new CourierParam();
		param.setCompanyNum("shunfeng");
		param.setOrder("SF1001");
		param.setMobile("13800001111");

		// Called outside any scheme, with company code, number and mobile set by hand on the
		// parameter.
		String content = api.apiAction(api.getUrlParam("KDGJ", null), param);

		assertEquals(200, JSON.parseObject(content).getIntValue("code"));
		// The new token is written back to the same cache key, replacing the expired value.
		String token = CacheManager.get("token", "kuaidi");
		assertNotNull(token);
		assertNotEquals("T-EXPIRED", token);
	}
}
