/*
 * Holds the bill-flow card body as a title row and the ordered list of nodes that the panel draws;
 * both start null and are set by callers.
 */
package kd.data.idi.data.show;

import java.util.List;

/**
 * The bill-flow card body: a title row and the flow's nodes.
 */
public class BillFlowModel {

    private CardRowModel title;

    private List<TableLineNodeModel> tableLineNodeList;

    public CardRowModel getTitle() {
        return title;
    }

    public void setTitle(CardRowModel title) {
        this.title = title;
    }

    public List<TableLineNodeModel> getTableLineNodeList() {
        return tableLineNodeList;
    }

    public void setTableLineNodeList(List<TableLineNodeModel> tableLineNodeList) {
        this.tableLineNodeList = tableLineNodeList;
    }
}
