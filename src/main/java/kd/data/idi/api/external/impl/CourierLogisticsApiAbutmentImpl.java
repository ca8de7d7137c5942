/*
 * Implements the external-API contract for an express route-tracking service. getUrlParam loads an
 * enabled idi_api_config record. apiAction validates the config and request, then takes a token
 * from cache or fetches one through getToken. It builds a key-sorted parameter map, signs and
 * form-encodes it, imports the ISC API definition and posts through iscInvoke. parseResult turns
 * the response into a DynamicObject. Tokens are shared through the "token" cache region under one
 * fixed key, with a lifetime taken from the token response.
 */
package kd.data.idi.api.external.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.courier.service.CourierLogisticParser;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.util.IDIEncryptUtils;

/**
 * 快递100接口实现
 */
public class CourierLogisticsApiAbutmentImpl implements IExternalApiAbutment<CourierParam, DynamicObject> {

    private static final Log logger = LogFactory.getLog(CourierLogisticsApiAbutmentImpl.class);

    /**
     * 快递代码，顺丰
     */
    private static final String COMPANYNUM_SF = "shunfeng";

    /**
     * 手机号码参数
     */
    private static final String KEY_MOBILE = "mobile";

    @Override
    public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
        UrlParam urlParam = new UrlParam();
        Map<String, String> map = new HashMap<>();
        // These stay null when no enabled config row matches number.
        String url = null, app_key = null, secret = null, method = null;
        // The query reads the parameter entry rows, so it yields one row per entry. The header
        // fields repeat on each row and are simply reassigned. The map collects paramname to
        // paramtype, and the mobile value is read from the paramtype column of the entry named
        // "mobile".
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CourierLogisticsAbutmentImpl.getUrlParam", "idi_api_config", "number,url,clientid,clientsecret,httpmethod,"
                        + "paramentryentity.paramname,paramentryentity.paramtype",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")}, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    url = row.getString("url");
                    app_key = row.getString("clientid");
                    secret = row.getString("clientsecret");
                    method = row.getString("httpmethod");
                    String mobileName = row.getString("paramentryentity.paramname");
                    String mobile = row.getString("paramentryentity.paramtype");
                    // A duplicate paramname keeps the value from the last row read.
                    map.put(mobileName, mobile);
                }
            }
        }

        urlParam.setUrl(url);
        urlParam.setCustomerKey(app_key);
        urlParam.setSecret(secret);
        urlParam.setRequestMethod(method);
        urlParam.setParamMap(map);
        return urlParam;
    }

    @Override
    public boolean validate(UrlParam urlParam, CourierParam courierParam) {
        // Checks run in order, config first and then the request, and the first missing item
        // throws. Reaching true means every check passed.
        if (urlParam == null) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam is null");
        }
        if (StringUtils.isEmpty(urlParam.getUrl())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.url is null");
        }
        if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.client_id is null");
        }
        if (StringUtils.isEmpty(urlParam.getSecret())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.client_secret is null");
        }
        Map<String, String> paramMap = urlParam.getParamMap();
        if (paramMap == null || paramMap.isEmpty()) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.paramMap is null");
        }
        if (StringUtils.isEmpty(paramMap.get(KEY_MOBILE))) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-UrlParam.paramMap.mobile is null");
        }
        if (courierParam == null) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-courierParam is null");
        }
        if (StringUtils.isEmpty(courierParam.getCompanyNum())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-CourierParam.companyNum is null");
        }
        if (StringUtils.isEmpty(courierParam.getOrder())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-CourierParam.order is null");
        }
        // The mobile number is required only when the company code is "shunfeng". apiAction adds
        // it to the query data under the same condition.
        if (COMPANYNUM_SF.equals(courierParam.getCompanyNum()) && StringUtils.isEmpty(courierParam.getMobile())) {
            throw new KDBizException("CourierLogisticsAbutmentImpl-CourierParam.mobile is null");
        }
        return true;
    }

    @Override
    public String tokenService() {
        return "/open/oauth/token";
    }

    @Override
    public String getToken(UrlParam urlParam) {
        // A TreeMap keeps keys sorted, so buildSign concatenates them in key order and
        // processParam emits the same order.
        Map<String, Object> requestParam = new TreeMap<>();
        requestParam.put("client_id", urlParam.getCustomerKey());
        requestParam.put("client_secret", urlParam.getSecret());
        requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
        requestParam.put("grant_type", "client_credentials");
        requestParam.put(KEY_MOBILE, urlParam.getParamMap().get(KEY_MOBILE));

        // The signature is computed before "sign" is added, so the sign value is not part of the
        // signed string.
        String sign = buildSign(urlParam.getSecret(), requestParam);
        logger.error("getToken, sign=" + sign);
        requestParam.put("sign", sign);
        String paramStr = processParam(requestParam);
        String url = urlParam.getUrl() + tokenService();
        logger.error("getToken, url=" + url);

        // 导入API并调用
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-kuaidi100token";
        // importAPI imports the ISC script only when no record with this number exists, so
        // repeated calls are cheap after the first.
        importAPI(number);
        String content = iscInvoke(number, paramStr, url, timeOut, "application/x-www-form-urlencoded;charset=ISO-8859-1");

        // An empty response or one without access_token falls through to the exception below.
        if (StringUtils.isNotEmpty(content)) {
            JSONObject contentJson = JSONObject.parseObject(content);
            String token = contentJson.getString("access_token");
            if (StringUtils.isNotEmpty(token)) {
                // 过期时间
                String expiresSecond = contentJson.getString("expires_in");
                String cacheKey = buildCacheKey(null);
                // The token is cached for expires_in seconds. A missing or non-numeric expires_in
                // makes Integer.parseInt throw NumberFormatException before the token is returned.
                CacheManager.put("token", cacheKey, token, Integer.parseInt(expiresSecond));
                logger.info(String.format(ResManager.loadKDString("把token存入缓存, cacheKey:%s ", "IDIInvoicePiaoZoneHelper_5", "data-idi-core",  new Object[0]), CacheManager.makeCacheKey("token", cacheKey)));
                return token;
            }
        }
        throw new KDBizException(ResManager.loadKDString("获取token失败，检查API参数是否正确", "CourierLogisticsHelper_0", "data-idi-core", new Object[0]));
    }

    /**
     * Builds secret + key1value1 + key2value2 ... + secret over the key-sorted parameters, then
     * MD5-hashes it to upper-case hex. For example, secret S with {a=1, b=2} gives "Sa1b2S". Only
     * the key set is logged, not the concatenated string.
     */
    private String buildSign(String clientSecret, Map<String, Object> requestParam) {
        Map<String, Object> paramsMap = null;
        // A TreeMap is used as-is; any other map is copied into one so the concatenation order is
        // always ascending key order.
        if (requestParam instanceof TreeMap) {
            paramsMap = requestParam;
        } else {
            paramsMap = new TreeMap<>();
            paramsMap.putAll(requestParam);
        }

        StringBuilder strBuffer = new StringBuilder(clientSecret);
        Set<Map.Entry<String, Object>> entrySet = paramsMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            strBuffer.append(entry.getKey()).append(entry.getValue());
        }
        strBuffer.append(clientSecret);
        String paramStr = strBuffer.toString();
        String errorMessage = ResManager.loadKDString("参数连接字符串：", "CourierLogisticsHelper_3", "data-idi-core", new Object[0]);
        SchemaExecutorLogger.error(errorMessage + paramsMap.keySet());
        return encode(paramStr);
    }

    /**
     * URL-encodes each key and value as UTF-8, joins the pairs with '&' and cuts the trailing '&'.
     * For example, {a="x y", b=1} gives "a=x+y&b=1". Both callers in this class pass non-empty
     * maps; an empty map would make substring(0, -1) throw.
     */
    public String processParam(Map<String, Object> requestParam) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : requestParam.entrySet()) {
                String paramName = URLEncoder.encode(entry.getKey(), "UTF-8");
                // String.valueOf turns a null value into the text "null" rather than failing.
                String paramValue = URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
                sb.append(paramName).append('=').append(paramValue).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("processParam error ", e);
            throw new KDBizException(e, new ErrorCode("", ""), new Object[]{"processParam error "});
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Locale.ENGLISH keeps the upper-casing independent of the server's default locale. A null
     * digest is passed through unchanged.
     */
    public String encode(String input) {
        String encryptStr = IDIEncryptUtils.getMD5(input);
        if (encryptStr != null) {
            encryptStr = encryptStr.toUpperCase(Locale.ENGLISH);
        }
        return encryptStr;
    }

    @Override
    public String getTokenFromCache(String cacheKey) {
        // Returns the cached token, or an empty or null value when nothing is cached or the entry
        // has expired.
        String cacheToken = CacheManager.get("token", cacheKey);
        if (StringUtils.isNotEmpty(cacheToken)) {
            logger.info("tokenStr found in cache");
        }
        return cacheToken;
    }

    /**
     * fixKey is ignored, so every config shares one cached token. The customer key that apiAction
     * passes here does not separate tokens.
     */
    @Override
    public String buildCacheKey(String fixKey) {
        // 快递100只有一个token，可以不用key识别
        return "kuaidi";
    }

    @Override
    public String apiService() {
        return "/v7/open/api/routeQuery";
    }

    @Override
    public String apiAction(UrlParam urlParam, CourierParam courierParam) {
        // validate throws on any missing config or request field before a token is requested or a
        // call is made.
        validate(urlParam, courierParam);
        String cacheKey = buildCacheKey(urlParam.getCustomerKey());
        String token = getTokenFromCache(cacheKey);
        boolean hasGetTokenFromInterface = false;
        // The flag records that this token came fresh from the token service, which stops the
        // retry below from running again for it.
        if (StringUtils.isEmpty(token)) {
            token = getToken(urlParam);
            hasGetTokenFromInterface = true;
        }

        // Sorted keys give the signing order access_token, app_key, data, timestamp.
        Map<String, Object> requestParam = new TreeMap<>();
        requestParam.put("app_key", urlParam.getCustomerKey());
        requestParam.put("access_token", token);
        requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The query itself is sent as a JSON string in the "data" field, so it is signed and
        // encoded like any other parameter.
        JSONObject json = new JSONObject();
        String company = courierParam.getCompanyNum();
        json.put("kuaidi_com", company);
        json.put("kuaidi_num", courierParam.getOrder());
        if (COMPANYNUM_SF.equals(company)) {
            json.put(KEY_MOBILE, courierParam.getMobile());
        }
        requestParam.put("data", json.toJSONString());

        String sign = buildSign(urlParam.getSecret(), requestParam);
        SchemaExecutorLogger.error("queryKuaidi, sign=" + sign);
        requestParam.put("sign", sign);
        String paramStr = processParam(requestParam);
        String url = urlParam.getUrl() + apiService();
        SchemaExecutorLogger.error("queryKuaidi, url=" + url);

        // 导入API并调用
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-kuaidi100";
        importAPI(number);
        String content = iscInvoke(number, paramStr, url, timeOut, "application/x-www-form-urlencoded;charset=ISO-8859-1");

        SchemaExecutorLogger.error("queryKuaidi, content=" + content);
        // The retry applies only to a cached token. The recursive call finds the cache entry
        // deleted, fetches a new token and sets the flag, so it normally does not retry again.
        if (!hasGetTokenFromInterface && StringUtils.isNotEmpty(content) && content.contains("40018")) {
            // 缓存的token不可用时，清除后重新执行一次
            CacheManager.del("token", cacheKey);
            return apiAction(urlParam, courierParam);
        }
        logger.info(String.format(ResManager.loadKDString("result:%s", "IDIInvoicePiaoZoneHelper_9", "data-idi-core",  new Object[0]), content));
        return content;
    }

    @Override
    public DynamicObject parseResult(String content, CourierParam courierParam) {
        // When the parser yields null, the raw content and request are handed to parseError.
        // Otherwise the company name from the request is set on the kuadicomname field.
        DynamicObject result = CourierLogisticParser.parse(content);
        if (result == null) {
            return CourierLogisticParser.parseError(content, courierParam);
        } else {
            // 快递公司名称
            result.set("kuadicomname", courierParam.getCompanyName());
            return result;
        }
    }
}
