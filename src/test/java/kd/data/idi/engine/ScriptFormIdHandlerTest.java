/*
 * Evaluates formula scripts against the demo bill 4001, which is placed in the script context
 * under the entity number plus "_billObj". Scripts use that name as their root variable. One test
 * binds an entry-field formula to a single entry row at a time through ScriptUtils. Another builds
 * a rule-chain script with SelfBillDecisionExecutor and reads back from the context which rule
 * matched.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;

class ScriptFormIdHandlerTest {
	private static final String BILL = "demo_engine_bill";

	private DynamicObject bill;
	private Map<String, Object> ctx;

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
		// Only these fields are loaded, including the entry field expenseentry.happendate, and the
		// scripts below read nothing else.
		bill = ExecutorHelper.loadObject(4001L, BILL,
				new HashSet<>(Arrays.asList("bizdate", "total", "description", "expenseentry.happendate")));
		ctx = new HashMap<>();
		// The key must match the prefix the scripts use, here "demo_engine_bill_billObj".
		ctx.put(BILL + "_billObj", bill);
	}

	@Test
	void formulaFunctionOnEachEntryRow() {
		String script = "dateDiffUnit(demo_engine_bill_billObj.expenseentry.happendate, demo_engine_bill_billObj.bizdate, \"D\") > 10";
		// getEntries names the entry entity the script touches, so that setEntryIndex can rewrite
		// the script to read one row of it.
		Set<String> entries = ScriptUtils.getEntries(EntityMetadataCache.getDataEntityType(BILL), script, new String[]{BILL});
		assertEquals(Collections.singleton("expenseentry"), entries);
		// 2024-03-01 is 19 days before the bill date, 2024-03-18 two days
		assertEquals(true, ScriptFormIdHandler.runScript(BILL, null, ctx, ScriptUtils.setEntryIndex(script, BILL, entries, 0)));
		assertEquals(false, ScriptFormIdHandler.runScript(BILL, null, ctx, ScriptUtils.setEntryIndex(script, BILL, entries, 1)));
	}

	@Test
	void ruleScriptReportsTheFirstRuleThatHolds() {
		// Indices count from 0, including the rule with an empty script. Rule 3 (total > 0) would
		// also hold, but the expected index 2 shows that the earliest rule that holds is the one
		// reported.
		List<DecisionRule> rules = Arrays.asList(rule(""), rule("demo_engine_bill_billObj.total > 5000"),
				rule("demo_engine_bill_billObj.description == \"Trip to Shanghai\""), rule("demo_engine_bill_billObj.total > 0"));
		// execute is stubbed because only the inherited buildScript is used.
		SelfBillDecisionExecutor executor = new SelfBillDecisionExecutor() {
			@Override
			public DecisionResult execute(SchemaContext context, Decision decision) {
				return null;
			}
		};
		String script = new ScriptLocaleFieldHandler().processLocaleField(executor.buildScript(rules), new String[]{BILL}, bill);
		ScriptFormIdHandler.runScript(BILL, BILL, ctx, script);
		// The built script itself writes the index of the matching rule into ctx under
		// "__MatchRuleIndex__".
		assertEquals(2, ctx.get("__MatchRuleIndex__"));
	}

	private static DecisionRule rule(String script) {
		IDICondition condition = new IDICondition();
		condition.setScript(script);
		DecisionRule rule = new DecisionRule();
		rule.setRule(condition);
		return rule;
	}
}
