package kd.data.idi.data.show;

import java.util.List;

/**
 * A statistics check's result: a table (head list and rows) when table is true, else rows of
 * label/value pairs.
 */
public class StatisticModel {

    private String title;

    private boolean table;

    private List<String> headList;

    private List<List<Object>> tableData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isTable() {
        return table;
    }

    public void setTable(boolean table) {
        this.table = table;
    }

    public List<String> getHeadList() {
        return headList;
    }

    public void setHeadList(List<String> headList) {
        this.headList = headList;
    }

    public List<List<Object>> getTableData() {
        return tableData;
    }

    public void setTableData(List<List<Object>> tableData) {
        this.tableData = tableData;
    }
}
