/*
 * Queries the courier route for each distinct tracking number on the bill and shows one courier
 * per number. execute reads the number, company and mobile fields (one value per entry row, or one
 * header value), and builds a CourierParam for each new number. Params are shared through the
 * SchemaContext so later decisions in the same run reuse them. All params go to CourierServiceImpl
 * in one query, and its rows are matched back by "kuaidinum". createCourier then turns each route
 * into a node list, newest first.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Courier;
import kd.data.idi.data.CourierConfig;
import kd.data.idi.data.CourierDataResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.engine.courier.service.CourierServiceImpl;

/**
 * Courier tracking: queries the route of each tracking number on the bill and shows one courier per
 * number, its route newest first.
 */
public class CourierExecutor implements DecisionExecutor {

	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		CourierConfig config = decision.getCourierConfig();
		if (config == null) {
			return null;
		}
		DynamicObject bill = ExecutorHelper.getSelfBill(context);
		List<Object> orders = values(bill, config.getOrderField());
		String company = config.getCompanyField();
		// For a reference field, ".number" and ".name" read the company's number and display name.
		// With no company field both lists are empty, so valueAt gives null.
		List<Object> companies = StringUtils.isEmpty(company) ? Collections.emptyList() : values(bill, company + ".number");
		List<Object> companyNames = StringUtils.isEmpty(company) ? Collections.emptyList() : values(bill, company + ".name");
		List<Object> mobiles = values(bill, config.getMobileField());

		// one param per distinct tracking number, shared by the decisions of this run
		Map<String, CourierParam> cache = context.getCourierParam();
		// The map is created once and stored on the context, so every decision of the run looks up
		// the same instances.
		if (cache == null) {
			cache = new HashMap<>();
			context.setCourierParam(cache);
		}
		// A LinkedHashMap keeps the couriers in the order their numbers first appear on the bill.
		Map<String, CourierParam> params = new LinkedHashMap<>();
		for (int i = 0; i < orders.size(); i++) {
			String order = toText(orders.get(i));
			// Empty numbers and repeats are skipped, so the first row wins: orders [A, "", A, B]
			// give A from row 0 and B from row 3.
			if (StringUtils.isEmpty(order) || params.containsKey(order)) {
				continue;
			}
			// A param already cached keeps the company and mobile of the decision that created it,
			// not this config's values.
			CourierParam param = cache.get(order);
			if (param == null) {
				param = new CourierParam();
				param.setOrder(order);
				param.setCompanyNum(toText(valueAt(companies, i)));
				param.setCompanyName(toText(valueAt(companyNames, i)));
				param.setMobile(toText(valueAt(mobiles, i)));
				cache.put(order, param);
			}
			params.put(order, param);
		}

		Map<String, DynamicObject> routes = new HashMap<>();
		// A null result leaves the route map empty, so every courier shows the not-found text. If
		// two rows share a number, the later row wins.
		List<DynamicObject> rows = new CourierServiceImpl().query(new ArrayList<>(params.values()));
		if (rows != null) {
			for (DynamicObject row : rows) {
				routes.put(row.getString("kuaidinum"), row);
			}
		}
		List<Courier> courierList = new ArrayList<>(params.size());
		for (CourierParam param : params.values()) {
			courierList.add(createCourier(param, routes.get(param.getOrder())));
		}

		CourierDataResult courierDataResult = new CourierDataResult();
		courierDataResult.setTitle(decision.getName());
		// The count is the number of distinct tracking numbers, including ones with no route.
		courierDataResult.setTotalDesc(String.format(
				ResManager.loadKDString("共%d个运单", "CourierExecutor_0", "data-idi-core"), courierList.size()));
		courierDataResult.setCourierList(courierList);
		DecisionResult result = new DecisionResult();
		result.setDecision(decision);
		result.setCourierDataResult(courierDataResult);
		return result;
	}

	/**
	 * A courier of the number: its route newest first (the newest NOW, the others PAST) and the time
	 * of the newest row; a failed query shows its message in place of the time.
	 */
	private Courier createCourier(CourierParam param, DynamicObject route) {
		Courier courier = new Courier();
		courier.setOrder(param.getOrder());
		courier.setCompany(param.getCompanyName());
		if (route == null) {
			courier.setSuccess(false);
			courier.setTimeDesc(ResManager.loadKDString("未查询到物流信息", "CourierExecutor_1", "data-idi-core"));
			return courier;
		}
		// A non-empty company name from the route replaces the configured one.
		if (StringUtils.isNotEmpty(route.getString("kuadicomname"))) {
			courier.setCompany(route.getString("kuadicomname"));
		}
		String message = route.getString("message");
		// A query counts as successful only when its message is empty. The message starts as the
		// time text and is replaced below by the newest row's time.
		courier.setSuccess(StringUtils.isEmpty(message));
		courier.setTimeDesc(message);
		DynamicObjectCollection cols = route.getDynamicObjectCollection("dataentryentity");
		List<DynamicObject> routeRows = new ArrayList<>(cols);
		// Rows are sorted by seq descending; for seq 1,2,3 the order becomes 3,2,1, and the seq-3
		// row becomes the NOW node.
		routeRows.sort((a, b) -> Integer.compare(b.getInt("seq"), a.getInt("seq")));
		List<TableLineNode> nodes = new ArrayList<>(routeRows.size());
		for (DynamicObject routeRow : routeRows) {
			TableLineNode node = new TableLineNode();
			node.setStatus(nodes.isEmpty() ? NodeStatusEnum.NOW : NodeStatusEnum.PAST);
			node.setTitle(routeRow.getString("context"));
			node.setTitleDescrpt(Collections.singletonList(HoverContent.createText(routeRow.getString("ftime"))));
			node.setLineStatus(NodeLineStatusEnum.COMPLETE);
			nodes.add(node);
		}
		courier.setTableLine(nodes);
		// A failed query keeps its message even when it returned route rows.
		if (courier.isSuccess() && !routeRows.isEmpty()) {
			courier.setTimeDesc(routeRows.get(0).getString("ftime"));
		}
		return courier;
	}

	/**
	 * The field's values: one per entry row for an entry field, else one; none for no field.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> values(DynamicObject bill, String field) {
		if (StringUtils.isEmpty(field)) {
			return Collections.emptyList();
		}
		Object value = ExecutorHelper.getValueAndNameByName(bill, field, false).getValue();
		// A List value comes from an entry field and is used as-is, one element per row.
		if (value instanceof List) {
			return (List<Object>) value;
		}
		return Collections.singletonList(value);
	}

	/**
	 * The value of row i; a header field (one value) gives the same value for every row.
	 */
	private static Object valueAt(List<Object> values, int i) {
		if (values.isEmpty()) {
			return null;
		}
		// With three values, row 4 gets null; a single value is reused for every row.
		return values.size() == 1 ? values.get(0) : (i < values.size() ? values.get(i) : null);
	}

	private static String toText(Object value) {
		// Null stays null, so an empty cell never becomes the text "null".
		return value == null ? null : String.valueOf(value);
	}
}
