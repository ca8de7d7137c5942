package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ExecutorHelperTest {
	private DynamicObject bill;

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
		bill = ExecutorHelper.loadObject(4001L, "demo_engine_bill",
				new HashSet<>(Arrays.asList("org.name", "applier.name", "expenseentry.amount")));
	}

	@Test
	void valueAndNameThroughABasedataField() {
		ExecutorHelper.ValueAndName org = ExecutorHelper.getValueAndNameByName(bill, "org.name", true);
		assertEquals("Org." + nameCaption("bos_org"), org.getName());
		assertEquals(BusinessDataServiceHelper.loadSingle(100L, "bos_org", "name").getString("name"), String.valueOf(org.getValue()));

		ExecutorHelper.ValueAndName applier = ExecutorHelper.getValueAndNameByName(bill, "applier.name", false);
		assertTrue(applier.isUser());
		assertEquals(1L, ((Number) applier.getRefValue()).longValue());
	}

	@Test
	void valueAndNameThroughAnEntryField() {
		ExecutorHelper.ValueAndName amounts = ExecutorHelper.getValueAndNameByName(bill, "expenseentry.amount", true);
		assertEquals("Expenses.Amount", amounts.getName());
		assertEquals(Arrays.asList("1,200.00", "300.00"), amounts.getValue());
	}

	private static String nameCaption(String entity) {
		return kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperty("name").getDisplayName().toString();
	}
}
