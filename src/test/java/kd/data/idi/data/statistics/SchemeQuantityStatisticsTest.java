package kd.data.idi.data.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DemoData;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SchemeQuantityStatisticsTest {

	/**
	 * What the enabled demo scheme STAT-DEMO adds to the counts of all the demo schemes: one scheme, its
	 * source entity, its three checks and the three claims created in October and November.
	 */
	@Test
	void theDemoStatisticsSchemeCounts() {
		DemoData.load("stubs/demo");
		Date from = Values.toDate("2026-10-01");
		Date to = Values.toDate("2026-12-01");
		Map<String, Integer> all = SchemeQuantityStatistics.getDecisionInfo(from, to);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(9201L, "idi_schema");
		scheme.set("enable", "0");
		SaveServiceHelper.update(scheme);
		Map<String, Integer> without = SchemeQuantityStatistics.getDecisionInfo(from, to);

		assertEquals(1, all.get("enableCount") - without.get("enableCount"));
		assertEquals(1, all.get("enableSourceCount") - without.get("enableSourceCount"));
		assertEquals(3, all.get("enableConfigCount") - without.get("enableConfigCount"));
		assertEquals(3, all.get("totalCount") - without.get("totalCount"));
	}
}
