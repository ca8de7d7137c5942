/*
 * Loads demo bill 4001 of demo_engine_bill with three field paths, then checks how ExecutorHelper
 * turns a field path into a caption and value, for a basedata field and for an entry field, and
 * how it rewrites relative day filters into an equality with a date.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ExecutorHelperTest {
	private DynamicObject bill;

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
		// Only these three field paths are requested; the tests read each of them through
		// getValueAndNameByName.
		bill = ExecutorHelper.loadObject(4001L, "demo_engine_bill",
				new HashSet<>(Arrays.asList("org.name", "applier.name", "expenseentry.amount")));
	}

	@Test
	void valueAndNameThroughABasedataField() {
		// The name joins the basedata field's caption and its name property's caption with a dot;
		// the value is the name of org 100, so the bill's org must be 100.
		ExecutorHelper.ValueAndName org = ExecutorHelper.getValueAndNameByName(bill, "org.name", true);
		assertEquals("Org." + nameCaption("bos_org"), org.getName());
		assertEquals(BusinessDataServiceHelper.loadSingle(100L, "bos_org", "name").getString("name"), String.valueOf(org.getValue()));

		// The applier resolves as a user whose referenced id is 1; the reference is read as a
		// Number since its boxed type is not fixed here.
		ExecutorHelper.ValueAndName applier = ExecutorHelper.getValueAndNameByName(bill, "applier.name", false);
		assertTrue(applier.isUser());
		assertEquals(1L, ((Number) applier.getRefValue()).longValue());
	}

	@Test
	void valueAndNameThroughAnEntryField() {
		// An entry field gives a list with one formatted value per row, thousands separators and
		// two decimals, in row order.
		ExecutorHelper.ValueAndName amounts = ExecutorHelper.getValueAndNameByName(bill, "expenseentry.amount", true);
		assertEquals("Expenses.Amount", amounts.getName());
		assertEquals(Arrays.asList("1,200.00", "300.00"), amounts.getValue());
	}

	@Test
	void todayAndYesterdayFiltersAreTheDaysStart() {
		// Each relative day becomes EQUAL with the day's midnight as text: for YESTERDAY the date
		// one day before today followed by 00:00:00.
		for (CompareTypeEnum day : new CompareTypeEnum[]{CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY}) {
			SimpleFilterRow row = new SimpleFilterRow();
			row.setCompareType(day.getId());
			assertTrue(ExecutorHelper.parseDateTimeCondition(row));
			assertEquals(CompareTypeEnum.EQUAL.getId(), row.getCompareType());
			LocalDate date = day == CompareTypeEnum.TODAY ? LocalDate.now() : LocalDate.now().minusDays(1);
			assertEquals(date + " 00:00:00", row.getValue().get(0).getValue());
		}
	}

	/**
	 * Caption of the entity's name property taken from metadata, so the expected text follows
	 * whatever caption the loaded metadata holds.
	 */
	private static String nameCaption(String entity) {
		return kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperty("name").getDisplayName().toString();
	}
}
