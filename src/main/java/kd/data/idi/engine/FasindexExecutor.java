package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexResult;
import kd.data.idi.data.SchemaContext;

/**
 * Financial index: the values of the configured indicator, one per value type, for the dimension
 * members that the bill's fields name, from the host's financial-analysis service.
 */
public class FasindexExecutor implements DecisionExecutor {

	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		FasindexConfig config = decision.getFasindexConfig();
		if (config == null || config.getValueTypes() == null) {
			return null;
		}
		DynamicObject bill = ExecutorHelper.getSelfBill(context);
		Map<String, String> members = new LinkedHashMap<>();
		List<FasindexResult.FasindexRow> dimensionRows = new ArrayList<>();
		if (config.getDimensions() != null) {
			for (FasindexConfig.Dimension dimension : config.getDimensions()) {
				Object value = ExecutorHelper.getValueAndNameByName(bill, dimension.getPropName(), true).getValue();
				String member = value == null ? null : String.valueOf(value);
				members.put(dimension.getDimension(), member);
				FasindexResult.FasindexRow row = new FasindexResult.FasindexRow();
				row.displayDimension = dimension.getDisplayName();
				row.value = member;
				dimensionRows.add(row);
			}
		}
		List<FasindexResult.FasindexCardDataResult> cardData = new ArrayList<>(config.getValueTypes().size());
		for (FasindexConfig.ValueTypeEnum valueType : config.getValueTypes()) {
			Object value = DispatchServiceHelper.invokeBizService("fi", "fas", "IndexQueryService", "queryIndexValue",
					config.getIndexNumber(), valueType.name(), members);
			FasindexResult.FasindexCardDataResult card = new FasindexResult.FasindexCardDataResult();
			card.setValueType(valueType);
			card.setValue(value);
			card.setDimension(dimensionRows);
			cardData.add(card);
		}
		FasindexResult fasindexResult = new FasindexResult();
		fasindexResult.setTitle(decision.getName());
		fasindexResult.setCardData(cardData);
		DecisionResult result = new DecisionResult();
		result.setDecision(decision);
		result.setFasindexResult(fasindexResult);
		return result;
	}
}
