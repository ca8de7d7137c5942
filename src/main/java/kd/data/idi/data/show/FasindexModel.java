package kd.data.idi.data.show;

import java.util.List;

/**
 * A financial-indicator check's result: its title and one row per indicator value.
 */
public class FasindexModel {

    private String title;

    private List<FasindexTableDataModel> tableData;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FasindexTableDataModel> getTableData() {
        return tableData;
    }

    public void setTableData(List<FasindexTableDataModel> tableData) {
        this.tableData = tableData;
    }
}
