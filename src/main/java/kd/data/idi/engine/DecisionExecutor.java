package kd.data.idi.engine;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

/**
 * 决策项执行器：检查一张单据的一个决策项
 */
public interface DecisionExecutor {

	/**
	 * Checks the context's bill against the decision. May return null when the decision has nothing to
	 * check; a KDBizException's text is shown to the user.
	 */
	DecisionResult execute(SchemaContext context, Decision decision);
}
