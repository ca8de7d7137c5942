/*
 * Drives the stored progress records of a scheme run for ENGINE-DEMO read from idi_schema. The
 * steps are a run row per scheme, bill and page, one item row per decision, status updates on
 * those items, and build assembling a SchemaResult from them. Until every item has a status, build
 * shows the missing ones as "loading", returns score -2 and reports the run as not ended.
 */
package kd.data.idi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

class SchemaExeResultHelperTest {
	private static final String BILL = "demo_engine_bill";

	private Schema schema;

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
		String ruleTag = QueryServiceHelper.queryOne("idi_schema", "rule_tag",
				new QFilter[]{new QFilter("number", "=", "ENGINE-DEMO")}).getString("rule_tag");
		schema = IDIJSONUtils.cast(ruleTag, Schema.class);
	}

	@Test
	void buildShowsLoadingWhileAnItemRunsThenTheScore() {
		// The returned run id is what each item row is created under.
		long run = SchemaExeResultHelper.createSchemaResult(schema.getId(), 4001L, BILL, "page-1");
		Area area = schema.getArea().get(0);
		long linked = SchemaExeResultHelper.createItemResult(run, area.getPk(), area.getTitle(), area.getDecision().get(0));
		long statistics = SchemaExeResultHelper.createItemResult(run, area.getPk(), area.getTitle(), area.getDecision().get(1));
		SchemaExeResultHelper.updateItemResultStatus(linked, "succeed", result("green"), new BigDecimal("45.5"));

		Pair<SchemaResult, Boolean> running = SchemaExeResultHelper.build(schema, 4001L, BILL, "page-1");
		// The statistics item has no status update yet, so build reports the run as not ended and
		// shows that item as "loading".
		assertFalse(running.getValue());
		assertEquals(-2, running.getKey().getScore());
		assertEquals("[green, loading]", statuses(running.getKey()));
		assertTrue(SchemaExeResultHelper.isRunning(schema, 4001L, BILL, "page-1"));

		SchemaExeResultHelper.updateItemResultStatus(statistics, "failed", result("none"), new BigDecimal("40"));
		// An item failed, so the run row is marked failed, which queryLastSchemaResult then reads
		// back.
		SchemaExeResultHelper.updateSchemaStatusItemExistFailed(run);
		Pair<SchemaResult, Boolean> ended = SchemaExeResultHelper.build(schema, 4001L, BILL, "page-1");
		assertTrue(ended.getValue());
		// The real score appears only once no item is still loading.
		assertEquals(86, ended.getKey().getScore());
		assertEquals("[green, none]", statuses(ended.getKey()));
		assertEquals("failed", SchemaExeResultHelper.queryLastSchemaResult(schema, 4001L, BILL, "page-1").getString("status"));
	}

	@Test
	void buildWithoutARunFails() {
		// No run row exists for page "page-2", so build has nothing to assemble and throws
		// KDBizException.
		assertThrows(KDBizException.class, () -> SchemaExeResultHelper.build(schema, 4001L, BILL, "page-2"));
	}

	private static DecisionResult result(String status) {
		DecisionResult result = new DecisionResult();
		result.setStatus(status);
		return result;
	}

	private static String statuses(SchemaResult result) {
		List<String> statuses = result.getAreaResults().get(0).getDecisionResults().stream()
				.map(DecisionResult::getStatus).collect(Collectors.toList());
		return statuses.toString();
	}
}
