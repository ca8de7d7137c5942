package kd.data.idi.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Runs a decision of a demo scheme as the bill form does: a scheme of that decision alone, through
 * SchemaExecutor.execute on a stored bill of the scheme's entity.
 */
public final class SchemeRuns {

	private SchemeRuns() {
	}

	/** The idi_schema row with the number. */
	public static DynamicObject row(String number) {
		return QueryServiceHelper.queryOne("idi_schema", "sourceentitynumber,rule_tag",
				new QFilter[]{new QFilter("number", "=", number)});
	}

	/** The scheme of the idi_schema row with the number. */
	public static Schema scheme(String number) {
		return IDIJSONUtils.cast(row(number).getString("rule_tag"), Schema.class);
	}

	/** Runs the decision (pk or name) of the scheme with the number alone on the bill; its result. */
	public static DecisionResult run(String number, String decision, long billId) {
		return run(scheme(number), row(number).getString("sourceentitynumber"), decision, billId);
	}

	public static DecisionResult run(Schema schema, String entity, String decision, long billId) {
		List<DecisionResult> results = new SchemaExecutor().execute(alone(schema, decision), entity, billId, null)
				.getAreaResults().get(0).getDecisionResults();
		return results.isEmpty() ? null : results.get(0);
	}

	/** The scheme with one area that holds only the decision with the pk or name. */
	public static Schema alone(Schema schema, String decision) {
		for (Area area : schema.getArea()) {
			for (Decision d : area.getDecision()) {
				if (decision.equals(d.getPk()) || decision.equals(d.getName())) {
					Area one = new Area();
					one.setPk(area.getPk());
					one.setTitle(area.getTitle());
					one.setDecision(List.of(d));
					Schema alone = IDIJSONUtils.cast(IDIJSONUtils.toJsonString(schema), Schema.class);
					alone.setArea(List.of(one));
					return alone;
				}
			}
		}
		throw new IllegalArgumentException(decision);
	}
}
