/*
 * Builds a table for display row by row: addData appends a row of cells and addPopover appends a
 * popover. Row i matches popover i only if callers add them in step.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A table (FUTURE decision): rows of cells, with one popover per row.
 */
public class TableDataResult {
    private String title;
    /**
     * Starts empty rather than null, so the add methods work at once; setData may replace the
     * list.
     */
    private List<List<HoverContent>> data = new ArrayList<>();
    private List<HoverContent> popover = new ArrayList<>();

    public void addData(List<HoverContent> row) {
        data.add(row);
    }

    public void addPopover(HoverContent content) {
        popover.add(content);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<List<HoverContent>> getData() {
        return data;
    }

    public void setData(List<List<HoverContent>> data) {
        this.data = data;
    }

    public List<HoverContent> getPopover() {
        return popover;
    }

    public void setPopover(List<HoverContent> popover) {
        this.popover = popover;
    }
}
