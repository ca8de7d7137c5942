package kd.data.idi.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * <b>描述</b>：HTTP 调用工具
 **/
public class IDIHttpUtils {

    /**
     * POSTs a JSON body and returns the reply body. Timeouts are in milliseconds. A status other
     * than 200 throws KDBizException with the reply; a failed connection throws IOException.
     */
    public static String sendHttpRequestByPost(String url, String json, int timeOut, int readOut) throws IOException {
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeOut)
                .setConnectionRequestTimeout(timeOut).setSocketTimeout(readOut).build();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(requestConfig);
        httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(httpPost)) {
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new KDBizException(ResManager.loadKDString("发送消息失败:", "IDIHttpUtils_1", "data-idi-core") + body);
            }
            return body;
        }
    }
}
