/*
 * Holds the tracking outcome of one parcel: courier company, tracking number, whether the lookup
 * succeeded, a time description and its route as a list of nodes.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * One parcel: company, tracking number and its route (newest node first).
 */
public class Courier {
    private String company;
    private String order;
    /**
     * A primitive, so it reads false until setSuccess(true) is called.
     */
    private boolean success;
    private String timeDesc;
    /**
     * Null until setTableLine is called; the list is kept as given.
     */
    private List<TableLineNode> tableLine;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTimeDesc() {
        return timeDesc;
    }

    public void setTimeDesc(String timeDesc) {
        this.timeDesc = timeDesc;
    }

    public List<TableLineNode> getTableLine() {
        return tableLine;
    }

    public void setTableLine(List<TableLineNode> tableLine) {
        this.tableLine = tableLine;
    }
}
