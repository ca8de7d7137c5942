package kd.data.idi.data;

import java.util.List;

/**
 * Settings of a news decision: the bill field holding the company name (filedName), where to read each kind
 * of news, and the business catalogs to show.
 */
public class NewsConfig {
    private String filedName;
    private List<NewsInfo> newsType;
    private List<String> businessCatalogs;

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public List<NewsInfo> getNewsType() {
        return newsType;
    }

    public void setNewsType(List<NewsInfo> newsType) {
        this.newsType = newsType;
    }

    public List<String> getBusinessCatalogs() {
        return businessCatalogs;
    }

    public void setBusinessCatalogs(List<String> businessCatalogs) {
        this.businessCatalogs = businessCatalogs;
    }
}
