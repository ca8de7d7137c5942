package kd.data.idi.data.show;

/**
 * One dimension of an indicator value: its display name and value.
 */
public class DimensionModel {

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
