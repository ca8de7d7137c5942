package kd.data.idi.data;

import java.util.List;

/**
 * A bill field checked against keyword libraries; itemId is the model id of the detection.
 */
public class KeywordConfigItem {
    private String propertyName;
    private List<Long> keywordLibraryIds;
    private String itemId;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public List<Long> getKeywordLibraryIds() {
        return keywordLibraryIds;
    }

    public void setKeywordLibraryIds(List<Long> keywordLibraryIds) {
        this.keywordLibraryIds = keywordLibraryIds;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
