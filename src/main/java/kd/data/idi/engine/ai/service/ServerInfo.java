/*
 * Holds settings shared by the AI service clients in this package. It reads the base host from a
 * JVM system property and adds the current request's trace, account and tenant ids to each
 * outgoing parameter map.
 */
package kd.data.idi.engine.ai.service;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

class ServerInfo {
    private static Log logger = LogFactory.getLog(ServerInfo.class);

    /**
     * Reads the property on every call, so a change takes effect without a restart. A null or
     * empty value throws instead of building a relative URL.
     */
    static String getAIHost() {
        String host = System.getProperty("ai.repeated_expense_service.url");
        logger.info("智能财务AI服务器地址: " + host);
        if (StringUtils.isEmpty(host)) {
            throw new KDBizException(ResManager.loadKDString("智能财务AI服务器地址没有配置", "ServerInfo_0", "data-idi-core"));
        }
        return host;
    }

    static void addAILogParam(Map<String, Object> paramMap) {
        // Dereferences the current RequestContext without a check, so one must be set. These keys
        // overwrite any same-named entries already in the map.
        RequestContext requestContext = RequestContext.get();
        paramMap.put("traceId", requestContext.getTraceId());
        paramMap.put("accountId", requestContext.getAccountId());
        paramMap.put("tenantId", requestContext.getTenantId());
    }
}
