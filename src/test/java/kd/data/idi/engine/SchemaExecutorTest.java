/*
 * Runs cut-down copies of the demo scheme CHECK-DEMO on bill 4001, one run after another and one
 * in parallel, and converts a run's result into a submit verdict. The parallel executor returns at
 * once with score -2. Its result is then assembled by polling SchemaExeResultHelper.build under
 * the same page id until build reports that the run has ended.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * The demo scheme CHECK-DEMO (a decision of every match type) on the expense claim EC-4001: the
 * score, the parallel run and the submit verdict.
 */
class SchemaExecutorTest {
	private static final String BILL = "demo_engine_bill";

	private Schema schema;

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
		// The scheme is loaded fresh for each test, and SchemeRuns.alone hands back a JSON copy,
		// so the decision edits the tests make stay on that copy.
		schema = SchemeRuns.scheme("CHECK-DEMO");
	}

	/** The order is found (20 of 20 points); the repeat check fails on a missing bill type: shown 100 % deducted, adding nothing. */
	@Test
	void aFailingDecisionIsShownDeductedAndAddsNothingToTheScore() {
		Schema two = SchemeRuns.alone(schema, "Upstream order");
		Area risks = SchemeRuns.alone(schema, "Repeated claim").getArea().get(0);
		// Pointing the repeat check at an entity that does not exist makes that decision fail.
		risks.getDecision().get(0).getMatchBill().setEntityNumber("demo_no_such_bill");
		two.setArea(List.of(two.getArea().get(0), risks));

		SchemaResult result = new SchemaExecutor().execute(two, BILL, 4001L, null);

		// The score is 20 because the found order gives all of its 20 points and the failed
		// decision adds 0, even though it still appears in the result.
		assertEquals(20, result.getScore());
		DecisionResult failed = result.getAreaResults().get(1).getDecisionResults().get(0);
		assertEquals("none", failed.getStatus());
		// compareTo is used here because BigDecimal.equals also compares scale, so 100 and 100.00
		// would not be equal under it.
		assertEquals(0, failed.getDeductPercent().compareTo(new BigDecimal(100)));
		assertTrue(failed.getShowText().startsWith("Repeated claim:"));
	}

	@Test
	void aParallelRunSucceedsWithTheAreasOfARunInTurn() throws InterruptedException {
		SchemaResult inTurn = new SchemaExecutor().execute(schema, BILL, 4001L, null);
		// A score of -2 marks a result that is not built yet, because the parallel run answers
		// before its areas have been evaluated.
		assertEquals(-2, new SchemaParallelExecutor().execute(schema, BILL, 4001L, "page-1").getScore());
		Pair<SchemaResult, Boolean> built = SchemaExeResultHelper.build(schema, 4001L, BILL, "page-1");
		// This polls up to 300 times at 100 ms, about 30 seconds, until build's flag says the run
		// has ended.
		for (int i = 0; i < 300 && !built.getValue(); i++) {
			Thread.sleep(100);
			built = SchemaExeResultHelper.build(schema, 4001L, BILL, "page-1");
		}
		assertEquals("succeed", SchemaExeResultHelper.queryLastSchemaResult(schema, 4001L, BILL, "page-1").getString("status"));
		// The comparison is per area and in order, so the parallel result must list areas and
		// decisions in the same order as the run in turn.
		assertEquals(texts(inTurn), texts(built.getKey()));
		assertEquals(inTurn.getScore(), built.getKey().getScore());
	}

	@Test
	void aParallelRunWithoutEnabledDecisionsEnds() {
		Schema none = SchemeRuns.alone(schema, "Upstream order");
		// Disabling the only decision leaves nothing to run. The run must still be stored as
		// "succeed", and build must report it as ended.
		none.getArea().get(0).getDecision().get(0).setEnabled(false);
		new SchemaParallelExecutor().execute(none, BILL, 4001L, "page-2");
		assertEquals("succeed", SchemaExeResultHelper.queryLastSchemaResult(none, 4001L, BILL, "page-2").getString("status"));
		assertTrue(SchemaExeResultHelper.build(none, 4001L, BILL, "page-2").getValue());
	}

	@Test
	void aFailingForcedDecisionStopsTheSubmit() {
		Schema invoices = SchemeRuns.alone(schema, "Invoices");
		SchemaExecutor executor = new SchemaExecutor();
		// The context is built from a bill loaded here, and executeSchema runs on that context
		// instead of execute loading the bill by id.
		SchemaResult result = executor.executeSchema(invoices, executor.buildContext(invoices, BILL,
				BusinessDataServiceHelper.loadSingle(4001L, BILL)));
		Map<String, Object> verdict = new IDISchemaResultOpDataConvert().convertObject(result, invoices);
		// A failing decision under forced control turns the verdict into FORCE, and its content
		// holds "area title:text;" for each failure.
		assertEquals(BillControlTypeEnum.FORCE.getType(), verdict.get("controlStatus"));
		assertEquals(List.of("Invoices:No invoice on the bill;"), verdict.get("content"));
	}

	/** Per area: the status and text of each decision result. */
	private static List<List<String>> texts(SchemaResult result) {
		return result.getAreaResults().stream().map(a -> a.getDecisionResults().stream()
				.map(d -> d.getStatus() + " " + d.getShowText()).collect(Collectors.toList())).collect(Collectors.toList());
	}
}
