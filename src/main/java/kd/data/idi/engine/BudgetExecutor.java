package kd.data.idi.engine;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

/**
 * Budget check: nothing in the code says what a budget check reads or shows (no budget
 * configuration, result, text or panel branch), so a budget decision has nothing to check and gives no
 * result, like a sibling check without its configuration.
 */
public class BudgetExecutor implements DecisionExecutor {

	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		return null;
	}
}
