package kd.data.idi.engine;

import java.util.List;
import java.util.Map;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Base of the executors that check the bill itself with the rules of a decision.
 */
public abstract class SelfBillDecisionExecutor implements DecisionExecutor {

	/** The script variable (and context key) that holds the index of the first rule that holds. */
	public static final String MATCH_RULE_INDEX = "__MatchRuleIndex__";

	@Override
	public abstract DecisionResult execute(SchemaContext context, Decision decision);

	/**
	 * One script over all rules: for the first rule whose condition holds it sets {@code __MatchRuleIndex__}
	 * to that rule's index in the list, which {@link ScriptFormIdHandler#runScript} leaves in the context map.
	 * Rules without a script are skipped (the indexes stay those of the list).
	 */
	protected String buildScript(List<DecisionRule> rules) {
		StringBuilder script = new StringBuilder();
		if (rules == null) {
			return script.toString();
		}
		for (int i = 0; i < rules.size(); i++) {
			DecisionRule rule = rules.get(i);
			String condition = rule == null || rule.getRule() == null ? null : rule.getRule().getScript();
			if (condition == null || condition.trim().isEmpty()) {
				continue;
			}
			script.append(script.length() == 0 ? "if (" : " else if (").append(condition)
					.append(") {\n").append(MATCH_RULE_INDEX).append(" = ").append(i).append(";\n}");
		}
		return script.toString();
	}

	/**
	 * 调试日志：决策项、结果与脚本上下文的单据
	 */
	protected void log(SchemaContext context, Decision decision, DecisionResult result, Map<String, Object> ctx) {
		SchemaExecutorLogger.info("decision %s on %s %s: result %s, script context %s",
				decision == null ? null : decision.getName(), context.getEntityType(), context.getBillId(),
				IDIJSONUtils.toJsonString(result), ctx == null ? null : ctx.keySet());
	}
}
