/*
 * Builds the bill-flow timeline for one bill: its upstream bills as PAST nodes with COMPLETE
 * lines, the bill itself as the single NOW node, then its downstream bills as FUTURE nodes.
 * execute gathers the linked bill ids per entity from ExecutorHelper, addNodes turns each id into
 * a node, and createNode loads just the bill-number field to build that node's card. The node list
 * keeps this order (upstream, self, downstream) and is returned inside a BillFlowResult.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.data.idi.data.BillFlowResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableLineNode;

/**
 * Bill flow: the bill's upstream bills (done), the bill itself (now) and its downstream bills, from
 * the bill links, each node titled with its bill type and showing its bill number as a link.
 */
public class BillFlowExecutor implements DecisionExecutor {

	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		String entity = context.getEntityType();
		// A context without a bill id falls back to the loaded bill's primary key, which must be a
		// Long for the cast to succeed.
		Long billId = context.getBillId() != null ? context.getBillId()
				: (Long) ExecutorHelper.getSelfBill(context).getPkValue();
		List<TableLineNode> nodes = new ArrayList<>();
		addNodes(nodes, ExecutorHelper.getLinkUpBills(billId, entity), NodeStatusEnum.PAST, NodeLineStatusEnum.COMPLETE);
		// The NOW node and the downstream FUTURE nodes get a null line status; only upstream nodes
		// carry COMPLETE.
		nodes.add(createNode(entity, billId, NodeStatusEnum.NOW, null));
		addNodes(nodes, ExecutorHelper.loadLinkDownBillIds(billId, entity), NodeStatusEnum.FUTURE, null);

		BillFlowResult billFlowResult = new BillFlowResult();
		billFlowResult.setNodeList(nodes);
		DecisionResult result = new DecisionResult();
		result.setDecision(decision);
		result.setBillFlowResult(billFlowResult);
		return result;
	}

	private void addNodes(List<TableLineNode> nodes, Map<String, HashSet<Long>> linkedBills, NodeStatusEnum status,
			NodeLineStatusEnum lineStatus) {
		// A null map adds no nodes, so a bill without links still shows the NOW node.
		if (linkedBills == null) {
			return;
		}
		for (Map.Entry<String, HashSet<Long>> entry : linkedBills.entrySet()) {
			// The map key is the entity of those bills. Copying into a TreeSet orders the ids
			// ascending, so nodes follow a stable order rather than HashSet iteration order.
			for (Long id : new TreeSet<>(entry.getValue())) {
				nodes.add(createNode(entry.getKey(), id, status, lineStatus));
			}
		}
	}

	private TableLineNode createNode(String entity, Long billId, NodeStatusEnum status, NodeLineStatusEnum lineStatus) {
		// The entity must be a bill entity; any other metadata type fails this cast with
		// ClassCastException.
		BillEntityType billType = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
		String billNoField = billType.getBillNo();
		// Only the bill-number field is loaded, which is all the card reads.
		DynamicObject bill = ExecutorHelper.loadObject(billId, entity, Collections.singleton(billNoField));

		LineCard card = new LineCard();
		card.setLeftText(Collections.singletonList(
				HoverContent.createText(ResManager.loadKDString("单据编号", "BillFlowExecutor_0", "data-idi-core"))));
		// The link text is the bill number, and the loaded bill is passed along with it.
		card.setRightText(Collections.singletonList(
				Collections.singletonList(HoverContent.createHref(bill.getString(billNoField), bill))));
		TableLineNode node = new TableLineNode();
		node.setStatus(status);
		node.setLineStatus(lineStatus);
		node.setTitle(billType.getDisplayName().toString());
		node.setCardList(Collections.singletonList(card));
		return node;
	}
}
