/*
 * Builds signed, form-encoded POST requests to a courier tracking service whose endpoint and
 * credentials come from the enabled idi_api_config record numbered KDGJ. getOriginToken returns a
 * token from CacheManager, or fetches one through getToken and caches it. queryKuaidi then signs a
 * route query with that token and sends it. Signing sorts the parameters by key, wraps their
 * concatenation in the client secret and hashes it with a per-thread MD5 digest written as
 * uppercase hex. sendHttpRequest builds a new client for each call, using a TLS connection manager
 * for https, and shuts it down afterwards.
 */
package kd.data.idi.engine.courier.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 物流查询帮助类
 *
 */
@Deprecated
public class CourierLogisticsHelper {

    /**
     * One digest per thread, created lazily by getMdInst, so concurrent signing calls never share
     * a digest's state.
     */
    private static final ThreadLocal<MessageDigest> mdInst = new ThreadLocal<>();

    private static char[] hexDigits =
        {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static final String TOKENSERVICE = "/open/oauth/token";

    private static final String QUERYSERVICE = "/v7/open/api/routeQuery";

    /**
     * Cache key in the token region: getOriginToken reads and writes it, and queryKuaidi deletes
     * it before its retry.
     */
    private static final String TOKEN_KEY = "kuaidi";

    private static final String COMPANYNUM_SF = "shunfeng";

    private static final String CHARSET = "UTF-8";

    /**
     * Each returned row is one parameter entry of the config. url, app_key, secret and httpmethod
     * are rewritten for every row, so the last row's values remain. Each entry also adds its
     * paramname as a key with its paramtype as the value, which is where getToken's mobile lookup
     * finds its value. With no matching rows the map is empty.
     */
    public static Map<String, String> getUrlParam() {
        Map<String, String> map = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CourierLogisticsHelper.getUrlParam",
            "idi_api_config",
            "number,url,clientid,clientsecret,httpmethod,paramentryentity.paramname,paramentryentity.paramtype",
            new QFilter[] {new QFilter("number", "=", "KDGJ"), new QFilter("enable", "=", "1")}, null);) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    final String url = row.getString("url");
                    final String app_key = row.getString("clientid");
                    final String secret = row.getString("clientsecret");
                    final String method = row.getString("httpmethod");
                    final String mobileName = row.getString("paramentryentity.paramname");
                    final String mobile = row.getString("paramentryentity.paramtype");
                    map.put("url", url);
                    map.put("app_key", app_key);
                    map.put("secret", secret);
                    map.put("httpmethod", method);
                    map.put(mobileName, mobile);
                }
            }
        }
        return map;
    }

    public Map<String, Object> getSysParamTemplate(Map<String, String> urlParam) {
        Map<String, Object> sysMap = new HashMap<>();
        sysMap.put("app_key", urlParam.get("app_key"));
        sysMap.put("timestamp", System.currentTimeMillis());
        return sysMap;
    }

    /**
     * Requests a new access token and returns the raw response body. The TreeMap keeps keys
     * sorted, so buildSign signs it without copying and processParam emits the body in the same
     * order.
     */
    public static String getToken(Map<String, String> urlParam) throws Exception {
        Map<String, Object> requestParam = new TreeMap<>();
        requestParam.put("client_id", urlParam.get("app_key"));// 授权id
        requestParam.put("client_secret", urlParam.get("secret"));// 授权秘钥
        requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
        requestParam.put("grant_type", "client_credentials");
        requestParam.put("mobile", urlParam.get("mobile"));// mobile手机号
        // 获取签名信息
        String sign = buildSign(urlParam.get("secret"), requestParam);
        SchemaExecutorLogger.error("getToken, sign=" + sign);
        // Added only after hashing, so the sign value never takes part in its own signature.
        requestParam.put("sign", sign);
        // 转换参数类型以适合httpPost请求的url
        String paramStr = processParam(requestParam);

        // 拼装url
        String url = urlParam.get("url") + TOKENSERVICE;
        SchemaExecutorLogger.error("getToken, url=" + url);
        // 调用httpPost请求获取access token信息
        return sendHttpRequest(url, paramStr);
    }

    /**
     * On a cache miss it calls getToken and retries once when tokenProcess finds no access_token;
     * a second miss throws KDBizException. expires_in is parsed with Integer.parseInt as the cache
     * lifetime, so a missing or non-numeric value throws NumberFormatException after the token is
     * obtained.
     */
    public static String getOriginToken(Map<String, String> urlParam) throws Exception {
        String tokenStr = CacheManager.get("token", TOKEN_KEY);
        if (StringUtils.isEmpty(tokenStr)) {
            String content = getToken(urlParam);
            String[] token = tokenProcess(content);
            if (token == null) {
                // 重试一次，如果还是没有取到，报错
                content = getToken(urlParam);
                token = tokenProcess(content);
                if (token == null) {
                    throw new KDBizException(
                        ResManager.loadKDString("获取token失败，检查API参数是否正确", "CourierLogisticsHelper_0", "data-idi-core"));
                }
            }
            // Index 0 holds the access_token and index 1 the expires_in text, as laid out by
            // tokenProcess.
            int tokenIndex = 0;
            int expiresIndex = 1;
            tokenStr = token[tokenIndex];
            CacheManager.put("token", TOKEN_KEY, token[tokenIndex], Integer.parseInt(token[expiresIndex]));

        }
        return tokenStr;
    }

    /**
     * executorNum counts retries. With 0, a response containing 40018 deletes the cached token and
     * the method recurses with 1, which fetches a fresh token. If that response also contains
     * 40018, KDBizException is thrown. Any other response, empty included, is returned unchanged.
     */
    public static String queryKuaidi(Map<String, String> urlParam, String company, String orderId, String mobile,
        int executorNum) throws Exception {
        // 获取token,如果不存在，请求新的token
        String token = getOriginToken(urlParam);
        Map<String, Object> requestParam = new TreeMap<>();
        // 查询物流接口
        requestParam.put("app_key", urlParam.get("app_key"));// 鉴权的时候用
        requestParam.put("access_token", token);// 鉴权的时候用
        requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));// 鉴权的时候用

        JSONObject json = new JSONObject();
        json.put("kuaidi_com", company);
        json.put("kuaidi_num", orderId);
        // 顺丰需要参数mobile
        if (COMPANYNUM_SF.equals(company)) {
            json.put("mobile", mobile);
        }
        // The query fields travel as one JSON string under data, and that whole string is what
        // gets signed.
        requestParam.put("data", json.toJSONString());// 查询参数组成的字符串

        // 获取签名信息
        String sign = buildSign(urlParam.get("secret"), requestParam);
        SchemaExecutorLogger.error("queryKuaidi, sign=" + sign);
        requestParam.put("sign", sign);
        // 转换参数类型以适合httpPost请求的url
        String paramStr = processParam(requestParam);

        // 拼装url
        String url = urlParam.get("url") + QUERYSERVICE;
        SchemaExecutorLogger.error("queryKuaidi, url=" + url);
        // 调用httppost获取请求信息
        String content = sendHttpRequest(url, paramStr);
        SchemaExecutorLogger.error("queryKuaidi, content=" + content);

        if (StringUtils.isNotEmpty(content) && content.contains("40018")) {
            if (executorNum < 1) {
                // 缓存中的token 可能有问题
                CacheManager.del("token", TOKEN_KEY);
                return queryKuaidi(urlParam, company, orderId, mobile, ++executorNum);
            } else {
                // 抛出异常
                throw new KDBizException(
                    ResManager.loadKDString("参数access_token非法或过期，请重新查询", "CourierLogisticsHelper_1", "data-idi-core"));
            }
        }
        return content;
    }

    /**
     * Returns null for null or empty content, or when the JSON has no access_token key;
     * getOriginToken counts that as a failed attempt.
     */
    private static String[] tokenProcess(String content) {
        if (content != null && content.length() > 0) {
            JSONObject contentJson = JSONObject.parseObject(content);
            if (contentJson.containsKey("access_token")) {
                String expiresSecond = contentJson.getString("expires_in");
                return new String[] {contentJson.getString("access_token"), expiresSecond};
            }
        }
        return null;
    }

    /**
     * 发送http请求
     */
    public static String sendHttpRequest(String url, String paramStr) throws Exception {
        // Stays empty unless the status is 200 and an entity exists, so other statuses give
        // callers an empty string rather than an exception.
        String data = "";
        // The timeouts are set on the client's params, which wapperHttps passes to the https
        // client it builds.
        int timeOut = ParamFactory.getTimeOut();
        int readOut = ParamFactory.getReadTimeOut();

        HttpClient client = new SystemDefaultHttpClient();
        HttpParams httpParams = client.getParams();
        // 设置连接超时
        HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
        // 设置读取超时
        HttpConnectionParams.setSoTimeout(httpParams, readOut);

        // 实例化HttpPost
        HttpPost post = new HttpPost(url);
        URI uri = post.getURI();
        try {
            if ("https".equals(uri.getScheme())) {
                client = wapperHttps(client);
            }

            // processParam has already percent-encoded the body, so it is plain ASCII and the
            // entity's charset does not change it.
            StringEntity se = new StringEntity(paramStr, ContentType.APPLICATION_FORM_URLENCODED);
            // 设置ContentType(注:如果只是传普通参数的话,ContentType不一定非要用application/json)
            post.setEntity(se);
            // 执行请求操作，并拿到结果
            HttpResponse response = client.execute(post); // 按指定方式获取响应结果
            SchemaExecutorLogger.error("response = " + response);

            // 获取结果实体
            if (response.getStatusLine().getStatusCode() == 200) {
                // 按指定编码转换结果实体为String类型
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    data = EntityUtils.toString(resEntity, CHARSET);
                }
            } else {
                String errorMessage = ResManager.loadKDString("发送HTTP POST出错：", "CourierLogisticsHelper_2", "data-idi-core");
                SchemaExecutorLogger.error(errorMessage + response);
            }
        } catch (IOException | KeyManagementException | NoSuchAlgorithmException e) {
            SchemaExecutorLogger.error("Http postjson error", e);
            throw e;
        } finally {
            post.releaseConnection();
            client.getConnectionManager().shutdown();
        }
        return data;
    }

    /**
     * 使用SSL连接https
     * 
     * @param httpClient
     * @return
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public static HttpClient wapperHttps(HttpClient httpClient)
        throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // Builds a TLSv1.2 context that checks certificates with the JVM's default trust store
        // (factory init with a null KeyStore) and verifies hostnames with the browser-compatible
        // verifier. It registers this for https on port 443 in a new thread-safe connection
        // manager. Only the given client's params are reused. Each exception is logged and
        // rethrown unchanged.
        try {
            // 使用系统默认的信任管理器校验证书链
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore)null);
            ctx.init(null, new TrustManager[] {factory.getTrustManagers()[0]}, null);
            // 定义SSL的连接套接字工程类
            SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            // 注册SSL连接的套接字--https对应的端口为443
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new org.apache.http.conn.scheme.Scheme("https", 443, ssf));
            // 线程安全的连接管理器
            ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(registry);
            return new DefaultHttpClient(mgr, httpClient.getParams());
        } catch (NoSuchAlgorithmException e) {
            SchemaExecutorLogger.error("wapperHttps is error", e);
            throw e;
        } catch (KeyManagementException e) {
            SchemaExecutorLogger.error("wapperHttps is error", e);
            throw e;
        } catch (KeyStoreException e) {
            SchemaExecutorLogger.error("wapperHttps is error", e);
            throw e;
        }
    }

    /**
     * Later calls on the same thread reuse the instance; this works because encode ends with
     * digest(), which resets it.
     */
    public static MessageDigest getMdInst() throws NoSuchAlgorithmException {
        if (mdInst.get() == null) {
            try {
                mdInst.set(MessageDigest.getInstance("MD5"));
            } catch (NoSuchAlgorithmException e) {
                SchemaExecutorLogger.error("getMdInst error", e);
                throw e;
            }
        }
        return mdInst.get();
    }

    /**
     * Returns the MD5 of the UTF-8 bytes of s as 32 uppercase hex characters. For byte 0x9C
     * (signed -100), byte0 >>> 4 on the promoted int gives 0x0FFFFFF9, and & 0xf keeps 9; byte0 &
     * 0xf keeps C, giving "9C".
     */
    public static String encode(String s) throws Exception {
        try {
            // 返回实现指定摘要算法的 MessageDigest 对象
            byte[] btInput = s.getBytes("UTF-8");
            // 使用指定的字节更新摘要
            getMdInst().update(btInput);
            // 通过执行诸如填充之类的最终操作完成哈希计算
            byte[] md = getMdInst().digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            SchemaExecutorLogger.error("encode error", e);
            throw e;
        }

    }

    /**
     * 按参数生成签名
     * 
     * @param clientSecret
     * @param requestParam
     * @return
     * @throws Exception
     */
    public static String buildSign(String clientSecret, Map<String, Object> requestParam) throws Exception {
        // Hashes the secret, then each key directly followed by its value in ascending key order,
        // then the secret again. For secret S and {b=2, a=1}, encode receives "Sa1b2S". A
        // non-TreeMap input is copied first, so the order is always by key.
        Map<String, Object> paramsMap = null;
        /** 所有参数 按key排序 **/
        if (requestParam instanceof TreeMap) {
            paramsMap = requestParam;
        } else {
            paramsMap = new TreeMap<>();
            paramsMap.putAll(requestParam);
        }
        StringBuilder strBuffer = new StringBuilder(clientSecret);
        // 参数名和参数值连接后，得到拼装字符串
        Set<Map.Entry<String, Object>> entrySet = paramsMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            strBuffer.append(entry.getKey()).append(entry.getValue());
        }
        strBuffer.append(clientSecret);

        // 获取签名信息
        String paramStr = strBuffer.toString();
        return encode(paramStr);
    }

    /**
     * 对输入的参数进行转换
     * 
     * @param requestParam
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String processParam(Map<String, Object> requestParam) throws UnsupportedEncodingException {
        // Joins entries in the map's iteration order as name=value pairs, each URL-encoded in
        // UTF-8, and drops the trailing '&'; {a=1, b=x y} becomes a=1&b=x+y. A null value becomes
        // the text null. An empty map makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : requestParam.entrySet()) {
                String paramName = URLEncoder.encode(entry.getKey(), CHARSET);
                String paramValue = URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET);
                sb.append(paramName).append('=').append(paramValue).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            SchemaExecutorLogger.error("processParam error ", e);
            throw e;
        }
        return sb.substring(0, sb.length() - 1);
    }

}
