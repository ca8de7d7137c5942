package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a financial-indicator decision: one card row per indicator value, each with its dimensions.
 */
public class FasindexResult {
    private String title;
    private List<FasindexCardDataResult> cardData = new ArrayList<>();

    /**
     * One indicator value; value is numeric text or a number, null when there is none.
     */
    public static class FasindexCardDataResult {
        private FasindexConfig.ValueTypeEnum valueType;
        private Object value;
        private List<FasindexRow> dimension = new ArrayList<>();

        public FasindexConfig.ValueTypeEnum getValueType() {
            return valueType;
        }

        public void setValueType(FasindexConfig.ValueTypeEnum valueType) {
            this.valueType = valueType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public List<FasindexRow> getDimension() {
            return dimension;
        }

        public void setDimension(List<FasindexRow> dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * A dimension of a value: its display name and the member.
     */
    public static class FasindexRow {
        public String displayDimension;
        public String value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FasindexCardDataResult> getCardData() {
        return cardData;
    }

    public void setCardData(List<FasindexCardDataResult> cardData) {
        this.cardData = cardData;
    }
}
