package kd.data.idi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the panel shows for a result on hover: a text and/or rows of cells (the first row is the header in
 * table style).
 */
public class DecisionFrontEndResult {
    /**
     * Null until a row is added.
     */
    private List<List<HoverContent>> hoverContent;
    private boolean tableStyle;
    private String hoverText;

    /**
     * Appends one row holding the given cells.
     */
    public void addHoverContent(HoverContent... row) {
        if (hoverContent == null) {
            hoverContent = new ArrayList<>();
        }
        hoverContent.add(new ArrayList<>(Arrays.asList(row)));
    }

    public List<List<HoverContent>> getHoverContent() {
        return hoverContent;
    }

    public void setHoverContent(List<List<HoverContent>> hoverContent) {
        this.hoverContent = hoverContent;
    }

    public boolean isTableStyle() {
        return tableStyle;
    }

    public void setTableStyle(boolean tableStyle) {
        this.tableStyle = tableStyle;
    }

    public String getHoverText() {
        return hoverText;
    }

    public void setHoverText(String hoverText) {
        this.hoverText = hoverText;
    }
}
