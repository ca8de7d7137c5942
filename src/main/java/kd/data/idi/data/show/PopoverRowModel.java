package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a popover: its items in order and the row's style.
 */
public class PopoverRowModel {

    private List<ItemModel> popoverRow;

    private Map<String, String> popoverRowStyle;

    public List<ItemModel> getPopoverRow() {
        return popoverRow;
    }

    /**
     * Appends an item, creating the list on first use.
     */
    public void addItem(ItemModel item) {
        if (this.popoverRow == null) {
            this.popoverRow = new ArrayList<>();
        }
        this.popoverRow.add(item);
    }

    public Map<String, String> getPopoverRowStyle() {
        return popoverRowStyle;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value.
     */
    public void addPopoverRowStyle(String key, String val) {
        if (this.popoverRowStyle == null) {
            this.popoverRowStyle = new HashMap<>();
        }
        this.popoverRowStyle.put(key, val);
    }
}
