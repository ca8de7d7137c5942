/*
 * Fetches the invoices attached to an expense bill from an invoice cloud service and turns the
 * JSON reply into idi_invoice dynamic objects or flat maps. queryInvoiceFromFPY drives the path.
 * The bill's cost-bearing company selects a client id and secret through getInvoiceCloudConfig,
 * and an access token comes from the cache or from getTokenFromInterface. The bill is then posted
 * as expenseId, and parseInvoiceResultByBillId builds each returned invoice with
 * recognizeSuccessInvoiceByBillId and stamps a duplicate-check key on it. All HTTP calls share one
 * lazily built client whose proxy is fixed at first use, and tokens are shared across calls
 * through the cache under one key per client id.
 */
package kd.data.idi.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIEncryptUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

@Deprecated
public class IDIInvoicePiaoZoneHelper {

    /**
     * Path appended to the caller's base url; the token request goes to url + TOKEN_URL.
     */
    private static final String TOKEN_URL = "/base/oauth/token";
    /**
     * Ends in "access_token=" so the token is concatenated straight onto it. This is the path
     * queryInvoiceResultFromFPY uses for every query.
     */
    private static final String INVOICE_URL_TEST = "/m4/bill/expense/message/query/expenseId/thirdparty?access_token=";
    private static final String INVOICE_URL_FORMAL = "/m6/bill/expense/message/query/expenseId/thirdparty?access_token=";

    /**
     * Compared with the "errcode" field of the token reply, the query reply and the parsed result;
     * a missing errcode never matches.
     */
    private static final String SUCCESS_CODE = "0000";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String SIGN = "sign";
    private static final String TIMESTAMP = "timestamp";

    /**
     * Field names of the idi_invoice form filled by recognizeSuccessInvoiceByBillId, plus the
     * request key expenseId.
     */
    private static final String EXPENSE_ID = "expenseId";
    private static final String INVOICEFORM = "idi_invoice";
    private static final String BILLID = "billid";
    private static final String INVOICEDATE = "invoicedate";
    private static final String IMAGENUMBER = "imagenumber";
    private static final String IMAGEPAGE = "imagepage";
    private static final String CREATETIME = "createtime";
    private static final String INVOICECODE = "invoicecode";
    private static final String INVOICETYPE = "invoicetype";
    private static final String INVOICENO = "invoiceno";
    private static final String ENTRYKEYVALUE = "entrykeyvalue";
    private static final String INVOICEKEY = "invoicekey";
    private static final String INVOICEVALUE = "invoicevalue";
    private static final String PARAM_FPY = "FPY_URL";

    private static final String INVOICEID = "invoiceid";

    /**
     * Same string as IMAGENUMBER. It serves both as the selected field of billimagemaintain and as
     * the invoice field copied into the map.
     */
    private static final String IMAGENO = "imagenumber";

    /**
     * Prefix of the cache key, e.g. client id "abc" gives "invoice_cloud_token_abc", so each
     * client id keeps its own token.
     */
    private static final String TOKEN_KEY = "invoice_cloud_token";

    /**
     * Passed as the expiry argument of CacheManager.put when a fresh token is stored.
     */
    private static final int EXPIRE_TIME = 129540;

    /**
     * One client shared by both send methods. createHttpClient builds it on first use, so proxy
     * settings are read only once per JVM.
     */
    private static CloseableHttpClient httpClient;

    // 校验重复发票
    private static String DUPLICATEFIELD="indexfield";

