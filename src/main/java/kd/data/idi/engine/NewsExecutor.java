/*
 * Decision check that looks up news articles and business-registration data for a keyword taken
 * from a bill field, and caches combined results. Both kinds of data come from HTTP POST calls to
 * configured URLs. execute first checks the disclaimer status, resolves one URL per type with
 * findUrlByType and reads the keyword with getKeyword. It then either reuses a cached NewsResult
 * or calls getNews and getCompany. Both paths end in checkNewsList, which trims the news list to
 * the configured count. A cache entry is written only when both lists came back non-empty.
 */
package kd.data.idi.engine;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Company;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.News;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.NewsInfo;
import kd.data.idi.data.NewsResult;
import kd.data.idi.data.NewsType;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.show.BusinessCatalogs;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIHttpUtils;
import kd.data.idi.util.IDIJSONUtils;

public class NewsExecutor implements DecisionExecutor {
	private static Log logger = LogFactory.getLog(NewsExecutor.class);

	@Override
	public DecisionResult execute(SchemaContext context, Decision decision) {
		// When the disclaimer status is off, a warning result is returned before any config is
		// read or remote call made.
		if (!IDIDisclaimerUtil.disclaimerStatus()) {
			DecisionResult decisionResult = new DecisionResult();
			decisionResult.setShowText(ResManager.loadKDString("因为数据安全问题，功能暂时关闭，请联系系统管理员重新启用检查项类型为“新闻类”的检查项，如已启用则需先禁用再启用。",
					"NewsExecutor_6", "data-idi-core", new Object[0]));
			decisionResult.setStatus("warnning");
			decisionResult.setDecision(decision);
			return decisionResult;
		}

		NewsConfig newsConfig = decision.getNews();
		if (newsConfig == null) {
			logger.warn("newsConfig is empty");
			return null;
		}
		// A missing config or an empty type list gives a null result rather than an empty one.
		List<NewsInfo> urlList = newsConfig.getNewsType();
		if (urlList == null || urlList.isEmpty()) {
			return null;
		}
		// 查找url
		String newsUrl = findUrlByType(urlList, NewsType.NEWS.getType());
		String companyUrl = findUrlByType(urlList, NewsType.BUSINFO.getType());
		// 关键词：根据字段取得值
		String keyword = getKeyword(context, newsConfig.getFiledName());
		if (StringUtils.isEmpty(keyword)) {
			logger.warn("keyword is empty");
			// getKeyword returns null only for an empty field name; all other empty cases throw
			// inside getKeyword.
			throw new KDBizException(ResManager.loadKDString("关键词字段值为空", "NewsExecutor_1", "data-idi-core", new Object[0]));
		}
		// 利用缓存
		String keyContent = IDIJSONUtils.toJsonString(newsConfig).hashCode() + keyword;
		HashFunction hf = Hashing.murmur3_32(0);
		String cacheKey = hf.hashString(keyContent, Charsets.UTF_8).toString();
		DecisionResult decisionResult = new DecisionResult();
		decisionResult.setDecision(decision);
		String cacheJson = CacheManager.get("news", cacheKey);
		logger.info("news cache:" + cacheJson);
		if (StringUtils.isNotEmpty(cacheJson)) {
			NewsResult newsResult = IDIJSONUtils.cast(cacheJson, NewsResult.class);
			// A cached result can hold lists for a type whose URL has since become empty; those
			// lists are cleared so only types with a usable URL are shown.
			if (StringUtils.isEmpty(newsUrl)) {// 配置了新闻，但是没有正常的url
				newsResult.setNewsList(null);
			}
			if (StringUtils.isEmpty(companyUrl)) {// 配置了工商信息，但是没有正常的url
				newsResult.setCompanyList(null);
			}
			checkNewsList(newsConfig, newsResult);
			decisionResult.setNewsResult(newsResult);
			return decisionResult;
		}
		NewsResult newsResult = new NewsResult();
		if (!StringUtils.isEmpty(newsUrl)) {
			newsResult.setNewsList(getNews(newsUrl, keyword));
		}
		if (!StringUtils.isEmpty(companyUrl)) {
			newsResult.setCompanyList(getCompany(companyUrl, keyword, newsConfig.getBusinessCatalogs()));
		}

		// 缓存，如果上面2个url有一个返回空的，都不缓存
		if (newsResult.getCompanyList() != null && !newsResult.getCompanyList().isEmpty()
				&& newsResult.getNewsList() != null && !newsResult.getNewsList().isEmpty()) {
			CacheManager.put("news", cacheKey, IDIJSONUtils.toJsonString(newsResult));
		}
		checkNewsList(newsConfig, newsResult);
		decisionResult.setNewsResult(newsResult);
		return decisionResult;
	}

