/*
 * Sends JSON POST requests over Apache HttpClient and routes them through a proxy when one is
 * configured. sendHttpRequestByPost first calls queryProxyHost, which looks in the er_stdconfig
 * table and then at the JVM's https proxy properties. Each request builds and closes its own
 * client, so requests share no state.
 */
package kd.data.idi.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * <b>描述</b>：HTTP 调用工具
 **/
public class IDIHttpUtils {

    /**
     * The proxy for outgoing calls as {host, port}: the er_stdconfig value of key "httpProxy"
     * ("host:port"), else the system properties https.proxyHost and https.proxyPort; null when
     * neither is set.
     */
    public static String[] queryProxyHost() {
        DynamicObject config = null;
        // A failed lookup is only logged and counts as no table setting, so the system properties
        // are tried instead of the request failing.
        try {
            config = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", "httpProxy")});
        } catch (Exception e) {
            SchemaExecutorLogger.error(e);
        }
        String httpProxy = config == null ? null : config.getString("value");
        if (StringUtils.isNotEmpty(httpProxy)) {
            // The value is trimmed and split at every colon, so "proxy.local:8080" gives two
            // parts. A bare host, or a value with more colons such as an IPv6 address, gives
            // another count and is rejected.
            String[] values = httpProxy.trim().split(":");
            if (values.length != 2) {
                throw new KDBizException(ResManager.loadKDString("er_stdconfig后台表中, httpProxy参数格式不对, 应当为: hostname:port",
                        "IDIHttpUtils_0", "data-idi-core"));
            }
            return values;
        }
        // These are read only when the table has no value, and both must be non-empty; a host
        // without a port is ignored.
        String host = System.getProperty("https.proxyHost");
        String port = System.getProperty("https.proxyPort");
        if (StringUtils.isNotEmpty(host) && StringUtils.isNotEmpty(port)) {
            return new String[]{host, port};
        }
        return null;
    }

    /**
     * POSTs a JSON body and returns the reply body. Timeouts are in milliseconds. A status other
     * than 200 throws KDBizException with the reply; a failed connection throws IOException.
     */
    public static String sendHttpRequestByPost(String url, String json, int timeOut, int readOut) throws IOException {
        HttpClientBuilder builder = HttpClients.custom();
        String[] proxy = queryProxyHost();
        if (proxy != null) {
            // The port text is parsed here, so a port that is not a number fails with
            // NumberFormatException before any connection is made.
            builder.setProxy(new HttpHost(proxy[0], Integer.parseInt(proxy[1])));
        }
        // timeOut bounds both opening the connection and waiting for one from the pool; readOut
        // bounds each wait for data from the reply.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeOut)
                .setConnectionRequestTimeout(timeOut).setSocketTimeout(readOut).build();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(requestConfig);
        httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        // try-with-resources closes the response and then the client, so the connection is
        // released even when the status check below throws.
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(httpPost)) {
            // The body is read before the status is checked so that the error can carry it; a
            // reply without an entity gives null, which the message shows as "null".
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Only exactly 200 passes, so replies such as 201 or 204 also throw.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new KDBizException(ResManager.loadKDString("发送消息失败:", "IDIHttpUtils_1", "data-idi-core") + body);
            }
            return body;
        }
    }
}
