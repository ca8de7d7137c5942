package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * Fields of the upstream bill shown by a FUTURE decision: one column per row field, the remark as popover.
 */
public class TimeLine {
    private List<String> rowFields;
    private String remark;

    /**
     * Adds the fields of the upstream bill that the timeline shows.
     */
    public void extractProperties(Set<String> varSet, String entityNumber) {
        if (rowFields != null) {
            varSet.addAll(rowFields);
        }
        if (remark != null && !remark.isEmpty()) {
            varSet.add(remark);
        }
    }

    public List<String> getRowFields() {
        return rowFields;
    }

    public void setRowFields(List<String> rowFields) {
        this.rowFields = rowFields;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
