package kd.data.idi.data.show;

import java.util.List;

/**
 * One indicator value: the value text, the alias of its value type and the dimensions it was
 * taken for.
 */
public class FasindexTableDataModel {

    private String value;

    private String valueType;

    private List<DimensionModel> dimension;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public List<DimensionModel> getDimension() {
        return dimension;
    }

    public void setDimension(List<DimensionModel> dimension) {
        this.dimension = dimension;
    }
}
