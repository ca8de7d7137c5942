/*
 * Holds an item's display text; the no-argument constructor leaves content null until setContent
 * is called.
 */
package kd.data.idi.data.show;

/**
 * A plain text item.
 */
public class TextItemModel extends ItemModel {

    private String content;

    public TextItemModel() {
    }

    public TextItemModel(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
