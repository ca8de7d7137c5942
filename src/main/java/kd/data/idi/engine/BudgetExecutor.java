package kd.data.idi.engine;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

/**
 * 预算检查. The scheme knows no budget configuration yet, so a budget decision has nothing to check
 * and gives no result, like a sibling check without its configuration.
 */
public class BudgetExecutor implements DecisionExecutor {

	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		return null;
	}
}
