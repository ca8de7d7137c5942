package kd.data.idi.data;

/**
 * Where one kind of news is read (see NewsType) and how many items are kept.
 */
public class NewsInfo {
    private String newsType;
    private String url;
    private String newsCount;

    public String getNewsType() {
        return newsType;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNewsCount() {
        return newsCount;
    }

    public void setNewsCount(String newsCount) {
        this.newsCount = newsCount;
    }
}
