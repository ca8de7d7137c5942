/*
 * Pairs the news list with the company business records found for one keyword; both lists stay
 * null until set, so readers must allow for null.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * The news and the business information found for a keyword.
 */
public class NewsResult {
    private List<News> newsList;
    private List<Company> companyList;

    public List<News> getNewsList() {
        return newsList;
    }

    public void setNewsList(List<News> newsList) {
        this.newsList = newsList;
    }

    public List<Company> getCompanyList() {
        return companyList;
    }

    public void setCompanyList(List<Company> companyList) {
        this.companyList = companyList;
    }
}
