/*
 * Fetches the expense-invoice details for one source bill from a remote invoice service, using
 * client credentials configured per cost-bearing company. getUrlParam builds a UrlParam holding
 * the base URL and the client id and secret, and apiAction checks it with validate, gets a token
 * and sends the query. The token comes from CacheManager under a key built from the client id; on
 * a cache miss, getToken requests a new one and caches it. parseResult turns the returned JSON
 * into DynamicObjects through InvoiceParser.
 */
package kd.data.idi.api.external.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.InvoiceParser;

/**
 * 发票助手
 * 发票云对接接口实现
 *
 */
public class InvoicePiaoZoneApiAbutmentImpl implements IExternalApiAbutment<InvoicePiaoZoneParam, List<DynamicObject>> {

    private static final Log logger = LogFactory.getLog(InvoicePiaoZoneApiAbutmentImpl.class);

    /**
     * 获取token，key
     */
    private static final String TOKEN_KEY = "invoice_cloud_token";

    private static final String SIGN = "sign";

    private static final String TIMESTAMP = "timestamp";

    /**
     * JSON key of the single field in the query body that apiAction sends; its value is the string
     * built from the bill type and source pk.
     */
    private static final String EXPENSE_ID = "expenseId";

    // token缓存过期时间
    private static final int EXPIRE_TIME = 129540;

    // 日志中替代token的掩码
    private static final String MASK = "******";

