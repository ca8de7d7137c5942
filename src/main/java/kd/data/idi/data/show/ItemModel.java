package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every item shown in a card row, a popover row or a line card: its CSS style and the
 * popover that opens from it.
 */
public abstract class ItemModel {

    private Map<String, String> itemStyle;

    private PopoverModel popover;

    public Map<String, String> getItemStyle() {
        return itemStyle;
    }

    public void setItemStyle(Map<String, String> itemStyle) {
        this.itemStyle = itemStyle;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value.
     */
    public void addItemStyle(String key, String val) {
        if (this.itemStyle == null) {
            this.itemStyle = new HashMap<>();
        }
        this.itemStyle.put(key, val);
    }

    public PopoverModel getPopover() {
        return popover;
    }

    public void setPopover(PopoverModel popover) {
        this.popover = popover;
    }
}
