package kd.data.idi.data.show;

import java.util.Map;

/**
 * A link: its text, and the data that the form plug-in reads when it is clicked (e.g. billId and
 * entityNumber, or action "showBillList").
 */
public class HrefItemModel extends TextItemModel {

    private Map<String, Object> data;

    public HrefItemModel(String content, Map<String, Object> data) {
        super(content);
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
