/*
 * Settings of a keyword decision: the configured items and the texts for the detected and
 * not-detected cases. A plain bean, each field null until set.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * Settings of a keyword decision.
 */
public class KeywordConfig {
    /**
     * Stored as given; a null list and an empty list are not told apart here.
     */
    private List<KeywordConfigItem> items;
    private String detectedText;
    private String notDetectedText;

    public List<KeywordConfigItem> getItems() {
        return items;
    }

    public void setItems(List<KeywordConfigItem> items) {
        this.items = items;
    }

    public String getDetectedText() {
        return detectedText;
    }

    public void setDetectedText(String detectedText) {
        this.detectedText = detectedText;
    }

    public String getNotDetectedText() {
        return notDetectedText;
    }

    public void setNotDetectedText(String notDetectedText) {
        this.notDetectedText = notDetectedText;
    }
}
