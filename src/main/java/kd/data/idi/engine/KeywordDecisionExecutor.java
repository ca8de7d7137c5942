/*
 * Decision check that scans configured fields of the current bill for words from keyword
 * libraries. For each configured item, execute reads the field value, treating a list as one value
 * per row. It loads that item's library words through getKeywords and asks IKeywordDetect to match
 * each non-empty value. Every match adds a hover entry naming the field, and the row when there
 * are several. Any match makes the result "alarming" with a deduction of 100; otherwise the result
 * is "green" with 0.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.KeywordConfigItem;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.ai.service.IKeywordDetect;

public class KeywordDecisionExecutor implements DecisionExecutor {

	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		// Without a keyword config no result is produced at all, not even a green one.
		if (decision.getKeywordConfig() == null) {
			return null;
		}

		KeywordConfig keywordConfig = decision.getKeywordConfig();

		DynamicObject billObj = ExecutorHelper.getSelfBill(context);

		DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
		// Counts values with at least one match, not individual keywords; only whether it is above
		// zero matters below.
		int detectCount = 0;// 检测到的关键词的数量

		List<String> values = new ArrayList<>();
		for (KeywordConfigItem item : keywordConfig.getItems()) {
			// The list is reused across items and cleared so rows of the previous field are not
			// scanned again.
			values.clear();
			ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(billObj, item.getPropertyName(), false);
			Object value = valueAndName.getValue();
			String name = valueAndName.getName();
			if (value instanceof List) {
				List<Object> objs = (List)value;
				for (Object val : objs) {
					values.add(val.toString());
				}
			} else {
				// A null value stays in the list; it is skipped by the isEmpty check below but
				// still advances the row index.
				values.add(value == null ? (String)value : value.toString());
			}
			// Zero-based position in values, shown as index + 1; e.g. a match in the third entry
			// gets the suffix for row 3, and no suffix is added when the field has a single value.
			int index = 0;
			// 获取关键词库
			List<String> keywordList = getKeywords(item.getKeywordLibraryIds());

			for (String val : values) {
				if (!StringUtils.isEmpty(val)) {
					List<String> result = IKeywordDetect.getInstance().detect(val, item.getItemId(), keywordList);
					if (!result.isEmpty()) {
						detectCount++;
						StringBuilder keywords = new StringBuilder();
						for (String keyword : result) {
							// Each keyword is followed by ';', so ["a", "b"] shows as "a;b;".
							keywords.append(keyword).append(';');
						}
						String label = name;
						if (values.size() > 1) {
							label = label + " " + String.format(ResManager.loadKDString("第%d行", "KeywordDecisionExecutor_0", "data-idi-core", new Object[0]), index + 1);
						}
						frontEndResult.addHoverContent(HoverContent.createText(label), HoverContent.createText(keywords.toString()));
					}
				}
				index++;
			}
		}

		DecisionResult result = new DecisionResult();
		result.setDecision(decision);
		DeductionGrade deductionGrade = new DeductionGrade(context);
		// 检测到了关键词，风险决策
		if (detectCount > 0) {
			result.setShowText(keywordConfig.getDetectedText());
			result.setStatus("alarming");
			result.setFrontEndResult(frontEndResult);
			deductionGrade.deduct(100);
		} else {
			// 未检测到关键词，绿色
			result.setShowText(keywordConfig.getNotDetectedText());
			result.setStatus("green");
			deductionGrade.deduct(0);
		}
		// The percent comes from DeductionGrade after the deduct call, not directly from 100 or 0.
		result.setDeductPercent(deductionGrade.getValue());
		return result;
	}

	/**
	 * Reads the keyword column of idi_keyword_library rows whose id is in the given list, splits
	 * each on '-', drops empty pieces and removes duplicates; e.g. "x-y--x" yields x and y. The
	 * list follows HashSet order, not library order. The id list must not be null, because the
	 * HashSet constructor rejects it.
	 */
	public List<String> getKeywords(List<Long> keywordLibraryIds) {
		// 查询关键词，词条以“-”分隔
		Set<String> keywordSet = new HashSet<>();
		Set<Long> idSet = new HashSet<>(keywordLibraryIds);
		QFilter filter = new QFilter("id", "in", idSet);
		// try-with-resources closes the DataSet even when reading a row fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(KeywordDecisionExecutor.class.getName(),
				"idi_keyword_library", "keyword", new QFilter[]{filter}, "id")) {
			for (Row row : dataSet) {
				String keywordStr = row.getString("keyword");
				if (StringUtils.isNotEmpty(keywordStr)) {
					String[] keywordArr = keywordStr.split("\\-");
					for (String kw : keywordArr) {
						if (StringUtils.isNotEmpty(kw)) {
							keywordSet.add(kw);
						}
					}
				}
			}
		}
		return new ArrayList<>(keywordSet);
	}
}
