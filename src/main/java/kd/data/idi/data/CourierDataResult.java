/*
 * Groups the couriers found by one logistics decision under a title and a summary line.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * Result of a logistics decision: one Courier per tracking number.
 */
public class CourierDataResult {
    private String title;
    /**
     * Set on its own; nothing here computes it from courierList.
     */
    private String totalDesc;
    /**
     * Null until set; an empty list and a null one are different values.
     */
    private List<Courier> courierList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotalDesc() {
        return totalDesc;
    }

    public void setTotalDesc(String totalDesc) {
        this.totalDesc = totalDesc;
    }

    public List<Courier> getCourierList() {
        return courierList;
    }

    public void setCourierList(List<Courier> courierList) {
        this.courierList = courierList;
    }
}
