/* Runner command check: what the bill form's inspection panel and the submit control do with a scheme. */
package host;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultMobileDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaParallelExecutor;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.Pair;
import kd.data.idi.util.SchemaExeResultHelper;

/**
 * {@code check <entity> <billId> [pc|mobile|op] [parallel]}: runs the enabled scheme of the entity on
 * the bill, in turn or on worker threads, and gives the PC panel, the mobile panel or (op) the
 * submit-control verdict on the loaded bill.
 */
public final class CheckCommand {

	/** How long a parallel run may take before the command gives up. */
	private static final long PARALLEL_WAIT_MS = 120_000;

	private CheckCommand() {
	}

	public static Object check(String[] args) {
		String entity = args[0];
		long billId = Long.parseLong(args[1]);
		List<String> options = Arrays.asList(args).subList(2, args.length);
		Schema schema = schema(entity);
		if (options.contains("op")) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
			SchemaExecutor executor = new SchemaExecutor();
			SchemaContext context = executor.buildContext(schema, entity, bill);
			// the submitted bill is a saved one: the decisions look its links up by its id
			context.setBillId(billId);
			SchemaResult result = executor.executeSchema(schema, context);
			return new IDISchemaResultOpDataConvert().convertObject(result, schema);
		}
		SchemaResult result = options.contains("parallel") ? runParallel(schema, entity, billId)
				: new SchemaExecutor().execute(schema, entity, billId, null);
		IDISchemaResultPCDataConvert converter = options.contains("mobile") ? new IDISchemaResultMobileDataConvert()
				: new IDISchemaResultPCDataConvert();
		return converter.convertObject(result, schema);
	}

	/** The scheme in rule_tag of the enabled idi_schema row of the entity. */
	public static Schema schema(String entity) {
		DynamicObject row = QueryServiceHelper.queryOne("idi_schema", "rule_tag", new QFilter[]{
				new QFilter("sourceentitynumber", "=", entity), new QFilter("enable", "=", "1")});
		if (row == null) {
			throw new IllegalArgumentException("no enabled scheme for " + entity);
		}
		return IDIJSONUtils.cast(row.getString("rule_tag"), Schema.class);
	}

	/** Starts the run on worker threads, then rebuilds its result until it has ended, as the panel polls. */
	public static SchemaResult runParallel(Schema schema, String entity, long billId) {
		String pageId = "check-" + System.nanoTime();
		new SchemaParallelExecutor().execute(schema, entity, billId, pageId);
		long deadline = System.currentTimeMillis() + PARALLEL_WAIT_MS;
		while (true) {
			Pair<SchemaResult, Boolean> built = SchemaExeResultHelper.build(schema, billId, entity, pageId);
			if (built.getValue() || System.currentTimeMillis() > deadline) {
				return built.getKey();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return built.getKey();
			}
		}
	}
}
