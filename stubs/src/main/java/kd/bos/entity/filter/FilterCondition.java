/* Stand-in for the host platform's kd.bos.entity.filter.FilterCondition. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a configured filter.
 */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public void addFilterRow(SimpleFilterRow row) {
        filterRow.add(row);
    }
}
