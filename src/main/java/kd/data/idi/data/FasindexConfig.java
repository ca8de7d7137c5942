package kd.data.idi.data;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * Settings of a financial-indicator decision: the indicator, its value types and dimensions, and how the
 * values are shown.
 */
public class FasindexConfig {
    /**
     * Kinds of indicator value; the growth rates are always shown as percent.
     */
    public enum ValueTypeEnum {
        C_01, C_02, C_03;

        public String getAlias() {
            switch (this) {
                case C_01:
                    return ResManager.loadKDString("同比增长率", "FasindexConfig_0", "data-idi-core");
                case C_03:
                    return ResManager.loadKDString("环比增长率", "FasindexConfig_2", "data-idi-core");
                default:
                    return ResManager.loadKDString("本期值", "FasindexConfig_1", "data-idi-core");
            }
        }
    }

    /**
     * Decimals shown (the panel shows at most 10).
     */
    private int precision;
    /**
     * Unit of the values that are not growth rates; null shows them as they are.
     */
    private NumericalUnitEnum numericalUnit;
    /**
     * The indicator, by its number in the financial-analysis service.
     */
    private String indexNumber;
    /**
     * The kinds of value shown, one card each.
     */
    private List<ValueTypeEnum> valueTypes;
    /**
     * The dimensions whose members the bill's fields give.
     */
    private List<Dimension> dimensions;

    /**
     * One dimension of the indicator: its key in the service, its caption, and the bill field
     * (a path) whose value is the member.
     */
    public static class Dimension {
        private String dimension;
        private String displayName;
        private String propName;

        public String getDimension() {
            return dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getPropName() {
            return propName;
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }
    }

    /**
     * Adds the bill fields that give the dimension members.
     */
    public void extractProperties(Set<String> varSet) {
        if (dimensions != null) {
            dimensions.forEach(dimension -> varSet.add(dimension.getPropName()));
        }
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public NumericalUnitEnum getNumericalUnit() {
        return numericalUnit;
    }

    public void setNumericalUnit(NumericalUnitEnum numericalUnit) {
        this.numericalUnit = numericalUnit;
    }

    public String getIndexNumber() {
        return indexNumber;
    }

    public void setIndexNumber(String indexNumber) {
        this.indexNumber = indexNumber;
    }

    public List<ValueTypeEnum> getValueTypes() {
        return valueTypes;
    }

    public void setValueTypes(List<ValueTypeEnum> valueTypes) {
        this.valueTypes = valueTypes;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }
}
