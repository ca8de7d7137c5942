/*
 * Before each test, reads the scheme whose source entity is demo_lu_bill from idi_schema and casts
 * its rule_tag. Each scheme test runs one named decision alone on a receipt through SchemeRuns and
 * checks pass flags, show texts, deduction and hover tables. Some tests edit rule scripts on the
 * Schema object in place before running, and others save new receipts with the receipt helper. The
 * remaining tests call arrayDiff directly, save a scheme for the order entity and run the submit
 * check, or pass a result through the PC and mobile converters.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.CheckCommand;
import host.DemoData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.dataconverter.IDISchemaResultMobileDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The linked-bill check on the demo receipts of stubs/demo/linkup.json: one test per path.
 */
class LinkUpBillDecisionExecutorTest {
	private static final String BILL = "demo_lu_bill";

	/**
	 * Cast anew before every test, so in-place edits of decisions and rules reach only the test
	 * that makes them.
	 */
	private Schema schema;

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
		DynamicObject row = QueryServiceHelper.queryOne("idi_schema", "rule_tag",
				new QFilter[]{new QFilter("sourceentitynumber", "=", BILL)});
		schema = IDIJSONUtils.cast(row.getString("rule_tag"), Schema.class);
	}

	/** Runs one decision of the demo scheme alone on a receipt, through SchemaExecutor. */
	private DecisionResult run(String decisionName, long billId) {
		// The decision is chosen by name; the check below makes sure the result is of that
		// decision.
		DecisionResult result = SchemeRuns.run(schema, BILL, decisionName, billId);
		assertEquals(decisionName, result.getDecision().getName());
		return result;
	}

	/**
	 * Contents of one hover row's cells, left to right.
	 */
	private static List<String> texts(List<HoverContent> line) {
		return line.stream().map(HoverContent::getContent).collect(Collectors.toList());
	}

	@Test
	void upstreamOrderCoversEveryLine() {
		// Every line of LU-6001 is within its upstream order: no deduction and each result passes.
		DecisionResult result = run("Upstream order", 6001L);
		assertEquals(0, result.getDeductPercent().signum());
		assertTrue(result.getLinkUpBillResults().stream().allMatch(LinkUpBillResult::isPass));
	}

	@Test
	void upstreamOrderExceededIsDeductedWithTheFailingLines() {
		DecisionResult result = run("Upstream order", 6002L);
		LinkUpBillResult failed = result.getLinkUpBillResults().stream().filter(r -> !r.isPass())
				.findFirst().get();
		assertEquals("Over the ordered amount", failed.getShowText());
		// two of three lines exceed the order: 2 x 100 % x 1/3
		assertEquals(0, new BigDecimal("66.666666").compareTo(result.getDeductPercent()));
		// A table hover: a header row, then one row per failing line, M2 and M3, which gives three
		// rows; M2's order is ORD-6102.
		List<List<HoverContent>> table = failed.getFrontEndResult().getHoverContent();
		assertTrue(failed.getFrontEndResult().isTableStyle());
		assertEquals(List.of("Material", "Amount", "Order", "Ordered amount"), texts(table.get(0)));
		assertEquals("M2", table.get(1).get(0).getContent());
		assertEquals("M3", table.get(2).get(0).getContent());
		assertEquals("ORD-6102", table.get(1).get(2).getContent());
		assertEquals(3, table.size());
	}

	@Test
	void noUpstreamOrderDeductsNoBill() {
		// LU-6003 has no upstream order: alarming, a show text joining decision name and reason,
		// and a full deduction.
		DecisionResult result = run("Upstream order", 6003L);
		assertEquals("alarming", result.getStatus());
		assertEquals("Upstream order：no order found", result.getShowText());
		assertEquals(0, BigDecimal.valueOf(100).compareTo(result.getDeductPercent()));
	}

	@Test
	void customRelationFindsTheOrderByFieldPairs() {
		DecisionResult result = run("Order by contract", 6004L);
		assertEquals("green", result.getStatus());
		// contract and material pair line M1 with line 0 of ORD-6103; ORD-6104 is not audited
		List<String> pairs = result.getFrontEndResult().getHoverContent().stream()
				.map(line -> line.get(1).getContent()).collect(Collectors.toList());
		assertEquals(List.of("M1", "ORD-6103", "2.00"), pairs);
	}

	@Test
	void selfCrossEntryRulePairsLinesWithThePlanByMaterial() {
		// Lines of the receipt are paired with its plan lines by material; M2 fails with 8.00
		// against a plan of 6.00.
		DecisionResult result = run("Lines against plan", 6005L);
		LinkUpBillResult failed = result.getLinkUpBillResults().stream().filter(r -> !r.isPass())
				.findFirst().get();
		assertEquals("Over the plan", failed.getShowText());
		List<String> hover = failed.getFrontEndResult().getHoverContent().stream()
				.map(line -> line.get(1).getContent()).collect(Collectors.toList());
		assertEquals(List.of("M2", "8.00", "6.00"), hover);
		// M1 is as planned (no deduction), M2 over the plan (a failing rule deducts in full)
		assertTrue(result.getLinkUpBillResults().stream().anyMatch(LinkUpBillResult::isPass));
		assertEquals(0, BigDecimal.valueOf(100).compareTo(result.getDeductPercent()));
	}

	@Test
	void arrayDiffReadsFieldsListedWithSpaces() {
		MainEntityType type = EntityMetadataCache.getDataEntityType(BILL);
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(6001L, BILL);
		// LU-6001 has the same materials in its lines and its plan
		assertFalse(IDIFormulaFunctions.arrayDiff(type, bill, "arrayDiff(entryentity.material, planentry.material)", null, List.of()));
		assertTrue(IDIFormulaFunctions.arrayDiff(type, bill, "arrayDiff(entryentity.qty, planentry.material)", null, List.of()));
	}

	@Test
	void submitControlFindsTheDownstreamBillsOfTheSavedBill() {
		// Scheme for demo_lu_order with one FORCE linked-bill decision that checks downstream
		// receipts exist and deducts 100 on NO_BILL.
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("idi_schema");
		row.set("enable", "1");
		row.set("sourceentitynumber", "demo_lu_order");
		row.set("rule_tag", "{\"id\":1,\"area\":[{\"pk\":\"D\",\"decision\":[{\"pk\":\"D1\",\"name\":\"Receipt made\","
				+ "\"matchType\":\"LINKUP_BILL\",\"mark\":100,\"enabled\":true,\"billControl\":\"FORCE\",\"matchBill\":"
				+ "{\"entityNumber\":\"demo_lu_bill\"},\"linkUpBillConfig\":{\"checkType\":\"CheckBillExists\","
				+ "\"relation\":\"LINKDOWN\",\"deductionGradeConfigList\":[{\"item\":\"NO_BILL\",\"percent\":100}]}}]}]}");
		SaveServiceHelper.save(new DynamicObject[]{row});
		// ORD-6101 has its receipts downstream in the data file's links
		Map<?, ?> verdict = (Map<?, ?>) CheckCommand.check(new String[]{"demo_lu_order", "6101", "op"});
		// Receipts of ORD-6101 exist downstream, so the check reports controlStatus nocontrol.
		assertEquals("nocontrol", verdict.get("controlStatus"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void unmetStartConditionKeepsItsDecision() {
		// Bill 6006 does not meet the decision's start condition: the result keeps its decision
		// with EMPTY_STATUS, no deduction and no linked results.
		DecisionResult result = run("Upstream order", 6006L);
		assertEquals(DecisionResult.EMPTY_STATUS, result.getStatus());
		assertEquals(0, result.getDeductPercent().signum());
		assertTrue(result.getLinkUpBillResults() == null || result.getLinkUpBillResults().isEmpty());
		// both panels take the result as they take any other
		AreaResult area = new AreaResult();
		area.setArea(schema.getArea().get(0));
		area.addDecisionResult(result);
		SchemaResult schemaResult = new SchemaResult();
		schemaResult.setScore(100);
		schemaResult.setAreaResults(List.of(area));
		// The mobile converter is a subtype of the PC one, so both fit the list's element type.
		for (IDISchemaResultPCDataConvert panel : List.of(new IDISchemaResultPCDataConvert(),
				new IDISchemaResultMobileDataConvert())) {
			CardModel card = ((List<CardModel>) panel.convertObject(schemaResult, schema).get("cardModelList")).get(0);
			List<ItemModel> row = card.getEntity().get(0).getMainDesc();
			// The last main-description item of the first card entity must be the decision's name
			// in both panels.
			assertEquals("Upstream order", ((TextItemModel) row.get(row.size() - 1)).getContent());
		}
	}

	/** A saved receipt of the contract with a line of each material (null: none) and a plan line of each planned one. */
	private static long receipt(String contract, String[] materials, String... planned) {
		// Saved with billstatus C; each material gives one entryentity line (null leaves that
		// line's material empty) and each planned one a planentry line.
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
		bill.set("billstatus", "C");
		bill.set("contract", contract);
		for (String material : materials) {
			bill.getDynamicObjectCollection("entryentity").addNew().set("material", material);
		}
		for (String material : planned) {
			bill.getDynamicObjectCollection("planentry").addNew().set("material", material);
		}
		SaveServiceHelper.save(new DynamicObject[]{bill});
		// The id is read after saving, when the save has assigned it.
		return bill.getLong("id");
	}

	@Test
	void customRelationWithNoLinesOrALineWithoutMaterial() {
		// no lines: the entry pair cannot match, so no order is linked
		DecisionResult none = run("Order by contract", receipt("CT-6004", new String[0]));
		// The text joins decision name and reason, naming the target entity Demo order.
		assertEquals("Order by contract：目标单Demo order不存在", none.getShowText());
		// line 0 has no material; line 1 (M1) still pairs with line 0 of ORD-6103
		DecisionResult result = run("Order by contract", receipt("CT-6004", new String[]{null, "M1"}));
		assertEquals("green", result.getStatus(), result.getShowText());
		assertEquals(List.of("M1", "ORD-6103", "2.00"), result.getFrontEndResult().getHoverContent().stream()
				.map(line -> line.get(1).getContent()).collect(Collectors.toList()));
	}

	@Test
	void crossEntryRuleWithoutAPairComparesTheWholeEntries() {
		// Rule 0 becomes arrayDiff over the two material columns and rule 1 its negation, so
		// neither pairs lines and each compares the whole entries.
		for (Decision decision : schema.getArea().get(0).getDecision()) {
			if ("Lines against plan".equals(decision.getName())) {
				String entries = "(demo_lu_bill_billObj.entryentity.material,demo_lu_bill_billObj.planentry.material)";
				decision.getRules().get(0).getRule().setScript("arrayDiff" + entries);
				decision.getRules().get(1).getRule().setScript("!arrayDiff" + entries);
			}
		}
		// Line material M1 against planned M9 differ, so arrayDiff is true and the only result is
		// rule 0's Over the plan.
		DecisionResult result = run("Lines against plan", receipt("CT-6005", new String[]{"M1"}, "M9"));
		assertEquals(List.of("Over the plan"), result.getLinkUpBillResults().stream()
				.map(LinkUpBillResult::getShowText).collect(Collectors.toList()), result.getShowText());
	}

	@Test
	void showAllEntryCheckTrueKeepsAResultWithoutSourceEntry() {
		for (Decision decision : schema.getArea().get(0).getDecision()) {
			// Decisions without rules are skipped through an empty list, so the loop does not fail
			// on null.
			for (DecisionRule rule : decision.getRules() == null ? List.<DecisionRule>of() : decision.getRules()) {
				// Each rule now reads the header amount instead of the line amount, and
				// showAllEntryCheckTrue is set on it.
				rule.getRule().setScript(rule.getRule().getScript().replace("entryentity.amount", "amount"));
				rule.setShowAllEntryCheckTrue(true);
			}
		}
		// LU-6002 (180) is over ORD-6102 (50)
		DecisionResult result = run("Upstream order", 6002L);
		// With no source entry left in the script, one result still comes back, with the failing
		// rule's text.
		assertEquals(List.of("Over the ordered amount"), result.getLinkUpBillResults().stream()
				.map(LinkUpBillResult::getShowText).collect(Collectors.toList()));
	}
}
