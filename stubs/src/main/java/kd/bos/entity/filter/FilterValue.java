/* Stand-in for the host platform's kd.bos.entity.filter.FilterValue. */
package kd.bos.entity.filter;

/**
 * One value of a filter row.
 */
public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
