package kd.data.idi.data;

import java.util.List;

/**
 * Result of a bill-flow decision: one node per bill type of the flow.
 */
public class BillFlowResult {
    private List<TableLineNode> nodeList;

    public List<TableLineNode> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<TableLineNode> nodeList) {
        this.nodeList = nodeList;
    }
}
