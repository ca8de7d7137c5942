package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.StatisticsResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The statistics check on the demo expense claim EC-9108 of user 1 (total 50; the applier's other
 * claims total 600, 300, 400, 700, 100, 500, 400; a claim of another user totals 900).
 */
class StatisticsExecutorTest {
	private Schema schema;
	private SchemaContext context;

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
		DynamicObject row = QueryServiceHelper.queryOne("idi_schema", "rule_tag",
				new QFilter[]{new QFilter("number", "=", "STAT-DEMO")});
		schema = IDIJSONUtils.cast(row.getString("rule_tag"), Schema.class);
		// as SchemaExecutor.buildContext builds it
		context = SchemaContext.create();
		context.setSchema(schema);
		context.setEntityType("demo_stat_claim");
		context.setUserFormatObject(InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId())));
		context.setBillId(9108L);
		context.setSelfBill(ExecutorHelper.loadObject(9108L, "demo_stat_claim", schema.extractProperties("demo_stat_claim")));
	}

	@Test
	void lastThreeClaimsOfTheApplierLeaveTheCurrentOneOut() {
		StatisticsResult result = run(0);
		assertEquals(3, result.getDataTable().size());
		List<String> billNos = result.getDataTable().stream().map(r -> ((HoverContent) r.get(1)).getContent()).collect(Collectors.toList());
		assertEquals(Arrays.asList("EC-9107", "EC-9106", "EC-9105"), billNos);
		assertEquals("9107", ((HoverContent) result.getDataTable().get(0).get(1)).getData().get("billId"));
		assertEquals(Arrays.asList(null, "Bill no", "Date", "Total"), result.getTitleList());
	}

	@Test
	void aggregatesOverTheApplierClaimsWithEqualValuesInTheRank() {
		StatisticsResult result = run(1);
		assertEquals(true, result.isHeadMode());
		assertEquals(Arrays.asList(Arrays.asList(null, "¥50.00", "¥700.00", "¥3,050.00", "¥381.25", 8, "¥50.00", "7th")),
				result.getDataTable());
	}

	@Test
	void aggregatesPerExpenseType() {
		StatisticsResult result = run(2);
		assertEquals(false, result.isHeadMode());
		assertEquals(Arrays.asList(
				Arrays.asList("Meals", "¥20.00", "¥400.00", "¥1,000.00", "¥166.67", 6, "¥20.00"),
				Arrays.asList("Travel", "¥30.00", "¥520.00", "¥2,050.00", "¥341.67", 6, "¥30.00")), result.getDataTable());
	}

	private StatisticsResult run(int decision) {
		return new StatisticsExecutor().execute(context, schema.getArea().get(0).getDecision().get(decision)).getStatisticsResult();
	}
}
