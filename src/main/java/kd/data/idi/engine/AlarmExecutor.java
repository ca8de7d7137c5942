/*
 * Decides whether a bill has suspected duplicates among bills of the decision's match bill type.
 * execute turns the alarm config's filter rows into a query filter, filling field-equal rows with
 * this bill's values. When the query runs against this bill's own type, the bill itself is
 * excluded. It loads the id, bill number and optional text field of the matches. With a text field
 * configured, similar narrows them to those the similarity service picks. The result is either
 * alarming, with one link per duplicate and a full deduction, or green with none.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.ai.service.ISimilarService;

/**
 * Suspected duplicates: the other bills of the match bill type that meet the configured condition (and,
 * with a text field, whose text the AI service finds similar to this bill's).
 */
public class AlarmExecutor implements DecisionExecutor {

	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		AlarmConfig config = decision.getAlarmConfig();
		// With no alarm config or no match bill, the decision is skipped by returning null rather
		// than a result.
		if (config == null || decision.getMatchBill() == null) {
			return null;
		}
		String targetEntity = decision.getMatchBill().getEntityNumber();
		BillEntityType targetType = (BillEntityType) EntityMetadataCache.getDataEntityType(targetEntity);
		DynamicObject selfBill = ExecutorHelper.getSelfBill(context);

		// rows "same value as this bill" take this bill's value (a row whose value is empty here is
		// left out), relative date rows become a date range
		FilterCondition valueFilterCondition = new FilterCondition();
		if (config.getCondition() != null && config.getCondition().getFilterCondition() != null) {
			for (SimpleFilterRow filterRow : config.getCondition().getFilterCondition().getFilterRow()) {
				// A field-equal row is kept only if parseFieldEqualCondition returns true; rows of
				// any other compare type are always kept after parseDateTimeCondition has been
				// called on them.
				boolean isValueFilter = true;
				if (CompareTypeEnum.FIELDEQUAL.getId().equals(filterRow.getCompareType())) {
					isValueFilter = ExecutorHelper.parseFieldEqualCondition(filterRow, selfBill);
				} else {
					ExecutorHelper.parseDateTimeCondition(filterRow);
				}
				if (isValueFilter) {
					valueFilterCondition.addFilterRow(filterRow);
				}
			}
		}
		// An alarm with no usable condition row fails with a business exception instead of running
		// a query.
		if (valueFilterCondition.getFilterRow().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("过滤条件为空", "AlarmExecutor_0", "data-idi-core"));
		}
		FilterBuilder filterBuilder = new FilterBuilder(targetType, valueFilterCondition);
		filterBuilder.buildFilter(false);
		List<QFilter> filters = new ArrayList<>(2);
		filters.add(filterBuilder.getQFilter());
		// The context's bill id is preferred, and the loaded bill's primary key is the fallback.
		Object selfId = context.getBillId() != null ? context.getBillId() : selfBill.getPkValue();
		// A bill can only match itself when the target type is its own type, so only then is it
		// excluded by id.
		if (targetEntity.equals(context.getEntityType()) && selfId != null) {
			filters.add(new QFilter("id", "!=", selfId));
		}

		String billNoField = targetType.getBillNo();
		String textField = config.getTextField();
		// Example: with bill number field billno and text field remark the select list is
		// "id,billno,remark"; without a text field it is "id,billno".
		String selects = "id," + billNoField + (StringUtils.isEmpty(textField) ? "" : "," + textField);
		// Keyed by id with putIfAbsent, so a bill returned on several rows counts once and
		// first-seen order is kept.
		Map<Object, DynamicObject> candidates = new LinkedHashMap<>();
		DynamicObjectCollection rows = QueryServiceHelper.query(targetEntity, selects, filters.toArray(new QFilter[0]));
		for (DynamicObject row : rows) {
			candidates.putIfAbsent(row.get("id"), row);
		}
		List<DynamicObject> duplicates = new ArrayList<>(candidates.values());
		// The similarity call is skipped when there are no candidates to compare against.
		if (StringUtils.isNotEmpty(textField) && !duplicates.isEmpty()) {
			duplicates = similar(selfBill, textField, duplicates);
		}

		DecisionResult result = new DecisionResult();
		result.setDecision(decision);
		DeductionGrade deductionGrade = new DeductionGrade(context);
		if (!duplicates.isEmpty()) {
			DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
			for (DynamicObject duplicate : duplicates) {
				Map<String, Object> data = new HashMap<>(2);
				data.put("billId", String.valueOf(duplicate.get("id")));
				data.put("entityNumber", targetEntity);
				frontEndResult.addHoverContent(HoverContent.createHref(duplicate.getString(billNoField), data));
			}
			result.setFrontEndResult(frontEndResult);
			result.setStatus("alarming");
			result.setShowText(String.format(ResManager.loadKDString("存在%d张疑似重复单据", "AlarmExecutor_1", "data-idi-core"),
					duplicates.size()));
			// Any number of duplicates deducts the full 100 and none deducts 0; the percent stored
			// is what DeductionGrade derives from that.
			deductionGrade.deduct(100);
		} else {
			result.setStatus("green");
			result.setShowText(ResManager.loadKDString("未发现疑似重复单据", "AlarmExecutor_2", "data-idi-core"));
			deductionGrade.deduct(0);
		}
		result.setDeductPercent(deductionGrade.getValue());
		return result;
	}

	/**
	 * The candidates whose text the AI service finds similar to this bill's text; all of them when
	 * this bill has no text.
	 */
	private List<DynamicObject> similar(DynamicObject selfBill, String textField, List<DynamicObject> candidates) {
		// When this bill's own text is null or empty there is nothing to compare, so every
		// candidate is kept.
		Object selfText = ExecutorHelper.getValueAndNameByName(selfBill, textField, true).getValue();
		if (selfText == null || StringUtils.isEmpty(selfText.toString())) {
			return candidates;
		}
		List<String> texts = new ArrayList<>(candidates.size());
		for (DynamicObject candidate : candidates) {
			String text = candidate.getString(textField);
			// Null texts become empty strings so the list stays aligned with candidates, because
			// the service answers with positions in this list.
			texts.add(text == null ? "" : text);
		}
		// Each returned index picks a candidate. For example, three candidates and indexes [2, 0]
		// give the third bill and then the first.
		List<Integer> indexes = ISimilarService.getInstance().textSimilar(selfText.toString(), texts);
		List<DynamicObject> similar = new ArrayList<>(indexes.size());
		for (Integer index : indexes) {
			similar.add(candidates.get(index));
		}
		return similar;
	}
}
