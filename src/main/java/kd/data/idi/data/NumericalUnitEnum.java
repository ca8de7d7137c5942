package kd.data.idi.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;

/**
 * Unit in which an indicator value is shown; calUnitScale converts the value, getName() is the suffix.
 */
public enum NumericalUnitEnum {
    NULL(BigDecimal.ONE),
    PERCENTAGE(BigDecimal.ONE.movePointLeft(2)),
    TENTHOUSAND(BigDecimal.ONE.movePointRight(4)),
    HUNDREDMILLION(BigDecimal.ONE.movePointRight(8));

    private final BigDecimal divisor;

    NumericalUnitEnum(BigDecimal divisor) {
        this.divisor = divisor;
    }

    /**
     * The value in this unit, rounded half up to the given number of decimals.
     */
    public Object calUnitScale(BigDecimal value, int precision) {
        return value.divide(divisor).setScale(precision, RoundingMode.HALF_UP);
    }

    public String getName() {
        switch (this) {
            case PERCENTAGE:
                return "%";
            case TENTHOUSAND:
                return ResManager.loadKDString("万", "NumericalUnitEnum_0", "data-idi-core");
            case HUNDREDMILLION:
                return ResManager.loadKDString("亿", "NumericalUnitEnum_1", "data-idi-core");
            default:
                return "";
        }
    }
}