    /**
     * Builds the UrlParam that apiAction needs. The URL comes from ParamFactory under the given
     * number. The client id and secret come from the invoice config of the bill's cost-bearing
     * company. additionalConfig must be an AdditionalConfig holding the bill object and the name
     * of its cost-company field. Each missing piece throws KDBizException rather than returning a
     * partial UrlParam.
     */
    @Override
    public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
        UrlParam urlParam = new UrlParam();
        String url = ParamFactory.getString(number);
        urlParam.setUrl(url);
        if (additionalConfig == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-param is null");
        }
        AdditionalConfig config = (AdditionalConfig) additionalConfig;
        DynamicObject sourceBillObj = config.getDynamicBillObj();
        if (sourceBillObj == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-param.dynamicBillObj is null");
        }
        String costCompanyField = config.getCostCompanyField();
        if (StringUtils.isEmpty(costCompanyField)) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-param.costCompanyField is null");
        }
        // The cost-company field on the bill must hold a referenced DynamicObject; its id selects
        // the invoice config below.
        DynamicObject costCompanyObject = (DynamicObject) sourceBillObj.get(costCompanyField);
        if (costCompanyObject == null) {
            throw new KDBizException(ResManager.loadKDString("找不到费用承担公司信息", "IDIInvoicePiaoZoneHelper_16", "data-idi-core"));
        }
        logger.info(ResManager.loadKDString("费用承担公司pkValue:%s", "IDIInvoicePiaoZoneHelper_11", "data-idi-core"), costCompanyObject.getPkValue());
        DynamicObject resultObj = getInvoiceCloudConfig(costCompanyObject.getLong("id"));

        if (resultObj == null) {
            throw new KDBizException(ResManager.loadKDString("查不到费用承担公司的组织信息", "IDIInvoicePiaoZoneHelper_12", "data-idi-core"));
        }

        // Both values are read with toString, so apiAction and validate see them as plain strings.
        String clientId = resultObj.get("client_id").toString();

        String clientSecret = resultObj.get("client_secret").toString();

        urlParam.setCustomerKey(clientId);
        urlParam.setSecret(clientSecret);

        return urlParam;
    }

    /**
     * 根据费用承担公司ID获取对应的发票云配置
     *
     * @param orgPk 费用承担公司ID
     * @return 发票云配置
     */
    private DynamicObject getInvoiceCloudConfig(Long orgPk) {

        // 发票云配置默认根据费用承担公司组织取数
        DynamicObject config = null;

        // 先根据配置判断是否支持多级配置，默认不启用
        boolean isGroup = false;
        // Chooses the lookup mode from a standard-config row. Only the value "2", after trimming,
        // turns on group mode. A missing row, an empty value or any other value keeps
        // per-organization mode.
        DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", "invoicecloud.configpattern")});
        if (queryOne != null) {
            String configParam = queryOne.getString("value");
            if (StringUtils.isNotEmpty(configParam) && "2".equals(configParam.trim())) {
                isGroup = true;
            }
        }

        if (isGroup) {
            // 基础资料特性过滤：创建组织(核算组织)
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", orgPk);
            // 启用
            QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);
            // In group mode the base-data filter for orgPk decides which configs are visible to
            // this company, and only enabled ones are loaded. Several configs can match, so they
            // are ranked below.
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct",
                    new QFilter[]{baseDataFilter, enableQFilter});
            // No visible config gives null, which getUrlParam turns into a KDBizException.
            if (configMap == null || configMap.isEmpty()) {
                return config;
            }
            // 配置按优先级取值：1.配置的组织是当前费用承担公司，2.管控策略为7的优先 3.修改时间新的优先
            Collection<DynamicObject> configs = configMap.values();
            // Sorts the candidates and keeps the first one. A config created by orgPk itself ranks
            // ahead of one created by another org. If both or neither were, one with ctrlstrategy
            // "7" ranks ahead. Otherwise the later modifytime wins. For example, if A and B were
            // both created by another org and both have strategy "7", then whichever was modified
            // later is returned.
            config = configs.stream().sorted((c1, c2) -> {
                Long createOrg1 = c1.getDynamicObject("createorg").getLong("id");
                Long createOrg2 = c2.getDynamicObject("createorg").getLong("id");
                if (Objects.equals(createOrg1, orgPk) && !Objects.equals(createOrg2, orgPk)) {
                    return -1;
                }
                if (Objects.equals(createOrg2, orgPk) && !Objects.equals(createOrg1, orgPk)) {
                    return 1;
                }
                String ctlStrategy1 = c1.getString("ctrlstrategy");
                String ctlStrategy2 = c2.getString("ctrlstrategy");
                if ("7".equals(ctlStrategy1) && !"7".equals(ctlStrategy2)) {
                    return -1;
                }
                if ("7".equals(ctlStrategy2) && !"7".equals(ctlStrategy1)) {
                    return 1;
                }
                Date modifyDate1 = c1.getDate("modifytime");
                Date modifyDate2 = c2.getDate("modifytime");

                // A null modifytime ranks after any non-null one; two nulls count as equal.
                if (modifyDate2 == null && modifyDate1 == null) {
                    return 0;
                }
                if (modifyDate2 == null) {
                    return -1;
                }
                if (modifyDate1 == null) {
                    return 1;
                }
                // The arguments are reversed here, so the sort is descending and the newest config
                // comes first.
                return modifyDate2.compareTo(modifyDate1);
            }).findFirst().orElse(null);
        } else {
            // 只支持组织配置，根据费用承担公司组织取
            QFilter filter = new QFilter("org", "=", orgPk);
            // Per-organization mode asks for exactly one enabled config whose org is the
            // cost-bearing company. It returns only the three credential fields, not the whole
            // object.
            filter = filter.and(new QFilter("enable", "=", "1"));
            config = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "client_id,client_secret,encrypt_key", new QFilter[]{filter});
        }

        return config;
    }

    /**
     * Throws KDBizException on the first missing item: URL, client id, client secret, the request
     * param, its sourcePk or its billType. When nothing is missing it returns true.
     */
    @Override
    public boolean validate(UrlParam urlParam, InvoicePiaoZoneParam invoicePiaoZoneParam) {
        // 校验对接地址相关参数
        if (urlParam == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-UrlParam is null");
        }
        if (StringUtils.isEmpty(urlParam.getUrl())) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-UrlParam.url is null");
        }
        if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-UrlParam.client_id is null");
        }
        if (StringUtils.isEmpty(urlParam.getSecret())) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-UrlParam.client_secret is null");
        }
        // 校验对接请求相关参数
        if (invoicePiaoZoneParam == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-abutmentParam is null");
        }
        if (invoicePiaoZoneParam.getSourcePk() == null) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-abutmentParam.sourcePk is null");
        }
        if (StringUtils.isEmpty(invoicePiaoZoneParam.getBillType())) {
            throw new KDBizException("InvoicePiaoZoneApiAbutmentImpl-abutmentParam.billType is null");
        }
        return true;
    }

    /**
     * Path that getToken appends to the base URL from UrlParam.
     */
    @Override
    public String tokenService() {
        return "/base/oauth/token";
    }

    /**
     * 获取token 方法适用于开放的第三方应用获取
     *
     * @param urlParam
     * @return token
     */
    @Override
    public String getToken(UrlParam urlParam) {

        String clientId = urlParam.getCustomerKey();
        String clientSecret = urlParam.getSecret();
        String url = urlParam.getUrl();

        // Timestamp in milliseconds since the epoch. The same string is hashed into the sign and
        // also sent as a field, so both sides can check the sign.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // The sign is the MD5 of client id, secret and timestamp joined with no separator, so the
        // secret itself is not sent.
        String sign = IDIEncryptUtils.getMD5(clientId + clientSecret + timeStamp);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("client_id", clientId);
        jsonObject.put("sign", sign);
        jsonObject.put("timestamp", timeStamp);

        String tokenUrl = url + tokenService();

        String paramJson = jsonObject.toJSONString();
        logger.info(String.format(ResManager.loadKDString("获取token前--loginUrl:%1$s,jsonObject:%2$s", "IDIInvoicePiaoZoneHelper_3", "data-idi-core"),
                tokenUrl, paramJson));
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-invoicetoken";
        // importAPI is called with the same number before iscInvoke, the same order that apiAction
        // uses.
        importAPI(number);
        // 发起请求，获取token
        String result = iscInvoke(number, paramJson, tokenUrl, timeOut);
        // The token is masked before the response is logged.
        logger.info(String.format(ResManager.loadKDString("获取token后，token:%s", "IDIInvoicePiaoZoneHelper_4", "data-idi-core"), maskAccessToken(result)));

        jsonObject = JSONObject.parseObject(result);
        String errCode = jsonObject.getString("errcode");

        // "0000" is the only errcode treated as success. The token is cached under
        // buildCacheKey(clientId), which is the same key apiAction looks up, so later calls with
        // the same client id reuse it.
        if ("0000".equals(errCode)) {
            String token = jsonObject.getString("access_token");
            String cacheKey = buildCacheKey(clientId);
            // 存入缓存
            CacheManager.put("token", cacheKey, token, EXPIRE_TIME);
            logger.info(String.format(ResManager.loadKDString("把token存入缓存, cacheKey:%s ", "IDIInvoicePiaoZoneHelper_5", "data-idi-core"),
                    CacheManager.makeCacheKey("token", cacheKey)));
            return token;
        } else {
            logger.info(String.format(ResManager.loadKDString("获取token失败--jsonObject:%s", "IDIInvoicePiaoZoneHelper_6", "data-idi-core"), jsonObject.toJSONString()));
        }
        // Reached only when errcode is not "0000". The failing response is logged first, then the
        // caller gets a KDBizException.
        throw new KDBizException(ResManager.loadKDString("获取token失败", "IDIInvoicePiaoZoneHelper_0", "data-idi-core"));
    }

    /**
     * 隐去响应内容中的access_token，避免写入日志
     */
    private static String maskAccessToken(String text) {
        // Replaces only a quoted string value of access_token. For example,
        // {"access_token":"abc","errcode":"0000"} becomes
        // {"access_token":"******","errcode":"0000"}. A null input returns null.
        return text == null ? null : text.replaceAll("(\"access_token\"\\s*:\\s*\")[^\"]*(\")", "$1" + MASK + "$2");
    }

    /**
     * 从本地缓存获取token
     *
     * @param cacheKey 本地缓存key
     * @return token 接口调用凭证，缓存中没有时为空
     */
    @Override
    public String getTokenFromCache(String cacheKey) {
        // 从缓存获取
        String cacheToken = CacheManager.get("token", cacheKey);
        // On a cache hit only the mask and the full cache key are logged. A miss returns the empty
        // or null value, and apiAction then calls getToken.
        if (StringUtils.isNotEmpty(cacheToken)) {
            logger.info(String.format(ResManager.loadKDString("从缓存获取发票云token:%1$s, cacheKey:%2$s", "IDIInvoicePiaoZoneHelper_2", "data-idi-core"),
                    MASK, CacheManager.makeCacheKey("token", cacheKey)));
        }
        return cacheToken;
    }

    /**
     * 生成缓存key
     *
     * @param fixKey 固定参数
     * @return cacheKey
     */
    @Override
    public String buildCacheKey(String fixKey) {
        // Example: client id "c1" gives "invoice_cloud_token_c1". The client id is the only
        // varying part, so configs that share a client id also share a cached token.
        return TOKEN_KEY + "_" + fixKey;
    }

    @Override
    public String apiService() {
        // The path ends with "access_token=", so apiAction appends the token directly after it.
        return "/m4/bill/expense/message/query/expenseId/thirdparty?access_token=";
    }

    /**
     * Validates first, then uses the cached token or, on a miss, a fresh one. It posts the expense
     * id and returns the raw response text. If the cached token fails, it gets a fresh token and
     * retries once.
     */
    @Override
    public String apiAction(UrlParam urlParam, InvoicePiaoZoneParam invoicePiaoZoneParam) {
        // 参数校验
        validate(urlParam, invoicePiaoZoneParam);
        String url = urlParam.getUrl();

        String cacheKey = buildCacheKey(urlParam.getCustomerKey());
        String token = getTokenFromCache(cacheKey);
        boolean hasGetTokenFromInterface = false;
        if (StringUtils.isEmpty(token)) {
            token = getToken(urlParam);
            hasGetTokenFromInterface = true;
        }
        // 拼接参数
        StringBuilder stringBuilder = new StringBuilder();
        // The expense id is billType, an underscore and sourcePk. For example, "bt" and 100 give
        // "bt_100".
        String reimbursementId = stringBuilder.append(invoicePiaoZoneParam.getBillType()).append('_').append(invoicePiaoZoneParam.getSourcePk()).toString();
        String requestUrl = url + apiService() + token;
        JSONObject paramJson = new JSONObject();
        paramJson.put(EXPENSE_ID, reimbursementId);
        String param = paramJson.toJSONString();
        // The token is replaced by the mask in the logged URL.
        logger.info(String.format(ResManager.loadKDString("url:%1$s,param:%2$s", "IDIInvoicePiaoZoneHelper_8", "data-idi-core"), url + apiService() + MASK, param));
        // ISC请求超时时间
        int timeOut = ParamFactory.getTimeOut();
        String number = "data-idi-invoice";
        importAPI(number);
        String result = iscInvoke(number, param, requestUrl, timeOut);
        // Only the errcode decides whether to retry. Any code other than "0000" counts as a failed
        // call.
        String errorCode = JSONObject.parseObject(result).getString("errcode");
        //token不可用,进行重新获取token
        if (!hasGetTokenFromInterface && !"0000".equals(errorCode)) {
            token = getToken(urlParam);
            requestUrl = url + apiService() + token;
            result = iscInvoke(number, param, requestUrl, timeOut);
        }
        logger.info(String.format(ResManager.loadKDString("result:%s", "IDIInvoicePiaoZoneHelper_9", "data-idi-core"), result));
        return result;
    }

    /**
     * The source pk is passed on as a string, so the parser receives the same id that made up the
     * expense id.
     */
    @Override
    public List<DynamicObject> parseResult(String content, InvoicePiaoZoneParam invoicePiaoZoneParam) {

        // 解析发票云返回的发票详情
        return InvoiceParser.parseInvoiceResult(content, String.valueOf(invoicePiaoZoneParam.getSourcePk()));
    }

}
