/*
 * Sends bill attachments to the lc recognition service and turns its callback into an
 * AIRecognizerResult. getUrlParam reads the endpoint, merchant code, secret and extra parameters
 * from the idi_api_config record and adds the callback URL, then validate checks them. apiAction
 * builds a signed request head and a body whose file contents are SM4-encrypted, posts it, and
 * caches the request number. When the service later calls back, parseResult reads the JSON. It
 * sorts each recognized document into success or error entries, converting values by the
 * template's field types.
 */
package kd.data.idi.api.external.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.data.attachment.AttachmentFieldTypeEnum;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.attachment.AIRecognizerErrorInfo;
import kd.data.idi.engine.attachment.AIRecognizerResult;
import kd.data.idi.engine.attachment.AIRecognizerSuccessInfo;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;
import kd.data.idi.util.IDIEncryptUtils;
import kd.data.idi.util.IDIJSONUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * lc 第三方识别中台
 */
public class LCAttachmentApiAbutmentImpl implements IExternalApiAbutment<LCAttachmentParam, AIRecognizerResult> {

    private static final Log logger = LogFactory.getLog(LCAttachmentApiAbutmentImpl.class);

    /**
     * Key in the configured parameter map that holds the project code; it goes into the request
     * head and its signature, and validate rejects a missing value.
     */
    private static final String KEY_PROJECTCODE = "projectCode";

    /**
     * Key in the configured parameter map that holds the key used by RequestBody.convert to
     * SM4-encrypt each file's Base64 content.
     */
    private static final String KEY_FILESECRET = "fileSecret";

    /**
     * Number of the openapi_customapi record whose URL format is the callback endpoint sent to the
     * service.
     */
    private static final String OPENAPINUMBER = "callback/attachment";

    /**
     * Key under which getUrlParam stores the built callback URL in the parameter map; apiAction
     * sends it as the request body's callback.
     */
    private static final String KEY_CALLBACKURL = "callbackurl";

    /**
     * Matches only positive whole numbers without a leading zero, such as "1234"; "0", "012" and
     * "12.50" do not match.
     */
    private static final Pattern pattern = Pattern.compile("^[1-9]\\d*$");

