/*
 * Runs a schema asynchronously. It records a schema result, builds a SchemaParallelContext that
 * also carries the page id and the caller's trace id, and submits one DecisionExecutorTask per
 * enabled decision through IDITaskManager. The caller immediately gets a placeholder result with
 * score -2 and a "loading" entry for each area that submitted work. Each task writes its own item
 * result. The shared taskCount counts pending tasks, and whichever task brings it to zero updates
 * the schema status and removes the "lc" cache entry for the trace id.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaParallelContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

public class SchemaParallelExecutor extends SchemaExecutor {

	private static final Log logger = LogFactory.getLog(SchemaParallelExecutor.class);

	/**
	 * Shared by all tasks this instance submits and never reset, so counts from overlapping runs
	 * on one instance would add together.
	 */
	private AtomicInteger taskCount = new AtomicInteger(0);

	public SchemaParallelContext buildContext(Schema schema, String entityType, Long billId, String pageId) {
		SchemaParallelContext schemaParallelContext = new SchemaParallelContext();
		buildContextCore(schemaParallelContext, schema, entityType);

		schemaParallelContext.setBillId(billId);

		long tS1 = System.currentTimeMillis();
		Set<String> propSet = schema.extractProperties(entityType);
		DynamicObject bizObj = ExecutorHelper.loadObject(billId, entityType, propSet);
		logger.info(String.format("loadbillobject %s cost: %dms", billId, System.currentTimeMillis() - tS1));

		schemaParallelContext.setSelfBill(bizObj);

		schemaParallelContext.setPageId(pageId);
		RequestContext rc = RequestContext.get();
		// The trace id is copied from the submitting thread so tasks on worker threads can log it
		// and delete the matching "lc" entry.
		schemaParallelContext.setTraceId(rc.getTraceId());
		return schemaParallelContext;
	}

	public SchemaResult execute(Schema schema, String entityType, Long billId, String pageId) {
		// The result record is created before anything can fail, so the catch below can mark it
		// "failed".
		long schemaResultId = SchemaExeResultHelper.createSchemaResult(schema.getId(), billId, entityType, pageId);
		try {
			SchemaParallelContext schemaContext = buildContext(schema, entityType, billId, pageId);
			schemaContext.setSchemaResultId(schemaResultId);

			logger.info("schema is " + IDIJSONUtils.toJsonString(schema));

			return executeSchema(schema, schemaContext);
		} catch (Exception e) {
			logger.error(e);
			SchemaExeResultHelper.updateStatus(schemaResultId, "failed");
			// Any failure while preparing or submitting is rethrown as KDBizException with an
			// empty error code, keeping the original as cause.
			throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
		}

	}

	public SchemaResult executeSchema(Schema schema, SchemaParallelContext schemaContext) {
		long tS1 = System.currentTimeMillis();

		List<Area> areaList = schema.getArea();
		RequestContext rc = RequestContext.get();
		Map<Long, Set<String>> lcTemplateFieldMap = schema.achieveLcTemplateField(schemaContext.getEntityType());
		schemaContext.setLcTemplateFieldMap(lcTemplateFieldMap);

		try {

			for (Area area : areaList) {
				List<Decision> decisionList = area.getDecision();
				if (decisionList == null) {
					continue;
				}

				// All enabled decisions are counted before any task is submitted, so a fast task
				// cannot drive the count to zero while others are still being queued.
				for (Decision decision : decisionList) {
					if (decision.isEnabled()) {
						taskCount.incrementAndGet();
					}
				}
			}
			// With no enabled decision no task runs, so the run ends here.
			if (taskCount.get() == 0) {
				// With no task left to do it later, the status update and cache cleanup happen
				// here.
				SchemaExeResultHelper.updateSchemaStatusItemExistFailed(schemaContext.getSchemaResultId());
				CacheManager.del("lc", schemaContext.getTraceId());
			}

			List<AreaResult> areaResultList = new ArrayList<>(areaList.size());

			for (Area area : areaList) {
				AreaResult areaResult = new AreaResult();
				areaResult.setArea(area);
				areaResultList.add(areaResult);

				List<Decision> decisionList = area.getDecision();
				if (decisionList == null) {
					continue;
				}
				boolean hasExeDecision = false;
				for (Decision decision : decisionList) {
					if (!decision.isEnabled()) {
						logger.info(String.format(
								ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core", new Object[0]),
								decision.getName()));
						continue;
					}
					String matchType = decision.getMatchType();
					DecisionExecutor decisionExecutor = findDecisionExecutor(matchType);

					DecisionExecutorTask task = new DecisionExecutorTask(schemaContext, area.getPk(), area.getTitle(),
							decision, decisionExecutor);
					IDITaskManager.executeDecision(task, rc);
					hasExeDecision = true;
				}
				// One "loading" placeholder stands for all of the area's submitted decisions;
				// their real outcomes are written to item results by the tasks.
				if (hasExeDecision) {
					DecisionResult result = new DecisionResult();
					result.setStatus("loading");
					String loadMessage = ResManager.loadKDString("检查结果加载中……", "SchemaParallelExecutor_0",
							"data-idi-core", new Object[0]);
					result.setShowText(loadMessage);
					areaResult.addDecisionResult(result);
				}
			}
			logger.info("executeSchema %s cost: %dms", schema.getName(), System.currentTimeMillis() - tS1);

			SchemaResult schemaResult = new SchemaResult();
			schemaResult.setAreaResults(areaResultList);
			schemaResult.setScore(-2);// 执行中
			return schemaResult;
		} finally {
			// The "lc" cache entry is not removed here when tasks were submitted. That is left to the
			// last task, since tasks may still be running.
			ScriptEngine.getEngine().clear();
		}
	}

	private class DecisionExecutorTask implements Runnable {
		private SchemaParallelContext schemaContext;
		private String areaId;
		private String areaName;
		private Decision decision;
		private DecisionExecutor decisionExecutor;

		public DecisionExecutorTask(SchemaParallelContext schemaContext, String areaId, String areaName,
				Decision decision, DecisionExecutor decisionExecutor) {
			this.schemaContext = schemaContext;
			this.areaId = areaId;
			this.areaName = areaName;
			this.decision = decision;
			this.decisionExecutor = decisionExecutor;
		}

		@Override
		public void run() {
			SchemaContext.create(schemaContext);
			// Declared outside the try so the catch can still update the item record.
			long itemResultId = 0L;
			try {
				itemResultId = SchemaExeResultHelper.createItemResult(schemaContext.getSchemaResultId(),
						areaId, areaName, decision);
				long t1 = System.currentTimeMillis();
				logger.info("[DATA-IDI] SchemaParallelExecutor run start!");
				logger.info(String.format("[DATA-IDI] SchemaParallelExecutor mainThread traceId：%s!",
						schemaContext.getTraceId()));

				DecisionResult result = decisionExecutor.execute(schemaContext, decision);
				logger.info("[DATA-IDI] SchemaParallelExecutor run end!");

				logger.info(String.format(
						ResManager.loadKDString("执行%s耗时%dms", "SchemaExecutor_1", "data-idi-core", new Object[0]),
						decisionExecutor.toString(), System.currentTimeMillis() - t1));

				// A null result, or one without a deduct percentage, is saved with a score of
				// zero.
				BigDecimal score = BigDecimal.ZERO;

				if (result != null) {
					if (result.getDeductPercent() != null) {
						// Same formula as the sequential run: mark 10 with 40 percent deducted
						// stores 10 - 10*40/100 = 6.
						score = calculate(decision.getMark(), result.getDeductPercent());
					}
					// 结果中不保存决策项
					result.setDecision(null);
				}
				SchemaExeResultHelper.updateItemResultStatus(itemResultId, "succeed", result, score);
			} catch (Exception ex) {
				logger.info("[DATA-IDI] SchemaParallelExecutor run error!");
				logger.error(ex);

				// Unlike the sequential run, the failed result carries no decision and is saved
				// with the decision's full mark as its score.
				DecisionResult result = new DecisionResult();
				result.setStatus("none");

				String matchTypeMessage = decision.getName() + ":"
						+ (ex instanceof KDBizException ? ex.getMessage()
								: ResManager.loadKDString("数据加载异常，请联系管理员", "SchemaExecutor_2", "data-idi-core",
										new Object[0]));
				result.setShowText(matchTypeMessage);
				result.setDeductPercent(DecisionResult.HUNDRED);
				SchemaExeResultHelper.updateItemResultStatus(itemResultId, "failed", result,
						new BigDecimal(decision.getMark()));
			} finally {
				// Runs on the worker thread whether the decision succeeded or failed, so every
				// task decrements the count exactly once.
				ScriptEngine.getEngine().clear();
				int count = taskCount.decrementAndGet();
				// Only the task that sees the count reach zero does the final status update and
				// cache removal, since decrementAndGet hands zero to one thread alone.
				if (count == 0) {
					// 所有决策项执行完毕，更新方案执行状态
					SchemaExeResultHelper.updateSchemaStatusItemExistFailed(schemaContext.getSchemaResultId());
					CacheManager.del("lc",schemaContext.getTraceId());
				}
			}
		}

	}

}
