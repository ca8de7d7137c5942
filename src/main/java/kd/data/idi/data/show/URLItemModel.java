package kd.data.idi.data.show;

/**
 * A link that opens a web page (a news item): the title is the text shown.
 */
public class URLItemModel extends TextItemModel {

    private String url;

    public URLItemModel(String title, String url) {
        super(title);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
