package kd.data.idi.data;

/**
 * Kinds of news; getType() is the code in NewsInfo.newsType and the prefix of the "&lt;type&gt;_url" parameter.
 */
public enum NewsType {
    NEWS("NEWS"),
    BUSINFO("BUSINFO");

    private final String type;

    NewsType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
