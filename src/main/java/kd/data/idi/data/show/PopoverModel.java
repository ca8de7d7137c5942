package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a popover: rows of items, or a timeline of nodes (courier routes).
 */
public class PopoverModel {

    private List<PopoverRowModel> popoverItemList;

    private List<TableLineNodeModel> tableLineNodeList;

    public List<PopoverRowModel> getPopoverItemList() {
        return popoverItemList;
    }

    /**
     * Appends a row, creating the list on first use.
     */
    public void addRowItem(PopoverRowModel row) {
        if (this.popoverItemList == null) {
            this.popoverItemList = new ArrayList<>();
        }
        this.popoverItemList.add(row);
    }

    public List<TableLineNodeModel> getTableLineNodeList() {
        return tableLineNodeList;
    }

    public void setTableLineNodeList(List<TableLineNodeModel> tableLineNodeList) {
        this.tableLineNodeList = tableLineNodeList;
    }
}