	/**
	 * Keeps at most the configured news count, 2 by default. The default applies when no news-type
	 * entry exists, the count is not numeric, or parseInt fails, e.g. on a value beyond int range.
	 * Example: count "3" with 5 articles keeps the first 3; count "0" leaves an empty list.
	 * subList returns a view of the original list.
	 */
	private void checkNewsList(NewsConfig newsConfig, NewsResult newsResult) {
		List<News> newsList = newsResult.getNewsList();
		if (newsList == null || newsList.isEmpty()) {
			return;
		}
		String countStr = findNewsCountByType(newsConfig.getNewsType(), NewsType.NEWS.getType());
		int count = 2;
		if (StringUtils.isNumericString(countStr)) {
			try {
				count = Integer.parseInt(countStr);
			} catch (Throwable e) {
				// ignore
			}
		}
		if (newsList.size() > count) {
			newsList = newsList.subList(0, count);
		}
		newsResult.setNewsList(newsList);

	}

	/**
	 * Uses the first entry of the type, even if later entries carry a different count; "2" when no
	 * entry matches.
	 */
	private String findNewsCountByType(List<NewsInfo> urlList, String newsType) {
		for (NewsInfo e : urlList) {
			if (newsType.equals(e.getNewsType())) {
				return e.getNewsCount();
			}
		}
		return "2";
	}

	/**
	 * An empty field name returns null, which execute turns into an exception. For a list value
	 * only the first element is used, and it is converted with toString before the DynamicObject
	 * check. A DynamicObject inside a list therefore yields its toString, while a direct
	 * DynamicObject yields its "name". A null field value or an empty list throws.
	 */
	private String getKeyword(SchemaContext context, String fieldName) {
		if (StringUtils.isEmpty(fieldName)) {
			return null;
		}
		DynamicObject billObj = ExecutorHelper.getSelfBill(context);
		Object fieldValue = ExecutorHelper.getValueAndNameByName(billObj, fieldName, false).getValue();
		if (fieldValue == null) {
			throw new KDBizException(ResManager.loadKDString("关键词字段值为空", "NewsExecutor_1", "data-idi-core", new Object[0]));
		}
		if (fieldValue instanceof List) {
			List<Object> objs = (List)fieldValue;
			fieldValue = objs.size() > 0 ? objs.get(0).toString() : null;
		}
		if (fieldValue != null) {
			if (fieldValue instanceof DynamicObject) {
				return ((DynamicObject)fieldValue).getString("name");
			} else {
				return fieldValue.toString();
			}
		}
		throw new KDBizException(ResManager.loadKDString("关键词字段值为空", "NewsExecutor_1", "data-idi-core", new Object[0]));
	}

	/**
	 * Returns the first non-empty URL among entries of the type. When entries exist but none has a
	 * URL, it falls back to the parameter named newsType + "_url", which may itself be empty. It
	 * returns null when no entry has that type.
	 */
	private String findUrlByType(List<NewsInfo> urlList, String newsType) {
		boolean hasConfig = false;
		String matchUrl = null;
		// 先查找配置
		for (NewsInfo e : urlList) {
			if (newsType.equals(e.getNewsType())) {
				hasConfig = true;
				if (StringUtils.isNotEmpty(e.getUrl()) && StringUtils.isEmpty(matchUrl)) {
					matchUrl = e.getUrl();
				}
			}
		}
		// 配置了该新闻类型：优先使用配置的url，未配置url时读取参数页面配置
		if (hasConfig) {
			if (StringUtils.isEmpty(matchUrl)) {
				matchUrl = ParamFactory.getString(newsType + "_url");
			}
			return matchUrl;
		} else {
			// 没有该新闻类型的配置
			return null;
		}
	}

	/**
	 * Posts the keyword with fixed filter lists "cls.label" [0, 1] and "sa" [0, 1, 2] plus tenant
	 * info. An empty response body gives null. Any exception, from the request or from parsing, is
	 * rethrown as a KDBizException with the news query message.
	 */
	private List<News> getNews(String url, String keyword) {
		Map<String, Object> params = new HashMap<>();
		params.put("keyWord", keyword);
		params.put("cls.label", Arrays.asList(0, 1));
		params.put("sa", Arrays.asList(0, 1, 2));
		putTenantInfo(params);
		try {
			String paramJson = IDIJSONUtils.toJsonString(params);
			logger.info("getNews params: " + paramJson);
			long start = System.currentTimeMillis();
			// Connect and read timeouts come from ParamFactory on every call.
			int timeOut = ParamFactory.getTimeOut();
			int readOut = ParamFactory.getReadTimeOut();
			String resp = IDIHttpUtils.sendHttpRequestByPost(url, JSONObject.toJSONString(params), timeOut, readOut);
			long end = System.currentTimeMillis();
			logger.info(String.format("getNews takes time: %sms", end - start));
			logger.info("getNews resp: " + resp);
			if (StringUtils.isEmpty(resp)) {
				return null;
			}

			NewsQueryResult newsQueryResult = IDIJSONUtils.cast(resp, NewsQueryResult.class);
			// A response without data becomes an empty list, which execute treats as not
			// cacheable.
			return newsQueryResult == null ? null : toNews(newsQueryResult.getData());
		} catch (Exception e) {
			throw new KDBizException(e, new ErrorCode("",
					ResManager.loadKDString("新闻查询异常", "NewsExecutor_3", "data-idi-core", new Object[0])));
		}
	}

