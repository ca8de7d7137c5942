/*
 * Runs an inspection schema against one bill on the calling thread. It builds a SchemaContext
 * holding the schema, entity type, debug flag, user format and loaded bill, then walks every area
 * and its enabled decisions in order. Each decision's match type picks an executor, whose result
 * is collected per area. A result that carries a deduct percentage is turned into points, which
 * are summed into the schema score. A failing decision becomes a "none" result instead of stopping
 * the run, and the script engine and the request's "lc" cache entry are cleared however the run
 * ends.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @Description 方案执行器
 */
public class SchemaExecutor {

	/**
	 * Match types compare case-insensitively and each call returns a new executor; an unknown
	 * type, including null, throws KDBizException.
	 */
	protected DecisionExecutor findDecisionExecutor(String type) {
		DecisionExecutor executor;
		if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(type)) {
			executor = new LinkUpBillDecisionExecutor();
		} else if (MatchType.NEWS.getType().equalsIgnoreCase(type)) {
			executor = new NewsExecutor();
		} else if (MatchType.ALARM.getType().equalsIgnoreCase(type)) {
			executor = new AlarmExecutor();
		} else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(type)) {
			executor = new GeneralLedgerExecutor();
		} else if (MatchType.FUTURE.getType().equalsIgnoreCase(type)) {
			executor = new FutureExecutor();
		} else if (MatchType.KEYWORD.getType().equalsIgnoreCase(type)) {
			executor = new KeywordDecisionExecutor();
		} else if (MatchType.INVOICE.getType().equalsIgnoreCase(type)) {
			executor = new InvoiceExecutor();
    } else if (MatchType.BUDGET.getType().equalsIgnoreCase(type)) {
      executor = new BudgetExecutor();
    } else if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(type)) {
      executor = new CourierExecutor();
    } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(type)) {
      executor = new BillFlowExecutor();
    } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(type)) {
      executor = new StatisticsExecutor();
		} else if (MatchType.FASINDEX.getType().equalsIgnoreCase(type)) {
			executor = new FasindexExecutor();
		} else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(type)) {
			executor = new AttachmentExecutor();
		} else {
			throw new KDBizException("not support rule " + type);
		}

		return executor;
	}

	public SchemaResult execute(Schema schema, String entityType, Long billId, DynamicObject bizObj) {
		// The context is built before the schema is logged, so the debug flag read there already
		// governs this log line.
		SchemaContext schemaContext = buildContext(schema, entityType, billId);

		SchemaExecutorLogger.info("schema is " + IDIJSONUtils.toJsonString(schema));

		return executeSchema(schema, schemaContext);
	}

	public SchemaContext buildContext(Schema schema, String entityType, Long billId) {
		SchemaContext schemaContext = SchemaContext.create();
		buildContextCore(schemaContext, schema, entityType);

		schemaContext.setBillId(billId);

		long tS1 = System.currentTimeMillis();
		// Only the properties the schema uses for this entity type are loaded, keeping the bill
		// query narrow.
		Set<String> propSet = schema.extractProperties(entityType);
		DynamicObject bizObj = ExecutorHelper.loadObject(billId, entityType, propSet);
		SchemaExecutorLogger.info("loadbillobject %s cost: %dms", billId, System.currentTimeMillis() - tS1);

		schemaContext.setSelfBill(bizObj);

		return schemaContext;

	}

	/**
	 * Uses a bill object already in hand instead of loading one, and marks the context as bill
	 * control; no bill id is set.
	 */
	public SchemaContext buildContext(Schema schema, String entityType, DynamicObject sourceBill){
		SchemaContext schemaContext = SchemaContext.create();
		buildContextCore(schemaContext, schema, entityType);

		schemaContext.setSelfBill(sourceBill);
		schemaContext.setBillControl(true);

		return schemaContext;
	}

	protected void buildContextCore(SchemaContext schemaContext, Schema schema, String entityType){
		schemaContext.setSchema(schema);
		schemaContext.setEntityType(entityType);

		// Writes the shared static logger flag, so the context built most recently decides whether
		// SchemaExecutorLogger writes anything for all runs.
		boolean debug = ParamFactory.getBoolean("debug",false);
		schemaContext.setDebug(debug);
		SchemaExecutorLogger.isDebug = debug;

		// The user id from the request context is parsed as a long, so a non-numeric id throws
		// NumberFormatException.
		FormatObject formatObject = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
		schemaContext.setUserFormatObject(formatObject);

	}

	public SchemaResult executeSchema(Schema schema, SchemaContext schemaContext) {

		Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
		schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);

		try {
			long tS1 = System.currentTimeMillis();
		List<Area> areaList = schema.getArea();
			// Stays null until some decision returns a deduct percentage; a null score at the end
			// is reported as -1.
			BigDecimal score = null;

		List<AreaResult> areaResultList = new ArrayList<>(areaList.size());

		for (Area area : areaList) {
			AreaResult areaResult = new AreaResult();
			areaResult.setArea(area);
			areaResultList.add(areaResult);

			List<Decision> decisionList = area.getDecision();
				// An area with no decision list still gets an AreaResult, only an empty one.
				if (decisionList == null) {
					continue;
				}
			for (Decision decision : decisionList) {
						if (!decision.isEnabled()) {
							SchemaExecutorLogger
									.info(String.format(
											ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core",
													new Object[0]),
											decision.getName()));
					continue;
				}

				String matchType = decision.getMatchType();
				// This lookup sits outside the inner try, so an unsupported match type aborts the
				// whole run rather than producing a failed result.
				DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);

				try {
					long t1 = System.currentTimeMillis();
					DecisionResult result = decisionExecutor.execute(schemaContext, decision);

					SchemaExecutorLogger.info(String.format(
							ResManager.loadKDString("执行%s耗时%dms", "SchemaExecutor_1", "data-idi-core", new Object[0]),
							decisionExecutor.toString(), System.currentTimeMillis() - t1));

							areaResult.addDecisionResult(result);
							// Failed decisions added in the catch below never reach this sum; if
							// every decision fails or returns no percentage, the score stays null.
							if (result != null && result.getDeductPercent() != null) {
								if (score == null) {
									score = BigDecimal.ZERO;
								}
								score = score.add(calculate(decision.getMark(), result.getDeductPercent()));
					}
				} catch (Exception ex) {
							// bizError logs regardless of the debug flag.
							SchemaExecutorLogger.bizError(ex);

					DecisionResult result = new DecisionResult();
					result.setStatus("none");
					result.setDecision(decision);

					// A KDBizException message is shown as is; any other exception gets a generic
					// localized text instead of its own message.
					String matchTypeMessage = decision.getName() + ":"
							+ (ex instanceof KDBizException ? ex.getMessage()
									: ResManager.loadKDString("数据加载异常，请联系管理员", "SchemaExecutor_2", "data-idi-core",
											new Object[0]));
					result.setShowText(matchTypeMessage);
							result.setDeductPercent(DecisionResult.HUNDRED);

					areaResult.addDecisionResult(result);
				}

			}
		}
			SchemaExecutorLogger.info("executeSchema %s cost: %dms", schema.getName(),
					System.currentTimeMillis() - tS1);

			SchemaResult schemaResult = new SchemaResult();
			schemaResult.setAreaResults(areaResultList);
			if (score != null) {
				// Rounds the summed points half up, so 72.5 becomes 73 and 72.49 becomes 72.
				score = score.setScale(0, RoundingMode.HALF_UP);
				schemaResult.setScore(score.intValue());
			} else {
				schemaResult.setScore(-1);
			}
			return schemaResult;
		} finally {
			// Runs even when the loop throws, so script state and the "lc" entry keyed by this
			// request's trace id do not outlive the run.
			ScriptEngine.getEngine().clear();
			String requestNo = RequestContext.get().getTraceId();
			CacheManager.del("lc",requestNo);
		}
	}

	/**
	 * Returns the decision's mark reduced by the deducted percentage, or zero when the percentage
	 * exceeds 100. Example: mark 20 with 25 percent gives 20 - 20*25/100 = 15; with 100 percent it
	 * gives 0.
	 */
	protected BigDecimal calculate(int decisionScore, BigDecimal deductPercent) {
		BigDecimal decisionScoreBig = new BigDecimal(decisionScore, DecisionResult.DECIMAL4);

		if (deductPercent.compareTo(DecisionResult.HUNDRED) > 0) {
			return BigDecimal.ZERO;
		} else {
			return decisionScoreBig.subtract(decisionScoreBig
					.multiply(deductPercent, DecisionResult.DECIMAL4).divide(DecisionResult.HUNDRED, DecisionResult.DECIMAL4));
		}
	}
}
