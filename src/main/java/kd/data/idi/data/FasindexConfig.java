package kd.data.idi.data;

import kd.bos.dataentity.resource.ResManager;

/**
 * Settings of a financial-indicator decision: how the values are shown.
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
}
