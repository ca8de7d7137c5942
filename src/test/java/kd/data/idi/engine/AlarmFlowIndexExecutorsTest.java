/*
 * Runs single decisions of demo schemes against demo bills through SchemeRuns and checks what the
 * ALARM, BILLFLOW and FASINDEX decisions return. Each test names a scheme, the index of a decision
 * in its first area and a bill id. The stub data, loaded again before each test, determines the
 * bills, titles and values expected.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.TableLineNode;

class AlarmFlowIndexExecutorsTest {

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
	}

	@Test
	void alarmListsTheOtherBillsMeetingTheConditionOrIsGreen() {
		// Bill 12001 has matching bills, so the check fails with the full deduction of 100.
		// EXP-002 and EXP-003 are listed one per row, each a link whose data holds the bill id as
		// a string and the entity.
		DecisionResult result = run("ALARM-DEMO", 0, 12001L);

		assertEquals("alarming", result.getStatus());
		assertEquals(0, new BigDecimal(100).compareTo(result.getDeductPercent()));
		List<List<HoverContent>> rows = result.getFrontEndResult().getHoverContent();
		assertEquals(List.of("EXP-002", "EXP-003"), rows.stream().map(row -> row.get(0).getContent()).collect(Collectors.toList()));
		assertEquals("12002", rows.get(0).get(0).getData().get("billId"));
		assertEquals("demo_expense", rows.get(0).get(0).getData().get("entityNumber"));

		// Bill 12005 matches nothing, which gives green with a deduction of zero rather than null.
		DecisionResult none = run("ALARM-DEMO", 0, 12005L);
		assertEquals("green", none.getStatus());
		assertEquals(0, BigDecimal.ZERO.compareTo(none.getDeductPercent()));
	}

	@Test
	void alarmWithATextFieldKeepsTheBillsWhoseTextTheAiServiceFindsSimilar() {
		// Decision 1 of the same scheme also compares a text field, and of the two bills found
		// above only 12002 is kept.
		DecisionResult result = run("ALARM-DEMO", 1, 12001L);

		List<List<HoverContent>> rows = result.getFrontEndResult().getHoverContent();
		assertEquals(1, rows.size());
		assertEquals("12002", rows.get(0).get(0).getData().get("billId"));
	}

	@Test
	void billFlowShowsTheUpstreamBillTheBillAndTheDownstreamBill() {
		List<TableLineNode> nodes = run("BILLFLOW-DEMO", 0, 12201L)
				.getBillFlowResult().getNodeList();

		// The nodes run upstream, current, downstream, with statuses PAST, NOW and FUTURE, and the
		// line leaving the upstream node is COMPLETE.
		assertEquals(List.of("出差申请单", "差旅报销单", "付款单"), nodes.stream().map(TableLineNode::getTitle).collect(Collectors.toList()));
		assertEquals(List.of(NodeStatusEnum.PAST, NodeStatusEnum.NOW, NodeStatusEnum.FUTURE),
				nodes.stream().map(TableLineNode::getStatus).collect(Collectors.toList()));
		assertEquals(NodeLineStatusEnum.COMPLETE, nodes.get(0).getLineStatus());
		// The first card of the upstream node shows its bill number as a link to bill 12101.
		HoverContent billNo = nodes.get(0).getCardList().get(0).getRightText().get(0).get(0);
		assertEquals(HoverContent.ContentType.HREF, billNo.getType());
		assertEquals("APP-001", billNo.getContent());
		assertEquals("12101", billNo.getData().get("billId"));
	}

	@Test
	void fasindexCardHoldsTheValueAndTheDimensionsOfTheBill() {
		FasindexResult result = run("FASINDEX-DEMO", 0, 12401L).getFasindexResult();

		FasindexResult.FasindexCardDataResult current = result.getCardData().get(0);
		assertEquals(FasindexConfig.ValueTypeEnum.C_02, current.getValueType());
		// compareTo ignores scale, so 0.4213 matches whatever scale the stub value has. The first
		// card also carries its dimensions as display name and value; the second card holds
		// another value, 0.0525.
		assertEquals(0, new BigDecimal("0.4213").compareTo((BigDecimal) current.getValue()));
		assertEquals(List.of("组织=Demo Group", "期间=2026-11"),
				current.getDimension().stream().map(row -> row.displayDimension + "=" + row.value).collect(Collectors.toList()));
		assertEquals(0, new BigDecimal("0.0525").compareTo((BigDecimal) result.getCardData().get(1).getValue()));
	}

	/** Runs one decision of a demo scheme alone on the bill, through SchemaExecutor. */
	private static DecisionResult run(String scheme, int decision, long billId) {
		// The decision is picked by its pk, and the index counts only within the scheme's first
		// area.
		return SchemeRuns.run(scheme, SchemeRuns.scheme(scheme).getArea().get(0).getDecision().get(decision).getPk(), billId);
	}
}
