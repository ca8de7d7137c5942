/*
 * Holds the settings for calling an external interface: address, customer key, secret, request
 * method and extra string parameters, each set on its own through a setter.
 */
package kd.data.idi.api.external.impl;

import java.util.Map;

/**
 * 外部接口的对接配置：地址、商户标识、秘钥、请求方法和附加参数
 */
public class UrlParam {

    private String url;

    private String customerKey;

    private String secret;

    /**
     * Has a setter but no getter, so other classes cannot read it back.
     */
    private String requestMethod;

    /**
     * Null until setParamMap is called; the setter keeps the caller's map itself.
     */
    private Map<String, String> paramMap;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
