/*
 * Runs each statistics decision of the demo scheme STAT-DEMO on its own on EC-9108 and checks the
 * StatisticsResult table. The three decisions give a list of recent claims, one head row of
 * aggregates, and one row per expense type.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.StatisticsResult;

/**
 * The statistics check on the demo expense claim EC-9108 of user 1 (total 50; the applier's other
 * claims total 600, 300, 400, 700, 100, 500, 400; a claim of another user totals 900).
 */
class StatisticsExecutorTest {
	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
	}

	@Test
	void lastThreeClaimsOfTheApplierLeaveTheCurrentOneOut() {
		StatisticsResult result = run(0);
		// Only three rows are returned, and EC-9108 itself is not among them although it is the
		// applier's own claim.
		assertEquals(3, result.getDataTable().size());
		List<String> billNos = result.getDataTable().stream().map(r -> ((HoverContent) r.get(1)).getContent()).collect(Collectors.toList());
		assertEquals(Arrays.asList("EC-9107", "EC-9106", "EC-9105"), billNos);
		// Bill-number cells are HoverContent whose data carries the bill id as text, here "9107"
		// for EC-9107.
		assertEquals("9107", ((HoverContent) result.getDataTable().get(0).get(1)).getData().get("billId"));
		// The first title is null, so the leading column has no heading.
		assertEquals(Arrays.asList(null, "Bill no", "Date", "Total"), result.getTitleList());
	}

	@Test
	void aggregatesOverTheApplierClaimsWithEqualValuesInTheRank() {
		StatisticsResult result = run(1);
		assertEquals(true, result.isHeadMode());
		// The 8 claims of user 1 give min 50, max 700, sum 50+600+300+400+700+100+500+400 = 3,050
		// and average 3,050/8 = 381.25; the other user's 900 is left out. Sorted descending, the
		// values are 700, 600, 500, 400, 400, 300, 100, 50. The two 400s share one rank, so the
		// current claim's 50 ranks 7th rather than 8th.
		assertEquals(Arrays.asList(Arrays.asList(null, "¥50.00", "¥700.00", "¥3,050.00", "¥381.25", 8, "¥50.00", "7th")),
				result.getDataTable());
	}

	@Test
	void aggregatesPerExpenseType() {
		StatisticsResult result = run(2);
		assertEquals(false, result.isHeadMode());
		// In table mode, the first cell names the expense type. Meals average 1,000/6 = 166.67 and
		// Travel 2,050/6 = 341.67, and the two sums together give the head row's 3,050.
		assertEquals(Arrays.asList(
				Arrays.asList("Meals", "¥20.00", "¥400.00", "¥1,000.00", "¥166.67", 6, "¥20.00"),
				Arrays.asList("Travel", "¥30.00", "¥520.00", "¥2,050.00", "¥341.67", 6, "¥30.00")), result.getDataTable());
	}

	/** Runs the decision S1D&lt;n&gt; of the demo scheme alone on EC-9108, through SchemaExecutor. */
	private StatisticsResult run(int decision) {
		// The index n picks the decision named or keyed "S1D" plus n+1, so run(0) runs S1D1.
		return SchemeRuns.run("STAT-DEMO", "S1D" + (decision + 1), 9108L).getStatisticsResult();
	}
}