    /**
     * 从缓存里获取发票票云token
     * @return token
     */
    private static String getTokenFromCache(String clientId){
        String cacheKey = getTokenKey(clientId);
        // An empty or absent entry is treated as a cache miss by queryInvoiceResultFromFPY, which
        // then asks the token interface.
        String cacheToken = CacheManager.get("token", cacheKey);
        if(StringUtils.isNotEmpty(cacheToken)) {

            // The token itself is masked; only the full cache key is logged.
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("从缓存获取发票云token:%1$s, cacheKey:%2$s",
                    "IDIInvoicePiaoZoneHelper_2", "data-idi-core"), "******",
                    CacheManager.makeCacheKey("token", cacheKey)));
        }
        return cacheToken;
    }

    private static String getTokenKey(String clientId) {
        return TOKEN_KEY + '_' + clientId;
    }

    /**
     * Requests a token and caches it on success; any other outcome throws KDBizException. The
     * secret is never sent. Only the client id, the current millisecond timestamp and an MD5 sign
     * over clientId + clientSecret + timestamp go out, e.g. "a", "b" and "123" are signed as MD5
     * of "ab123".
     */
    public static String getTokenFromInterface(String url, String clientId, String clientSecret) {
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret)) {
            throw new KDBizException(ResManager.loadKDString("获取token失败，clientId或clientSecret为空",
                    "IDIInvoicePiaoZoneHelper_1", "data-idi-core"));
        }

        // The same timestamp string is both signed and sent, so the server can rebuild the sign
        // from the fields it receives.
        String timeStamp = String.valueOf(System.currentTimeMillis()); //当前系统时间的毫秒数
        String sign = IDIEncryptUtils.getMD5(clientId + clientSecret + timeStamp);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(CLIENT_ID, clientId);
        jsonObject.put(SIGN, sign);
        jsonObject.put(TIMESTAMP, timeStamp);
        String tokenUrl = url + TOKEN_URL;
        String paramJson = jsonObject.toJSONString();
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("获取token前--loginUrl:%1$s,jsonObject:%2$s",
                "IDIInvoicePiaoZoneHelper_3", "data-idi-core"), tokenUrl, paramJson));

        // The V1 sender also returns 403 bodies, so a rejected request still yields a JSON reply
        // whose errcode is checked below.
        String result = sendHttpsRequestByPostV1(tokenUrl, paramJson);
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("获取token后，token:%s",
                "IDIInvoicePiaoZoneHelper_4", "data-idi-core"), "******"));

        // A failed request gives no reply; it fails below like an error code.
        jsonObject = result == null ? new JSONObject() : JSONObject.parseObject(result);

        // Without an errcode, or with any value other than "0000", the method logs the reply and
        // throws.
        String errcode = jsonObject.getString("errcode");

        if (SUCCESS_CODE.equals(errcode)) {
            String token = jsonObject.getString("access_token");
            String cacheKey = getTokenKey(clientId);
            // Stored under the per-client key, so companies configured with different clients
            // never share a token.
            CacheManager.put("token", cacheKey, token, EXPIRE_TIME);
            SchemaExecutorLogger.info(String.format(ResManager.loadKDString("把token存入缓存, cacheKey:%s ",
                    "IDIInvoicePiaoZoneHelper_5", "data-idi-core"), CacheManager.makeCacheKey("token", cacheKey)));
            return token;
        }

        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("获取token失败--jsonObject:%s",
                "IDIInvoicePiaoZoneHelper_6", "data-idi-core"), jsonObject.toJSONString()));

        throw new KDBizException(ResManager.loadKDString("获取token失败", "IDIInvoicePiaoZoneHelper_0", "data-idi-core"));
    }

    /**
     * 查询发票票云返回发票数据
     * @param dynamicBillObj
     * @return
     * @throws Exception
     */
    public static List<DynamicObject>  queryInvoiceFromFPY(String url, DynamicObject dynamicBillObj, String costCompanyField) throws Exception {
        // The raw reply from the query step is handed to processInvoiceResult, which attaches the
        // bill's image number to each parsed invoice.
        String result = queryInvoiceResultFromFPY(url, dynamicBillObj,costCompanyField);
        return processInvoiceResult(result, dynamicBillObj);
    }
    public static  List<DynamicObject> processInvoiceResult(String dataText, DynamicObject dynamicBillObj) {
        // The image number is looked up once by the bill's primary key and attached to every
        // invoice parsed from this reply.
        String imageNumber = getImageNumber(dynamicBillObj.getPkValue().toString());
        return parseInvoiceResult(dataText, dynamicBillObj, imageNumber);
    }


    /**
     * Returns the raw reply text, or null when no bill is given. Throws when the bill has no
     * cost-bearing company in costCompanyField, when no invoice cloud config is found for that
     * company, or when the query request fails.
     */
    public static String queryInvoiceResultFromFPY(String url, DynamicObject dynamicBillObj,String costCompanyField) throws Exception {
        if (dynamicBillObj == null) {
            return null;
        }
        // Set when the token was just fetched, so a failing reply in that case does not trigger a
        // second token request.
        boolean hasGetTokenFromInterface = false;
        DynamicObject costCompanyObject = (DynamicObject)dynamicBillObj.get(costCompanyField);
        if (costCompanyObject == null) {
            throw new KDBizException(ResManager.loadKDString("找不到费用承担公司信息",
                    "IDIInvoicePiaoZoneHelper_16", "data-idi-core"));
        }
        SchemaExecutorLogger.info(ResManager.loadKDString("费用承担公司pkValue:%s",
                "IDIInvoicePiaoZoneHelper_11", "data-idi-core"), costCompanyObject.getPkValue());
        // The company id chooses the invoice cloud config row; the row must carry client_id and
        // client_secret for the toString calls below.
        DynamicObject resultObj = getInvoiceCloudConfig(costCompanyObject.getLong("id"));
        if (resultObj == null) {
            throw new KDBizException(ResManager.loadKDString("查不到费用承担公司的组织信息",
                    "IDIInvoicePiaoZoneHelper_12", "data-idi-core"));
        }
        String clientId = resultObj.get(CLIENT_ID).toString();
        String clientSecret = resultObj.get(CLIENT_SECRET).toString();
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("clientId:%1$s,clientSecret:%2$s",
                "IDIInvoicePiaoZoneHelper_7", "data-idi-core"), clientId, "******"));
        String token = getTokenFromCache(clientId);
        if (StringUtils.isEmpty(token)) {
            //调用接口重新获取token
            token = IDIInvoicePiaoZoneHelper.getTokenFromInterface(url, clientId, clientSecret);
            hasGetTokenFromInterface = true;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // The bill's entity type name and primary key form the expenseId, e.g. type "x" with pk 42
        // gives "x_42".
        String reimbursementId = stringBuilder.append(dynamicBillObj.getDynamicObjectType().getName())
                .append('_')
                .append(dynamicBillObj.getPkValue())
                .toString();
        // The token travels in the query string; the log line below writes the same url with the
        // token masked.
        String requestUrl = url + INVOICE_URL_TEST + token;
        JSONObject paramJson = new JSONObject();
        paramJson.put(EXPENSE_ID, reimbursementId);
        String param = paramJson.toJSONString();
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("url:%1$s,param:%2$s",
                "IDIInvoicePiaoZoneHelper_8", "data-idi-core"), url + INVOICE_URL_TEST + "******", param));
        String result = sendHttpsRequestByPostV1(requestUrl, param);
        // A null reply gives a null errorCode and skips the retry, then throws below.
        String errorCode = result == null ? null : JSONObject.parseObject(result).getString("errcode");
        // With a cached token, any errcode other than "0000" causes one new token to be fetched
        // and the query resent. Whatever that second reply holds is returned as is; a request
        // that failed (no reply) throws.
        if (!hasGetTokenFromInterface && result != null && !SUCCESS_CODE.equals(errorCode)){
            //调用接口重新获取token
            token = IDIInvoicePiaoZoneHelper.getTokenFromInterface(url, clientId, clientSecret);
            requestUrl = url + INVOICE_URL_TEST + token;
            // 重新查询
            result = sendHttpsRequestByPostV1(requestUrl, paramJson.toJSONString());
        }
        if (result == null) {
            throw new KDBizException(ResManager.loadKDString("查询发票失败", "IDIInvoicePiaoZoneHelper_17", "data-idi-core"));
        }
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("result:%s",
                "IDIInvoicePiaoZoneHelper_9", "data-idi-core"), result));
        return result;
    }

    private static DynamicObject getInvoiceCloudConfig(Long orgPk){
        // 校验配置维度
        DynamicObject config = null;
        // Reads the config pattern from er_stdconfig. Only a trimmed value of "2" takes the first
        // branch; a missing row, empty value or any other value queries er_bd_kdinvoicecloudcfg by
        // exact org.
        DynamicObject queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", "invoicecloud.configpattern")});
        boolean isGroup = false;
        if (queryOne != null) {
            String configParam = queryOne.getString("value");
            if (StringUtils.isNotEmpty(configParam) && "2".equals(configParam.trim())) {
                isGroup = true;
            }
        }

        if (isGroup) {
            // The first branch loads enabled er_bd_kdinvoicecloudcfgct rows visible to the org
            // through the base-data filter. It returns null when none are found.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", orgPk);
            QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct",
                    new QFilter[]{baseDataFilter, enableQFilter});
            if (configMap == null || configMap.isEmpty()) {
                return config;
            }
            Collection<DynamicObject> configs = configMap.values();
            // Orders candidates in three steps: rows whose createorg is the org come first, then
            // rows with ctrlstrategy "7", then the latest modifytime, with rows lacking one last.
            // For example, two rows from other orgs, both "7", modified at times T1 < T2 put the
            // T2 row first, and findFirst takes it.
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

                if (modifyDate2 == null && modifyDate1 == null) {
                    return 0;
                }
                if (modifyDate2 == null) {
                    return -1;
                }
                if (modifyDate1 == null) {
                    return 1;
                }
                // The arguments are reversed to sort newest first.
                return modifyDate2.compareTo(modifyDate1);

            }).findFirst().orElse(null);
        } else {
            QFilter filter = new QFilter("org", "=", orgPk);
            // This branch matches the org exactly, with enable given as the string "1". Only the
            // three named fields are selected.
            filter = filter.and(new QFilter("enable", "=", "1"));
            config = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg","client_id,client_secret,encrypt_key", new QFilter[]{filter});
        }

        return config;
    }


    /**
     * Returns the imagenumber from billimagemaintain for the bill id, or an empty string when no
     * row matches.
     */
    public static String getImageNumber(String billId) {
        DynamicObject bill = QueryServiceHelper.queryOne("billimagemaintain",
                IMAGENO, new QFilter[]{new QFilter("\r\n" + "billid", "=", billId)});
        if (bill == null) {
            return "";
        }
        return bill.getString(IMAGENO);
    }


    /**
     * 解析发票票云数据
     *
     * @param result
     * @param dynamicBillObj
     */
    public static List<DynamicObject> parseInvoiceResult(String result, DynamicObject dynamicBillObj, String imageNumber) {
        // Uses the bill's primary key as a string so each invoice's billid matches the key used
        // for the image number.
        return parseInvoiceResultByBillId(result, dynamicBillObj.getPkValue().toString(), imageNumber);
    }

    /**
     * Returns null in three cases: errcode is not "0000", "data" is missing, or "invoice" is
     * missing or empty. Otherwise it returns one idi_invoice object per array element in reply
     * order, so callers must handle null as well as a list.
     */
    public static List<DynamicObject> parseInvoiceResultByBillId(String result, String billId, String imageNumber) {
        JSONObject resultJson = JSONObject.parseObject(result);
        String errorCode = resultJson.getString("errcode");
        if (SUCCESS_CODE.equals(errorCode)) {
            JSONObject dataJson = resultJson.getJSONObject("data");

            if(dataJson == null ) {
                return null;
            }

            JSONArray invoiceJsonArray = dataJson.getJSONArray("invoice");
            if(invoiceJsonArray == null || invoiceJsonArray.isEmpty()) {
                return null;
            }
            List<DynamicObject> successInvoiceList = new ArrayList<>(invoiceJsonArray.size());
            for(int i = 0; i < invoiceJsonArray.size(); i ++) {
                DynamicObject invoiceObj = recognizeSuccessInvoiceByBillId(invoiceJsonArray.getJSONObject(i),
                        billId, imageNumber);
                // The duplicate key is built from the header entries, so it must run after
                // recognizeSuccessInvoiceByBillId has filled them.
                IDIInvoicePiaoZoneHelper.trainAndPlanInvoiceHandle(invoiceObj);
                successInvoiceList.add(invoiceObj);
            }
            return successInvoiceList;
        }
        return null;
    }

    public static String getFPYUrl(){
        // Reads the FPY_URL parameter through ParamFactory.
        return ParamFactory.getString(PARAM_FPY);
    }

    /**
     * Flattens each invoice into a map. The fixed fields go in first, then every header entry
     * under its lowercased key, and finally an "items" list of per-line maps when line entries
     * exist. A header key whose lowercase equals a fixed key, e.g. "invoiceNo" as "invoiceno",
     * replaces the value put above, and the appended check flag lands as "istrue".
     */
    public static List<Map<String, Object>> convertInvoiceMap(List<DynamicObject> invoiceList) {
        List<Map<String, Object>> values = new ArrayList<>(invoiceList.size());
        for(DynamicObject invoice: invoiceList) {
            Map<String, Object> invoiceMap = new HashMap<>();
            invoiceMap.put(INVOICEID, invoice.getPkValue());
            invoiceMap.put(INVOICENO, invoice.getString(INVOICENO));
            invoiceMap.put(IMAGENO, invoice.getString(IMAGENO));
            invoiceMap.put(IMAGEPAGE, invoice.getString(IMAGEPAGE));
            invoiceMap.put(INVOICECODE, invoice.getString(INVOICECODE));
            invoiceMap.put(INVOICETYPE, invoice.getString(INVOICETYPE));
            invoiceMap.put(DUPLICATEFIELD, invoice.getString(DUPLICATEFIELD));

            DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection(ENTRYKEYVALUE);
            for(DynamicObject entry: invoiceEntry) {
                // Header rows built by recognizeSuccessInvoiceByBillId always have a key, but any
                // row with a null invoicekey would throw here.
                invoiceMap.put(entry.getString(INVOICEKEY).toLowerCase(), entry.get(INVOICEVALUE));
            }

            DynamicObjectCollection entryEntityCollection = invoice.getDynamicObjectCollection("entryentity");
            if(CollectionUtils.isNotEmpty(entryEntityCollection)) {
                List<Map<String, Object>> itemList = new ArrayList<>(3);
                // Starts at -1 so the first entry, whose index is 0 or more, opens a row. A new
                // row map opens whenever the index changes, e.g. indices 0,0,1 give two item maps.
                // This relies on entries of one item being stored next to each other, as
                // recognizeSuccessInvoiceByBillId adds them.
                int rowIndex = -1;
                Map<String, Object> rowMap = new HashMap<>(15);
                for(DynamicObject dynamicObject : entryEntityCollection) {
                    int index = dynamicObject.getInt("invoiceentryindex");
                    if(rowIndex != index){
                        rowMap = new HashMap<>(15);
                        itemList.add(rowMap);
                        rowIndex = index;
                    }
                    String key = dynamicObject.getString("invoiceentrykey");
                    // 英文全改小写
                    key = key.toLowerCase(Locale.ENGLISH);
                    // An item's tax amount key (any case of "taxamount") is stored as
                    // "itemtaxamount"; all other item keys keep their lowercased name.
                    if("taxamount".equals(key)) {
                        key = "itemtaxamount";
                    }
                    Object value = dynamicObject.get("invoiceentryvalue");
                    rowMap.put(key, value);

                }
                invoiceMap.put("items", itemList);
            }
            values.add(invoiceMap);
        }
        return values;
    }

    /**
     * 处理查到的发票
     *
     * @param data 发票数据
     * @param billIdStr 单据id
     * @param imageNumber 影像号
     * @return 发票对象
     */
    public static DynamicObject recognizeSuccessInvoiceByBillId(JSONObject data, String billIdStr, String imageNumber) {
        // Builds a new idi_invoice for one invoice JSON object. Code, type and number default to
        // "" when absent, invoiceDate is stored as given (possibly null), and createtime is the
        // current time.
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject(INVOICEFORM);
        invoiceObj.set(BILLID, billIdStr);
        invoiceObj.set(IMAGENUMBER, imageNumber);
        invoiceObj.set(INVOICECODE, data.getString("invoiceCode") == null ? "" : data.getString("invoiceCode"));
        String invoiceDate = data.getString("invoiceDate");
        invoiceObj.set(INVOICEDATE, invoiceDate);
        String invoiceType = data.getString("invoiceType") == null ? "" : data.getString("invoiceType");
        invoiceObj.set(INVOICETYPE, invoiceType);
        invoiceObj.set(INVOICENO, data.getString("invoiceNo") == null ? "" : data.getString("invoiceNo"));
        invoiceObj.set(CREATETIME, new Date());
        // 处理查验 2 未查验到, 0查验到
        String checkStatus = data.getString("checkStatus");
        // The check flag is "0" only when checkStatus is "2"; any other value, including a missing
        // one, gives "1".
        String isTrue = "2".equals(checkStatus) ? "0" : "1";

        //解析明细发票数据
        JSONArray items = data.getJSONArray("items");
        if(items != null){
            DynamicObjectCollection entryentityCollection = invoiceObj.getDynamicObjectCollection("entryentity");
            DynamicObjectType entryentityType = entryentityCollection.getDynamicObjectType();
            // Each key/value of each item becomes its own entry row tagged with the item's
            // position. For example, items [{a:1,b:2},{a:3}] give three rows with indices 0, 0 and
            // 1, which convertInvoiceMap regroups into two maps.
            for(int i=0; i < items.size(); i++) {
                JSONObject ser = items.getJSONObject(i);
                Iterator<Map.Entry<String, Object>> iterator = ser.entrySet().iterator();
                while (iterator.hasNext()) {
                    DynamicObject entryEntity = new DynamicObject(entryentityType);
                    Map.Entry<String, Object> entry = iterator.next();
                    entryEntity.set("invoiceentrykey", entry.getKey());
                    entryEntity.set("invoiceentryvalue", entry.getValue());
                    entryEntity.set("invoiceentryindex", i);
                    entryentityCollection.add(entryEntity);
                }
            }
        }
        //解析发票头数据
        DynamicObjectCollection entryKeyValueCollection = invoiceObj.getDynamicObjectCollection(ENTRYKEYVALUE);
        DynamicObjectType entryKeyValueType = entryKeyValueCollection.getDynamicObjectType();
        // Every top-level field of the invoice becomes a header row with its raw value, including
        // the "items" array itself.
        Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject entryKeyValue = new DynamicObject(entryKeyValueType);
            Map.Entry<String, Object> entry = iterator.next();
            entryKeyValue.set(INVOICEKEY, entry.getKey());
            entryKeyValue.set(INVOICEVALUE, entry.getValue());
            entryKeyValueCollection.add(entryKeyValue);
        }
        // 把查验标记加入发票头里面
        DynamicObject entryKeyValue = new DynamicObject(entryKeyValueType);
        entryKeyValue.set(INVOICEKEY, "isTrue");
        entryKeyValue.set(INVOICEVALUE, isTrue);
        entryKeyValueCollection.add(entryKeyValue);

        return invoiceObj;
    }

    /**
     * 处理查到的发票
     *
     * @param data 发票数据
     * @param dynamicBillObj 单据对象
     * @param imageNumber 影像号
     * @return 发票对象
     */
    public static DynamicObject recognizeSuccessInvoice(JSONObject data, DynamicObject dynamicBillObj, String imageNumber) {
        // Delegates with the bill's primary key as the bill id.
        return recognizeSuccessInvoiceByBillId(data, dynamicBillObj.getPkValue().toString(), imageNumber);
    }

    /**
     * post请求（用于请求json格式的参数）
     * @param url
     * @param params
     * @return
     */
    public static String sendHttpsRequestByPost(String url, String params) {
        try{
            CloseableHttpClient httpClient = createHttpClient();

            // RequestConfig takes milliseconds. The connect and connection-pool waits share one
            // timeout; socket reads use the read timeout.
            int timeOut = ParamFactory.getTimeOut();
            int readOut = ParamFactory.getReadTimeOut();
            RequestConfig.Builder builder = RequestConfig.custom()
                    .setConnectTimeout(timeOut)
                    .setConnectionRequestTimeout(timeOut)
                    .setSocketTimeout(readOut);
            RequestConfig requestConfig = builder.build();

            HttpEntity reqFromEntity = new StringEntity(params, ContentType.APPLICATION_JSON);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(reqFromEntity);
            httpPost.setConfig(requestConfig);

            // The shared client is not closed here because later calls reuse it.
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            if(responseEntity==null) return null;
            // The body is read before the status check so that the error message can carry it.
            String resultStr = EntityUtils.toString(responseEntity);
            if(response.getStatusLine().getStatusCode() != 200) {
                String errorMessage = ResManager.loadKDString("发送消息失败:", "IDIInvoicePiaoZoneHelper_13", "data-idi-core");
                throw new KDBizException(errorMessage + resultStr);
            }
            return resultStr;
        } catch (Exception e1) {
            String errorMessage = ResManager.loadKDString("发送HTTP POST出错：", "IDIInvoicePiaoZoneHelper_14", "data-idi-core");
            SchemaExecutorLogger.error( errorMessage + e1.getMessage(), e1);
            return null;
        }
    }

    /**
     * post请求（用于请求json格式的参数）
     * @param url
     * @param params
     * @return
     */
    public static String sendHttpsRequestByPostV1(String url, String params) {
        try{
            CloseableHttpClient httpClient = createHttpClient();

            int timeOut = ParamFactory.getTimeOut();
            int readOut = ParamFactory.getReadTimeOut();

            RequestConfig.Builder builder = RequestConfig.custom()
                    .setConnectTimeout(timeOut)
                    .setConnectionRequestTimeout(timeOut)
                    .setSocketTimeout(readOut);
            RequestConfig requestConfig = builder.build();

            HttpEntity reqFromEntity = new StringEntity(params, ContentType.APPLICATION_JSON);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(reqFromEntity);
            httpPost.setConfig(requestConfig);

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            if(responseEntity==null) return null;
            String resultStr = EntityUtils.toString(responseEntity);
            if(response.getStatusLine().getStatusCode() != 200
                    && response.getStatusLine().getStatusCode() != 403) {
                String errorMessage = ResManager.loadKDString("发送消息失败:", "IDIInvoicePiaoZoneHelper_13", "data-idi-core");
                throw new KDBizException(errorMessage + resultStr);
            }
            return resultStr;
        } catch (Exception e1) {
            String errorMessage = ResManager.loadKDString("发送HTTP POST出错：", "IDIInvoicePiaoZoneHelper_14", "data-idi-core");
            SchemaExecutorLogger.error( errorMessage + e1.getMessage(), e1);
            return null;
        }
    }


    /**
     * Synchronized so that concurrent first calls build only one client. A non-empty httpProxy
     * value in er_stdconfig must be "host:port", e.g. "proxy:8080" gives host "proxy" and port
     * 8080. If the value is empty, the row is missing or the query fails, the https.proxyHost and
     * https.proxyPort system properties are used when both are set.
     */
    private static synchronized CloseableHttpClient createHttpClient() {
        if (httpClient == null) {
            HttpClientBuilder custom = HttpClients.custom();
            DynamicObject queryOne = null;
            try {
                queryOne = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", "httpProxy")});
            } catch (Exception e) {
                // A failed config query is logged and then handled like a missing row.
                SchemaExecutorLogger.error(e);
            }
            if (queryOne != null) {
                String httpProxy = queryOne.getString("value");
                if (StringUtils.isNotEmpty(httpProxy)) {
                    String[] values = httpProxy.trim().split(":");
                    if (values.length != 2) {
                        // This throw and any non-numeric port leave httpClient null. The calling
                        // send method catches the error and returns null, and the next call tries
                        // again.
                        throw new KDBizException(ResManager.loadKDString("er_stdconfig后台表中, httpProxy参数格式不对, 应当为: hostname:port",
                                "IDIInvoicePiaoZoneHelper_15", "data-idi-core"));
                    }
                    HttpHost proxy = new HttpHost(values[0], Integer.parseInt(values[1]));
                    custom.setProxy(proxy);
                } else {
                    // 尝试使用系统启动参数
                    String host = System.getProperty("https.proxyHost");
                    String port = System.getProperty("https.proxyPort");
                    if (StringUtils.isNotEmpty(host) && StringUtils.isNotEmpty(port)) {
                        HttpHost proxy = new HttpHost(host, Integer.parseInt(port));
                        custom.setProxy(proxy);
                    }
                }

            } else {
                // 尝试使用系统启动参数
                String host = System.getProperty("https.proxyHost");
                String port = System.getProperty("https.proxyPort");
                if (StringUtils.isNotEmpty(host) && StringUtils.isNotEmpty(port)) {
                    HttpHost proxy = new HttpHost(host, Integer.parseInt(port));
                    custom.setProxy(proxy);
                }
            }
            httpClient = custom.build();
        }
        return httpClient;
    }

    public static void trainAndPlanInvoiceHandle(DynamicObject invoiceData) {
        // Stores the key only when one was built, so invoices other than types "9" and "10" keep
        // their duplicate field untouched.
        String key = buildTrainAndPlanInvoiceKey(invoiceData);
        if(StringUtils.isNotEmpty(key)) {
            invoiceData.set(DUPLICATEFIELD,  key);
        }
    }

    /**
     * Collects the type's fields in array order and matches them case-insensitively against header
     * keys. Each non-empty value is appended as "field=value|", and the last pipe is dropped. For
     * example, type "9" with printingSequenceNo "P1", trainNum "G1" and an empty invoiceDate gives
     * "printingSequenceNo=P1|trainNum=G1".
     */
    public static String buildTrainAndPlanInvoiceKey(DynamicObject invoiceData) {
        // 只处理火车票及飞机行程单, 其它返回空串
        String invoiceType = invoiceData.getString(INVOICETYPE);
        if(StringUtils.isEmpty(invoiceType)
                || (!"9".equals(invoiceType) && !"10".equals(invoiceType))) {
            return "";
        }
        // 根据发票类型获取查重字段
        String[] fields = null;
        if("9".equals(invoiceType)) {
            fields = getTrainField();
        } else {
            fields = getPlanField();
        }
        // 获取字段及字段的值
        DynamicObjectCollection entryKeyValueCollection = invoiceData.getDynamicObjectCollection(ENTRYKEYVALUE);
        StringBuilder duplicateKey = new StringBuilder();

        for(String field: fields) {
            // Every header row matching the field is appended, so keys that differ only in case
            // each add a part.
            for(DynamicObject dynamicObject: entryKeyValueCollection) {
                String invoiceKey = dynamicObject.getString(INVOICEKEY);
                if(field.equalsIgnoreCase(invoiceKey)) {
                    if(StringUtils.isNotEmpty(dynamicObject.getString(INVOICEVALUE))) {
                        // The array's spelling of the field is written, not the header key's, so
                        // the key stays stable whatever case the reply uses.
                        duplicateKey.append(field).append('=').append(dynamicObject.getString(INVOICEVALUE)).append('|');
                    }
                }
            }
        }

        // Returns "" when no field had a value, which trainAndPlanInvoiceHandle treats as no key.
        return duplicateKey.length() > 0 ? duplicateKey.substring(0, duplicateKey.length() - 1) : "";
    }

    public static String[] getTrainField() {
        // Header fields used for the type "9" key, in this order.
        return  new String[] {"printingSequenceNo", "trainNum" ,"invoiceDate"};
    }

    public static String[] getPlanField() {
        // Header fields used for the type "10" key, in this order.
        return  new String[] {"electronicTicketNum", "customerIdentityNum" ,"printNum"};
    }
}
