/*
 * Carries one news item as plain strings: its title, the keyword it was found for, its link and
 * source, its kind and two times. It has only getters and setters, so every field stays null until
 * set.
 */
package kd.data.idi.data;

/**
 * One news item found for the keyword.
 */
public class News {
    private String title;
    private String keyword;
    private String newsUrl;
    private String newsSource;
    /**
     * The kind is kept as free text and is not checked against any enum here.
     */
    private String newsType;
    /**
     * Both times stay as the strings received and are never parsed here, so their format is
     * whatever the caller stored.
     */
    private String publishTime;
    private String insertTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public String getNewsSource() {
        return newsSource;
    }

    public void setNewsSource(String newsSource) {
        this.newsSource = newsSource;
    }

    public String getNewsType() {
        return newsType;
    }

    public void setNewsType(String newsType) {
        this.newsType = newsType;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }
}
