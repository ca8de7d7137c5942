package kd.data.idi.api.external;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.DateTimeFormula;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.api.external.impl.AbutmentParam;
import kd.data.idi.api.external.impl.UrlParam;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIHttpUtils;

/**
 * 外部API对接接口
 */
public interface IExternalApiAbutment<P extends AbutmentParam, T> {

    /**
     * 获取URL地址、商户秘钥等配置信息
     *
     * @param number           配置编码
     * @param additionalConfig 额外配置
     * @return 返回UrlParam
     */
    UrlParam getUrlParam(String number, AbutmentParam additionalConfig);

    /**
     * 对UrlParam进行校验
     *
     * @param urlParam UrlParam
     * @param p        p
     * @return 返回true/false
     */
    boolean validate(UrlParam urlParam, P p);

    /**
     * 获取token的服务接口地址
     *
     * @return 返回接口地址
     */
    String tokenService();

    /**
     * 获取token
     *
     * @param urlParam urlParam
     * @return 返回token
     */
    String getToken(UrlParam urlParam);

    /**
     * 获取缓存的token
     *
     * @param cacheKey cacheKey
     * @return 返回缓存的token
     */
    String getTokenFromCache(String cacheKey);

    /**
     * 生成缓存key
     *
     * @param fixKey 识别用
     * @return 返回key
     */
    String buildCacheKey(String fixKey);

    /**
     * API服务接口地址
     *
     * @return 返回URL
     */
    String apiService();

    /**
     * 调用API接口
     *
     * @param urlParam  urlParam
     * @param p p
     * @return 返回接口返回内容
     */
    String apiAction(UrlParam urlParam, P p);

    /**
     * 解析接口返回内容
     *
     * @param content    接口返回内容
     * @param p p
     * @return 返回解析结果
     */
    T parseResult(String content, P p);

    /**
     * 导入API
     *
     * @return 返回true/false
     */
    default boolean importAPI(String apiNumber) {
        // 导入前查询是否已存在该API，不存在才继续导入
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", new QFilter[]{new QFilter("number", "=", apiNumber)});
        // Imports only when no script with this number exists. Returns true for a fresh import and
        // false when one is already present, so callers can invoke it on every request.
        if (object == null) {
            //取得调用HTTP口的APIDTS
            String fileName = "resources/" + apiNumber + ".dts";
            // The file resources/<apiNumber>.dts must be reachable through this class's loader.
            // Only IOException is turned into KDBizException.
            try (InputStream in = this.getClass().getClassLoader().getResource(fileName).openStream()) {
                String jsonStr = NetUtil.readText(in);
                DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService",
                        "importResourceWithPattern", new Object[]{jsonStr, true});
                SchemaExecutorLogger.info("success for import api, [DATA-IDI] number:" + apiNumber);
                return true;
            } catch (IOException e) {
                DateTimeFormula.logger.error("[DATA-IDI] failed for import api ,error info：", e);
                throw new KDBizException(e, new ErrorCode("", ""), new Object[]{e.getMessage()});
            }
        }
        return false;
    }

    /**
     * 调用API
     *
     * @param apiNumber API编号
     * @param dataMap   数据
     * @param url       目标URL
     * @param timeOut   超时时间
     * @return 返回调用结果
     */
    default String iscInvoke(String apiNumber, String dataMap, String url, int timeOut) {
        // Defaults the body type to JSON in UTF-8. Form-encoded callers must use the five-argument
        // overload.
        return iscInvoke(apiNumber, dataMap, url, timeOut, "application/json;charset=UTF-8");
    }

    /**
     * 调用API
     *
     * @param apiNumber   API编号
     * @param dataMap     数据
     * @param url         目标URL
     * @param timeOut     超时时间
     * @param contentType contentType
     * @return 返回调用结果
     */
    default String iscInvoke(String apiNumber, String dataMap, String url, int timeOut, String contentType) {
        //入参,API 的Key是固定的，不可修改！！！！
        Map<String, Object> params = new HashMap<>(10);
        // The entry keys in paramMap are what the imported API script reads, so their spelling has
        // to match it.
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> cookiesMap = new HashMap<>();
        Map<String, Object> headersMap = new HashMap<>();
        headersMap.put("Content-Type", contentType);
        // A non-null result is read as host at index 0 and port at index 1.
        String[] proxyStr = IDIHttpUtils.queryProxyHost();
        String urlParam;
        if (proxyStr == null) {
            urlParam = url;
        } else {
            //=>前面是调用地址，后面是代理服务器地址
            urlParam = url + "=>" + proxyStr[0] + ':' + proxyStr[1];
        }
        //目标地址
        paramMap.put("url", urlParam);
        //HTTP请求方法：GET、POST、PUT、DELETE
        paramMap.put("method", "POST");
        // The request is always a POST. dataMap must already be encoded to match contentType.
        paramMap.put("charset", "utf-8");
        paramMap.put("data", dataMap);
        paramMap.put("cookies", cookiesMap);
        paramMap.put("headers", headersMap);
        paramMap.put("timeout", timeOut);
        params.put("paramMap", paramMap);
        //调用外部API服务
        String json = (String) DispatchServiceHelper.invokeExternalService("idi", apiNumber, params);
        //调用http API返回的结果JSON，根据结果进行其他业务处理
        return json;
    }
}
