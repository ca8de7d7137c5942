package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a line card: a title on the left, values or links on the right.
 */
public class LineCardRowModel {

    private TextItemModel leftModel;
    private List<ItemModel> rightModels;
    private Map<String, String> rowStyle;
    private Map<String, String> leftStyle;
    private Map<String, String> rightStyle;

    public TextItemModel getLeftModel() {
        return leftModel;
    }

    public void setLeftModel(TextItemModel leftModel) {
        this.leftModel = leftModel;
    }

    public List<ItemModel> getRightModels() {
        return rightModels;
    }

    /**
     * Appends a right-hand item, creating the list on first use.
     */
    public void addRightModels(ItemModel item) {
        if (this.rightModels == null) {
            this.rightModels = new ArrayList<>();
        }
        this.rightModels.add(item);
    }

    public Map<String, String> getRowStyle() {
        return rowStyle;
    }

    public void addRowStyle(String key, String val) {
        rowStyle = put(rowStyle, key, val);
    }

    public Map<String, String> getLeftStyle() {
        return leftStyle;
    }

    public void addLeftStyle(String key, String val) {
        leftStyle = put(leftStyle, key, val);
    }

    public Map<String, String> getRightStyle() {
        return rightStyle;
    }

    public void addRightStyle(String key, String val) {
        rightStyle = put(rightStyle, key, val);
    }

    /**
     * Puts into the style map, creating it on first use; a repeated key replaces the earlier value.
     */
    private static Map<String, String> put(Map<String, String> style, String key, String val) {
        Map<String, String> map = style == null ? new HashMap<>() : style;
        map.put(key, val);
        return map;
    }
}
