package kd.data.idi.data;

import java.util.List;

/**
 * A card under a timeline node: rightText[j] holds the values of the label leftText[j].
 */
public class LineCard {
    private List<HoverContent> leftText;
    private List<List<HoverContent>> rightText;

    public List<HoverContent> getLeftText() {
        return leftText;
    }

    public void setLeftText(List<HoverContent> leftText) {
        this.leftText = leftText;
    }

    public List<List<HoverContent>> getRightText() {
        return rightText;
    }

    public void setRightText(List<List<HoverContent>> rightText) {
        this.rightText = rightText;
    }
}
