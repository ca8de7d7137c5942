package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small card under a timeline node: rows of left title and right values.
 */
public class LineCardModel {

    private Map<String, String> lineCardStyle;

    private List<LineCardRowModel> lineRows;

    public Map<String, String> getLineCardStyle() {
        return lineCardStyle;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value.
     */
    public void addLineCardStyle(String key, String val) {
        if (this.lineCardStyle == null) {
            this.lineCardStyle = new HashMap<>();
        }
        this.lineCardStyle.put(key, val);
    }

    public List<LineCardRowModel> getLineRows() {
        return lineRows;
    }

    /**
     * Appends a row, creating the list on first use.
     */
    public void addlineRows(LineCardRowModel row) {
        if (this.lineRows == null) {
            this.lineRows = new ArrayList<>();
        }
        this.lineRows.add(row);
    }
}
