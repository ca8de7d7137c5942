/*
 * Runs the news, keyword, general-ledger and future-timeline demo schemes on demo bills and checks
 * what each decision puts in its result. Each scheme is looked up by number and run on its first
 * area's first decision. The news test then saves a config parameter switched off and runs again,
 * and the ledger test adds an opening balance row and moves the current period's end, checking the
 * same balance after each change.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import host.DemoData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.News;
import kd.data.idi.data.TableDataResult;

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
		// Two news titles in their listed order, then the supplier's business state and legal
		// person; no address is given.
		DecisionResult result = run("NEWS-DEMO", 8011L);
		List<String> titles = result.getNewsResult().getNewsList().stream().map(News::getTitle).collect(Collectors.toList());
		assertEquals(Arrays.asList("Eastern Star Hotel fined for false invoices", "Hotel chains expand in the east"), titles);
		assertEquals("In business", result.getNewsResult().getCompanyList().get(0).getState());
		assertEquals("Li Ming", result.getNewsResult().getCompanyList().get(0).getLegalPerson());
		assertNull(result.getNewsResult().getCompanyList().get(0).getAddress());

		// With config row 8023 saved as false, the news check does not run: status warnning
		// (spelled as the code has it) and no news result.
		DynamicObject disclaimer = BusinessDataServiceHelper.loadSingle(8023L, "idi_param_config");
		disclaimer.set("param_val", "false");
		SaveServiceHelper.update(disclaimer);
		DecisionResult off = run("NEWS-DEMO", 8011L);
		assertEquals("warnning", off.getStatus());
		assertNull(off.getNewsResult());
	}

	@Test
	void keywordHitNamesFieldAndRowAndNoHitIsGreen() {
		DecisionResult hit = run("KEYWORD-DEMO", 8211L);
		assertEquals("alarming", hit.getStatus());
		assertEquals(0, hit.getDeductPercent().compareTo(BigDecimal.valueOf(100)));
		List<List<HoverContent>> rows = hit.getFrontEndResult().getHoverContent();
		assertEquals(1, rows.size());
		assertEquals("Expenses.Remark 第2行", rows.get(0).get(0).getContent());
		assertTrue(rows.get(0).get(1).getContent().contains("gift card;"));
		assertTrue(rows.get(0).get(1).getContent().contains("karaoke;"));

		// Bill 8221 has no hit: green, the no-hit text and zero deduction.
		DecisionResult clean = run("KEYWORD-DEMO", 8221L);
		assertEquals("green", clean.getStatus());
		assertEquals("No sensitive words", clean.getShowText());
		assertEquals(0, clean.getDeductPercent().signum());
	}

	@Test
	void ledgerBalanceOfTheSupplierForTheBillsOrg() {
		// Shown with the currency sign, thousands separators and two decimals.
		DecisionResult result = run("LEDGER-DEMO", 8341L);
		assertEquals("¥7,500.00", result.getFrontEndResult().getHoverText());

		// an opening balance listed first: 12,000 debit and 4,500 credit before the period
		((JSONArray) DemoData.section("glBalance")).add(0, JSON.parseObject("{\"org\": 100, \"bookType\": 8301, \"account\": 8351,"
				+ " \"currency\": 1, \"assgrp\": {\"supplier\": 8331}, \"date\": \"2025-12-01\", \"debitlocal\": 12000, \"creditlocal\": 4500}"));
		// The inserted row lies before the period and adds 12,000 - 4,500 = 7,500 to the balance,
		// so 7,500.00 becomes 15,000.00.
		assertEquals("¥15,000.00", run("LEDGER-DEMO", 8341L).getFrontEndResult().getHoverText());

		// on the last day of the period, whose end date is stored at midnight
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{
				new QFilter("begindate", "<=", new Date()), new QFilter("enddate", ">=", KDDateUtils.today())});
		// The current period's end is set to today; the balance is unchanged, so a run on the end
		// day still falls inside the period.
		period.set("enddate", KDDateUtils.today());
		SaveServiceHelper.update(period);
		assertEquals("¥15,000.00", run("LEDGER-DEMO", 8341L).getFrontEndResult().getHoverText());
	}

	@Test
	void futureTimelineOfTheUpstreamContract() {
		// Payment plan of contract CT-8601 (id 8601) upstream of bill 8611: three rows, row 1
		// dated 2027-01-31 for 50,000.00, and a popover that links back to the contract by billId.
		TableDataResult table = run("FUTURE-DEMO", 8611L).getTableDataResult();
		assertEquals("Payment plan of the contract", table.getTitle());
		assertEquals(3, table.getData().size());
		assertEquals("2027-01-31", table.getData().get(1).get(0).getContent());
		assertEquals("50,000.00", table.getData().get(1).get(1).getContent());
		assertEquals("CT-8601", table.getPopover().get(0).getContent());
		assertEquals("8601", String.valueOf(table.getPopover().get(0).getData().get("billId")));
	}

	/** Runs the first decision of the demo scheme alone on the bill, through SchemaExecutor. */
	private static DecisionResult run(String schemeNumber, Long billId) {
		// Looks the scheme up twice: once to take the pk of area 0's decision 0, once inside
		// SchemeRuns.run by number.
		return SchemeRuns.run(schemeNumber, SchemeRuns.scheme(schemeNumber).getArea().get(0).getDecision().get(0).getPk(), billId);
	}
}
