package kd.data.idi.data;

import java.util.List;

/**
 * Table of a statistics decision. headMode: one row over all bills; otherwise one row per dimension value.
 */
public class StatisticsResult {
    private boolean headMode;
    private List<String> titleList;
    private List<List<Object>> dataTable;

    public boolean isHeadMode() {
        return headMode;
    }

    public void setHeadMode(boolean headMode) {
        this.headMode = headMode;
    }

    public List<String> getTitleList() {
        return titleList;
    }

    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }

    public List<List<Object>> getDataTable() {
        return dataTable;
    }

    public void setDataTable(List<List<Object>> dataTable) {
        this.dataTable = dataTable;
    }
}
