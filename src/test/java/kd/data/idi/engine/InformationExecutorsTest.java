package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.News;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The news, keyword, general-ledger and future checks on the demo bills, with the outside-server
 * replacements.
 */
class InformationExecutorsTest {

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
	}

	@Test
	void newsAndBusinessInfoOfTheSupplierOrTheSwitchedOffWarning() {
		DecisionResult result = run(new NewsExecutor(), "NEWS-DEMO", 8011L);
		List<String> titles = result.getNewsResult().getNewsList().stream().map(News::getTitle).collect(Collectors.toList());
		assertEquals(Arrays.asList("Eastern Star Hotel fined for false invoices", "Hotel chains expand in the east"), titles);
		assertEquals("In business", result.getNewsResult().getCompanyList().get(0).getState());
		assertEquals("Li Ming", result.getNewsResult().getCompanyList().get(0).getLegalPerson());
		assertNull(result.getNewsResult().getCompanyList().get(0).getAddress());

		DynamicObject disclaimer = BusinessDataServiceHelper.loadSingle(8023L, "idi_param_config");
		disclaimer.set("param_val", "false");
		SaveServiceHelper.update(disclaimer);
		DecisionResult off = run(new NewsExecutor(), "NEWS-DEMO", 8011L);
		assertEquals("warnning", off.getStatus());
		assertNull(off.getNewsResult());
	}

	@Test
	void keywordHitNamesFieldAndRowAndNoHitIsGreen() {
		DecisionResult hit = run(new KeywordDecisionExecutor(), "KEYWORD-DEMO", 8211L);
		assertEquals("alarming", hit.getStatus());
		assertEquals(0, hit.getDeductPercent().compareTo(BigDecimal.valueOf(100)));
		List<List<HoverContent>> rows = hit.getFrontEndResult().getHoverContent();
		assertEquals(1, rows.size());
		assertEquals("Expenses.Remark 第2行", rows.get(0).get(0).getContent());
		assertTrue(rows.get(0).get(1).getContent().contains("gift card;"));
		assertTrue(rows.get(0).get(1).getContent().contains("karaoke;"));

		DecisionResult clean = run(new KeywordDecisionExecutor(), "KEYWORD-DEMO", 8221L);
		assertEquals("green", clean.getStatus());
		assertEquals("No sensitive words", clean.getShowText());
		assertEquals(0, clean.getDeductPercent().signum());
	}

	@Test
	void ledgerBalanceOfTheSupplierForTheBillsOrg() {
		DecisionResult result = run(new GeneralLedgerExecutor(), "LEDGER-DEMO", 8341L);
		assertEquals("¥7,500.00", result.getFrontEndResult().getHoverText());
	}

	@Test
	void futureTimelineOfTheUpstreamContract() {
		TableDataResult table = run(new FutureExecutor(), "FUTURE-DEMO", 8611L).getTableDataResult();
		assertEquals("Payment plan of the contract", table.getTitle());
		assertEquals(3, table.getData().size());
		assertEquals("2027-01-31", table.getData().get(1).get(0).getContent());
		assertEquals("50,000.00", table.getData().get(1).get(1).getContent());
		assertEquals("CT-8601", table.getPopover().get(0).getContent());
		assertEquals("8601", String.valueOf(table.getPopover().get(0).getData().get("billId")));
	}

	/** Runs the first decision of the demo scheme on the bill, with the context that SchemaExecutor.buildContext builds. */
	private static DecisionResult run(DecisionExecutor executor, String schemeNumber, Long billId) {
		DynamicObject row = QueryServiceHelper.queryOne("idi_schema", "sourceentitynumber,rule_tag",
				new QFilter[]{new QFilter("number", "=", schemeNumber)});
		Schema schema = IDIJSONUtils.cast(row.getString("rule_tag"), Schema.class);
		String entity = row.getString("sourceentitynumber");
		SchemaContext context = SchemaContext.create();
		context.setSchema(schema);
		context.setEntityType(entity);
		context.setUserFormatObject(InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId())));
		context.setBillId(billId);
		context.setSelfBill(ExecutorHelper.loadObject(billId, entity, schema.extractProperties(entity)));
		Decision decision = schema.getArea().get(0).getDecision().get(0);
		return executor.execute(context, decision);
	}
}