    /**
     * 获取配置信息
     */
    @Override
    public UrlParam getUrlParam(String number, AbutmentParam additionalConfig) {
        // The query joins each config record with its parameter entry rows, so one record yields
        // one row per entry. The url, client and method columns repeat on every row, and the last
        // row's values are kept. If no enabled record matches, all four stay null and validate
        // later rejects the empty url.
        UrlParam urlParam = new UrlParam();
        Map<String, String> map = new HashMap<>();
        String url = null;
        String merchantCode = null;
        String merchantSecret = null;
        String method = null;
        //获取url地址，商户号，商户密钥
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("LCAttachmentHelper.getUrlParam",
                "idi_api_config", "number,url,clientid,clientsecret,httpmethod,paramentryentity.paramname,paramentryentity.paramtype",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")}, null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    url = row.getString("url");
                    merchantCode = row.getString("clientid");
                    merchantSecret = row.getString("clientsecret");
                    method = row.getString("httpmethod");
                    String paramName = row.getString("paramentryentity.paramname");
                    String paramValue = row.getString("paramentryentity.paramtype");
                    // The paramtype column of each entry row is stored as the parameter's value,
                    // keyed by its paramname.
                    map.put(paramName, paramValue);
                }
            }
        }
        urlParam.setUrl(url);
        urlParam.setCustomerKey(merchantCode);
        urlParam.setSecret(merchantSecret);
        urlParam.setRequestMethod(method);
        urlParam.setParamMap(map);
        // Added after setParamMap on the same map object, so the callback URL is inserted into the
        // map that was just set. getCallbackUrl throws if the open API record is missing, which
        // makes the whole lookup fail.
        map.put(KEY_CALLBACKURL, getCallbackUrl());
        return urlParam;
    }

    /**
     * Builds the absolute callback address as domain context URL + "/kapi" + the record's
     * urlformat + "?accountId=" + current account id. For a urlformat of "/v2/cb" and account 42
     * the result ends in "/kapi/v2/cb?accountId=42".
     */
    public static String getCallbackUrl() {
        QFilter[] filters = {new QFilter("number", "=", OPENAPINUMBER)};
        DynamicObject openApiObj = QueryServiceHelper.queryOne("openapi_customapi", "id,urlformat", filters);
        if (openApiObj == null) {
            throw new KDBizException("not have callback url");
        }
        String serviceurl = openApiObj.getString("urlformat");
        String urlCosmic = UrlService.getDomainContextUrl();
        String preUrl = "/kapi" + serviceurl;
        RequestContext rc = RequestContext.get();

        return urlCosmic + preUrl + "?accountId=" + rc.getAccountId();
    }


    /**
     * Checks the config and the request parameters in order and throws a KDBizException naming the
     * first missing item. It never returns normally with true; apiAction ignores the returned
     * value and relies only on the exceptions.
     */
    @Override
    public boolean validate(UrlParam urlParam, LCAttachmentParam lcAttachmentParam) {
        logger.info("LcAttachmentApiAbutmentImpl-UrlParam：" + urlParam);
        if (urlParam == null) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam is null");
        }
        if (StringUtils.isEmpty(urlParam.getUrl())) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.url is null");
        }
        if (StringUtils.isEmpty(urlParam.getCustomerKey())) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.client_id is null");
        }
        if (StringUtils.isEmpty(urlParam.getSecret())) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.client_secret is null");
        }
        Map<String, String> paramMap = urlParam.getParamMap();
        if (paramMap == null || paramMap.isEmpty()) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.paramMap is null");
        }
        if (StringUtils.isEmpty(paramMap.get(KEY_PROJECTCODE))) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.paramMap.projectCode is null");
        }
        if (StringUtils.isEmpty(paramMap.get(KEY_FILESECRET))) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.paramMap.fileSecret is null");
        }
        if (StringUtils.isEmpty(paramMap.get(KEY_CALLBACKURL))) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-UrlParam.callbackurl is null");
        }
        if (lcAttachmentParam == null) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam is null");
        }

        if (StringUtils.isEmpty(lcAttachmentParam.getBillName())) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.billName is null");
        }
        if (StringUtils.isEmpty(lcAttachmentParam.getBillNo())) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.billNo is null");
        }
        if (lcAttachmentParam.getTemplate() == null) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.template is null");
        }
        Map<String, List<String>> zmcFilterConditionMap = lcAttachmentParam.getZmcFilterCondition();
        if (zmcFilterConditionMap == null || zmcFilterConditionMap.isEmpty()) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.zmcFilterCondition is null");
        }
        // Keys may map to empty lists, but a null list is rejected, naming the key.
        zmcFilterConditionMap.forEach((key, value) -> {
            if (value == null) {
                throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.zmcFilterCondition." + key + " is null");
            }
        });
        if (CollectionUtils.isEmpty(lcAttachmentParam.getAttachmentList())) {
            throw new KDBizException("LcAttachmentApiAbutmentImpl-lcAttachmentParam.attachmentList is null");
        }
        return false;
    }

    /**
     * 第三方无需token，返回空
     */
    @Override
    public String tokenService() {
        return null;
    }

    /**
     * 第三方无需token，返回空
     */
    @Override
    public String getToken(UrlParam urlParam) {
        return null;
    }

    /**
     * Returns null like the other token methods: the service needs no token, so nothing is cached.
     */
    @Override
    public String getTokenFromCache(String cacheKey) {
        return null;
    }

    /**
     * 第三方没有授权,直接传空，返回lc常量
     */
    @Override
    public String buildCacheKey(String fixKey) {
        return "lc";
    }

    /**
     * 附件识别通知接口地址
     */
    @Override
    public String apiService() {
        return "/api-jindie/ifs/audit/notify";
    }


    /**
     * Validates first, so every map lookup below can assume the project code, file key and
     * callback URL are present. Returns the request number that the callback will carry back, or
     * throws with the service's message.
     */
    @Override
    public String apiAction(UrlParam urlParam, LCAttachmentParam lcAttachmentParam) {
        validate(urlParam, lcAttachmentParam);
        Map<String, Object> paramMap = new HashMap<>(4);
        String requestNo = lcAttachmentParam.getRequestNo();
        logger.info("[DATA-IDI] ApiAction requestNo:" + requestNo);
        // A request number of the literal text "null" is treated like an empty one and replaced by
        // the current trace id, so every request is still sent with an identifier.
        if (StringUtils.isEmpty(requestNo) || "null".equalsIgnoreCase(requestNo)) {
            requestNo = RequestContext.get().getTraceId();
            logger.info(String.format("[DATA-IDI] ApiAction -- reset requestNo to RequestContext.get().getTraceId()：%s!", requestNo));
        }
        String url = urlParam.getUrl();
        // The configured url is only the base; the notify path from apiService is appended to it.
        url += apiService();
        logger.info("[DATA-IDI] ApiAction lc url :" + url);

        Map<String, String> urlParamMap = urlParam.getParamMap();
        // 组装requestHead请求参数的json串
        RequestHead rh = new RequestHead(urlParam.getCustomerKey(), urlParamMap.get(KEY_PROJECTCODE), urlParam.getSecret(), requestNo);
        // Cleared after the constructor has already put the secret into the sign, so the signature
        // covers it while the request head itself carries no secret value.
        rh.merchantSecret = null;
        paramMap.put("requestHead", rh);

        // Each attachment becomes a three-entry map; every file is read to Base64 and encrypted
        // here, before sending.
        List<Map<String, String>> attachmentList = lcAttachmentParam.getAttachmentList().stream().map(att -> {
            return RequestBody.convert(att, urlParamMap.get(KEY_FILESECRET));
        }).collect(Collectors.toList());

        RequestBody rb = new RequestBody(lcAttachmentParam.getBillNo(), lcAttachmentParam.getBillName(),
                urlParamMap.get(KEY_CALLBACKURL), lcAttachmentParam.getZmcFilterCondition(), attachmentList);
        paramMap.put("requestBody", rb);
        String paramJson = IDIJSONUtils.toJsonString(paramMap);
        logger.info("[DATA-IDI] ApiAction lc param :" + paramJson);
        // 获取超时时间
        int timeOut = ParamFactory.getTimeOut();
        // 请求接口
        String number = "data-idi-lc";
        // The call goes through the interface's importAPI and iscInvoke under the fixed number
        // "data-idi-lc", with the configured timeout; the reply is used as a JSON string.
        importAPI(number);
        String result = iscInvoke(number, paramJson, url, timeOut);
        logger.info("[DATA-IDI] ApiAction lc result :" + result);

        // A reply that carries a success field is the refusal format, checked before the accepted
        // format is read.
        if (JSONObject.parseObject(result).containsKey("success")) {
            // 返回含success字段时视为失败，抛出其message
            Map signValidateResult = IDIJSONUtils.cast(result, Map.class);
            throw new KDBizException(String.valueOf(signValidateResult.get("message")));
        }
        // 调用结构解析
        JSONObject resultJson = JSONObject.parseObject(result);
        // Only the text "200" in errorCode counts as accepted; any other value throws with
        // errorMsg.
        if ("200".equals(resultJson.getString("errorCode"))) {
            // lc支持回调，需要缓存一下
            String cacheKey = this.buildCacheKey(urlParam.getCustomerKey());
            // Stored under the constant key from buildCacheKey, with the request number as both
            // field and value, so a later callback can find its pending request.
            CacheManager.put(cacheKey, requestNo, requestNo, 10 * 60);
            return requestNo;

        } else {
            throw new KDBizException(resultJson.getString("errorMsg"));
        }
    }

    /**
     * Reads the callback JSON: requestNo becomes the request id and result becomes the error code.
     * An unparsable content throws, and a null parse returns an empty result. Field types for the
     * template come from idi_attachmentfield records whose group is the template id, as a
     * number-to-fieldtype map used when an entry sends no type.
     */
    @Override
    public AIRecognizerResult parseResult(String content, LCAttachmentParam lcAttachmentParam) {
        AIRecognizerResult result = new AIRecognizerResult();
        JSONObject lcResult;
        try {
            lcResult = JSON.parseObject(content);
        } catch (Exception e) {
            logger.error(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl paresLC error!content:%s, lcAttachmentParam:%s", content, lcAttachmentParam));
            throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
        }
        if (lcResult == null) {
            logger.error(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl lcResult is null!content:%s, lcAttachmentParam:%s", content, lcAttachmentParam));
            return result;
        }
        String passStatus = lcResult.getString("result");
        result.setRequestId(lcResult.getString("requestNo"));
        result.setErrorCode(passStatus);
        // Any status other than "PASS" copies failReason into the description; the data part is
        // still read afterwards.
        if (!"PASS".equals(passStatus)) {
            result.setDescription(lcResult.getString("failReason"));
        }
        JSONObject successJson = lcResult.getJSONObject("data");
        Map<String, String> fieldAndTypeMap = new HashMap<>(16);
        QFilter idFilter = new QFilter("group", "=", lcAttachmentParam.getTemplate().getId());
        Map<Object, DynamicObject> fieldAndTypeDynamic = BusinessDataServiceHelper.loadFromCache("idi_attachmentfield", "number,fieldtype", idFilter.toArray(), null);
        // A template with no field records leaves the map empty, so values without their own
        // fieldType are kept unconverted.
        if (fieldAndTypeDynamic != null && !fieldAndTypeDynamic.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : fieldAndTypeDynamic.entrySet()) {
                DynamicObject dynamicObj = entry.getValue();
                fieldAndTypeMap.put(dynamicObj.getString("number"), dynamicObj.getString("fieldtype"));
            }
            logger.info(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl fieldAndTypeMap : %s", JSON.toJSONString(fieldAndTypeMap)));
        }
        // Invoices are parsed before other documents, so their success and error entries come
        // first in the result. A callback without data (a failed recognition) has none of either.
        if (successJson == null) {
            return result;
        }
        JSONArray invoiceArray = successJson.getJSONArray("invoices");
        //解析发票
        parseSuccessData(invoiceArray, lcAttachmentParam, result, fieldAndTypeMap);
        JSONArray otherArray = successJson.getJSONArray("others");
        //解析其他单据
        parseSuccessData(otherArray, lcAttachmentParam, result, fieldAndTypeMap);

        logger.info(String.format("[DATA-IDI] LCAttachmentApiAbutmentImpl paresLC success!AIRecognizerResult:%s", JSON.toJSONString(result)));
        return result;
    }

    /**
     * 解析回调识别结果
     */
    private void parseSuccessData(JSONArray invoiceArray, LCAttachmentParam lcAttachmentParam, AIRecognizerResult result, Map<String, String> fieldAndTypeMap) {
        int size = invoiceArray == null ? 0 : invoiceArray.size();
        for (int index = 0; index < size; ++index) {
            JSONObject invoiceData = invoiceArray.getJSONObject(index);
            String fileName = invoiceData.getString("fileSourceKey");
            String templateNumber = invoiceData.getString("voucherCode");
            if (lcAttachmentParam.getTemplate().getNumber().equals(templateNumber)) {
                AITemplate templateObj = lcAttachmentParam.getTemplate();
                JSONObject dataJSON = invoiceData.getJSONObject("detail");
                Set<String> fieldSet = dataJSON.keySet();
                Map<String, Object> dataDetailMap = new HashMap<>(fieldSet.size());
                Map<String, Object> recognitionDataMap = new HashMap<>(fieldSet.size());
                for (String field : fieldSet) {
                    JSONObject valueJson = dataJSON.getJSONObject(field);
                    Object value = valueJson.get("value");
                    String valueStr=String.valueOf(value);
                    //处理子表
                    if (valueStr.startsWith("[{")) {
                        JSONArray tableValueArray = valueJson.getJSONArray("value");
                        int tableSize = tableValueArray.size();

                        List<Map<String, Object>> rowDataList = new ArrayList<>(tableSize);
                        List<Map<String, Object>> rowConfidenceDataList = new ArrayList<>(tableSize);

                        // Each table row becomes two maps, one of formatted values and one of
                        // confidences. The two lists are filled in the same order, so row i of one
                        // matches row i of the other.
                        for (int i = 0; i < tableSize; i++) {
                            JSONObject rowJson = tableValueArray.getJSONObject(i);
                            Set<String> subFieldSet = rowJson.keySet();
                            Map<String, Object> rowDataMap = new HashMap<>(subFieldSet.size());
                            Map<String, Object> rowConfidenceDataMap = new HashMap<>(subFieldSet.size());

                            for (String subField : subFieldSet) {
                                JSONObject subValueJson = rowJson.getJSONObject(subField);
                                // The fallback type from the template map is looked up by the
                                // sub-field name, which the table's fields are stored under.
                                AttachmentFieldTypeEnum fieldTypeEnum = getFieldType(subField, subValueJson.get("fieldType"), fieldAndTypeMap);
                                Object formatValue = getValueByFieldType(fieldTypeEnum, subValueJson.get("value"));
                                rowDataMap.put(subField, formatValue);
                                // Confidence is kept as the BigDecimal the service sent, or null
                                // if the sub-field has none.
                                BigDecimal subConfidence = subValueJson.getBigDecimal("confidence");
                                rowConfidenceDataMap.put(subField, subConfidence);
                            }

                            rowDataList.add(rowDataMap);
                            rowConfidenceDataList.add(rowConfidenceDataMap);
                        }
                        dataDetailMap.put(field, rowDataList);
                        recognitionDataMap.put(field, rowConfidenceDataList);
                    } else {
                        //处理单据
                        AttachmentFieldTypeEnum fieldTypeEnum = getFieldType(field, valueJson.get("fieldType"), fieldAndTypeMap);
                        Object formatValue = getValueByFieldType(fieldTypeEnum, value);
                        dataDetailMap.put(field, formatValue);
                        BigDecimal confidence = valueJson.getBigDecimal("confidence");
                        recognitionDataMap.put(field, confidence);
                    }

                }

                AIRecognizerSuccessInfo successInfo = new AIRecognizerSuccessInfo(fileName, templateObj, recognitionDataMap, dataDetailMap);
                result.addSuccessInfo(successInfo);
            } else {
                // The error entry names the voucherCode the service reported, wrapped in a
                // non-custom template, so the caller can see which template was recognized instead
                // of the expected one.
                AITemplate templateObj = new AITemplate();
                templateObj.setCustomTemplate(false);
                templateObj.setNumber(templateNumber);

                AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
                errorInfo.setFileName(fileName);
                errorInfo.setTemplate(templateObj);
                errorInfo.setErrorCode("lc404");
                errorInfo.setDescription(ResManager.loadKDString("识别失败，模板不匹配", "LCAttachmentApiAbutmentImpl_0", "data-idi-core"));
                result.addErrorInfo(errorInfo);
            }
        }

    }


    /**
     * Request head that is serialized into the request JSON through its getters. The timestamp and
     * sign are fixed at construction, so the sign covers the values given to the constructor even
     * if a field is changed later.
     */
    private static class RequestHead implements Serializable {

        private String merchantCode;

        private String projectCode;

        private String merchantSecret;

        private String requestNo;

        private String timestamp;

        private String sign;

        public RequestHead(String merchantCode, String projectCode, String merchantSecret, String requestNo) {
            this.merchantCode = merchantCode;
            this.projectCode = projectCode;
            this.merchantSecret = merchantSecret;
            this.requestNo = requestNo;
            this.timestamp = String.valueOf(System.currentTimeMillis());
            this.sign = createSign();
        }

        /**
         * MD5 hex of the fields joined as
         * "merchantCode=A&merchantSecret=S&projectCode=P&requestNo=R&timestamp=T", keys in
         * alphabetical order. A null field is appended as the text "null".
         */
        protected final String createSign() {
            StringBuilder sb = new StringBuilder();
            sb.append("merchantCode=").append(this.merchantCode)
                    .append("&merchantSecret=").append(this.merchantSecret)
                    .append("&projectCode=").append(this.projectCode)
                    .append("&requestNo=").append(this.requestNo)
                    .append("&timestamp=").append(this.timestamp);
            String signStr = sb.toString();
            return DigestUtils.md5Hex(signStr);
        }

        public String getMerchantCode() {
            return merchantCode;
        }

        public String getProjectCode() {
            return projectCode;
        }

        public String getMerchantSecret() {
            return merchantSecret;
        }

        public String getRequestNo() {
            return requestNo;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }
    }

    /**
     * Request body serialized into the request JSON through its getters: bill identity, callback
     * URL, filter conditions and the converted attachments.
     */
    private static class RequestBody implements Serializable {

        private String billNo;

        private String billName;

        private String callback;

        private Map<String, List<String>> zmcFilterCondition;

        private List<Map<String, String>> attachmentInfo;

        public RequestBody(String billNo, String billName, String callback, Map<String, List<String>> zmcFilterCondition, List<Map<String, String>> attachmentInfo) {
            this.billNo = billNo;
            this.billName = billName;
            this.callback = callback;
            this.zmcFilterCondition = zmcFilterCondition;
            this.attachmentInfo = attachmentInfo;
        }

        public String getBillNo() {
            return billNo;
        }

        public String getBillName() {
            return billName;
        }

        public String getCallback() {
            return callback;
        }

        public Map<String, List<String>> getZmcFilterCondition() {
            return zmcFilterCondition;
        }

        public List<Map<String, String>> getAttachmentInfo() {
            return attachmentInfo;
        }

        /**
         * The file name serves as the file's identifier, and the encrypted Base64 content is sent
         * under attachmentUrl rather than a link. The service reports results back by
         * fileSourceKey, which parseSuccessData uses as the file name.
         */
        public static Map<String, String> convert(Attachment attachment, String fileSecret) {
            Map<String, String> map = new HashMap<>(3);
            // 单据唯一标示 这里使用文件名
            map.put("fileOnlySign", attachment.getFileName());
            String fileContent = attachment.toBase64();
            // 文件加密
            map.put("attachmentUrl", IDIEncryptUtils.getSM4(fileContent, fileSecret));
            map.put("fileType", attachment.getFileType());
            return map;
        }
    }

    /**
     * String.valueOf turns a null type into the text "null", so the null test comes first. Only a
     * null or empty type falls back to the template map. The text is then turned into an
     * AttachmentFieldTypeEnum by convertFieldType.
     */
    private AttachmentFieldTypeEnum getFieldType(String field, Object fieldTypeObj, Map<String, String> fieldTypeMap) {
        String fieldType = String.valueOf(fieldTypeObj);
        if (fieldTypeObj == null || StringUtils.isEmpty(fieldType)) {
            fieldType = fieldTypeMap.get(field);
        }
        return AttachmentFieldTypeEnum.convertFieldType(fieldType);
    }

    /**
     * Converts a recognized value according to its field type; with no type, or a type other than
     * Boolean, Date or BigDecimal, the value is returned unchanged. A date that cannot be parsed
     * is logged and the original value is returned.
     */
    private Object getValueByFieldType(AttachmentFieldTypeEnum fieldTypeEnum, Object originValue) {
        if (fieldTypeEnum == null) {
            return originValue;
        }
        try {
            String originValueStr = String.valueOf(originValue);
            boolean originValueEmpty = originValue == null || StringUtils.isEmpty(originValueStr);
            switch (fieldTypeEnum) {
                case Boolean:
                    // Only the texts "1" and "0" become booleans; anything else, such as "true",
                    // is returned as received.
                    if ("1".equals(originValueStr)) {
                        return Boolean.TRUE;
                    } else if ("0".equals(originValueStr)) {
                        return Boolean.FALSE;
                    }
                    return originValue;
                case Date:
                    if (originValueEmpty) {
                        return originValue;
                    }
                    // Slashes and vertical bars are rewritten as dashes first, so all three
                    // separators reach the same formats.
                    if (originValueStr.contains("/")) {
                        originValueStr = originValueStr.replaceAll("/", "-");
                    }
                    if (originValueStr.contains("|")) {
                        originValueStr = originValueStr.replaceAll("\\|", "-");
                    }
                    // The format is chosen by length: up to 10 characters is parsed as a date, up
                    // to 19 as date and time.
                    if (originValueStr.length() <= "yyyy-MM-dd".length()) {
                        return new SimpleDateFormat("yyyy-MM-dd").parse(originValueStr);
                    } else if (originValueStr.length() <= "yyyy-MM-dd HH:mm:ss".length()) {
                        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(originValueStr);
                    }
                case BigDecimal:
                    if (originValueEmpty) {
                        // An empty amount becomes 0.00 rather than null.
                        return new BigDecimal("0.00");
                    }

                    if (!pattern.matcher(originValueStr).matches()) {
                        return originValue;
                    }

                    // Scale 2 with FLOOR, so "1234" becomes 1234.00; decimals never get here,
                    // because they fail the pattern and are returned as received.
                    return new BigDecimal(originValueStr).setScale(2, RoundingMode.FLOOR);
                default:
                    return originValue;
            }
        } catch (ParseException ex) {
            logger.error("attachment template getValueByFieldType error", ex);
            return originValue;
        }
    }
}