	/**
	 * With no catalogs configured, "state" is used. Each catalog is converted with
	 * BusinessCatalogs.newsCatalogChange, and "companyName" is appended when the converted list
	 * lacks it. Example: ["state"] becomes [converted "state", "companyName"]. When empty,
	 * businessCatalogs is replaced by a new local list, so the config's own list is left as it is.
	 * Errors are rethrown as a KDBizException with the business-info message.
	 */
	private List<Company> getCompany(String url, String keyword, List<String> businessCatalogs) {
		Map<String, Object> params = new HashMap<>();
		params.put("keyWord", keyword);
		if (businessCatalogs == null || businessCatalogs.isEmpty()) {
			businessCatalogs = new ArrayList<>();
			businessCatalogs.add("state");
		}

		// One slot more than the input for the possible "companyName" entry.
		List<String> newBusinessCatalogs = new ArrayList<>(businessCatalogs.size() + 1);
		for (String catalog : businessCatalogs) {
			newBusinessCatalogs.add(BusinessCatalogs.newsCatalogChange(catalog));
		}
		if (!newBusinessCatalogs.contains("companyName")) {
			newBusinessCatalogs.add("companyName");
		}
		params.put("catalog", newBusinessCatalogs);
		putTenantInfo(params);
		try {
			String paramJson = IDIJSONUtils.toJsonString(params);
			logger.info("getCompany params: " + paramJson);
			long start = System.currentTimeMillis();
			int timeOut = ParamFactory.getTimeOut();
			int readOut = ParamFactory.getReadTimeOut();
			String resp = IDIHttpUtils.sendHttpRequestByPost(url, JSONObject.toJSONString(params), timeOut, readOut);
			long end = System.currentTimeMillis();
			logger.info(String.format("getCompany takes time: %sms", end - start));
			logger.info("getCompany resp: " + resp);
			if (StringUtils.isEmpty(resp)) {
				return null;
			}

			CompanyQueryResult queryResult = IDIJSONUtils.cast(resp, CompanyQueryResult.class);
			return queryResult == null ? null : queryResult.getData();
		} catch (Exception e) {
			throw new KDBizException(e, new ErrorCode("",
					ResManager.loadKDString("工商信息查询异常", "NewsExecutor_5", "data-idi-core", new Object[0])));
		}
	}

	// 标识客户
	private void putTenantInfo(Map<String, Object> params) {
		// The tenant id is sent as client_company_id; when no tenant record is found, the id also
		// stands in for the name.
		RequestContext rc = RequestContext.get();
		params.put("client_company_id", rc.getTenantId());
		TenantInfo tenantInfo = AccountUtils.getTenantByid(rc.getTenantId());
		if (tenantInfo != null) {
			params.put("client_company_name", tenantInfo.getName());
		} else {
			params.put("client_company_name", rc.getTenantId());
		}
	}

	/**
	 * Copies the snake_case keys of each row into a News; a missing key leaves that field null.
	 * Null data gives an empty list, never null.
	 */
	private List<News> toNews(List<Map<String, String>> data) {
		if (data == null) {
			return new ArrayList<>();
		}
		List<News> newsList = new ArrayList<>(data.size());
		for (Map<String, String> map : data) {
			News news = new News();
			news.setTitle(map.get("title"));
			news.setKeyword(map.get("keyword"));
			news.setNewsUrl(map.get("news_url"));
			news.setNewsSource(map.get("news_source"));
			news.setNewsType(map.get("news_type"));
			news.setPublishTime(map.get("publish_time"));
			news.setInsertTime(map.get("insert_time"));
			newsList.add(news);
		}
		return newsList;
	}

	/**
	 * JSON shape of the news response; only data is read, status is not checked.
	 */
	protected static class NewsQueryResult {
		private List<Map<String, String>> data;
		private String status;

		public List<Map<String, String>> getData() {
			return this.data;
		}

		public void setData(List<Map<String, String>> data) {
			this.data = data;
		}

		public String getStatus() {
			return this.status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**
	 * JSON shape of the business-info response; data is returned as is and status is not checked.
	 */
	protected static class CompanyQueryResult {
		private List<Company> data;
		private String status;

		public List<Company> getData() {
			return this.data;
		}

		public void setData(List<Company> data) {
			this.data = data;
		}

		public String getStatus() {
			return this.status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
	}
}
