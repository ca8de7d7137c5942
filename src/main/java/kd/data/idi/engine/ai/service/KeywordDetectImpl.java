/*
 * Sends a text and a keyword list to the remote AI sensitive-word endpoint and returns the string
 * list from the reply's result field. detect builds a parameter map and adds the trace, account
 * and tenant ids from ServerInfo. It posts the map as JSON to the host's sensitive-word path and
 * parses the body into the nested Result holder. An empty body gives an empty list; a null parse
 * or a non-zero code raises a business exception, and I/O failures are wrapped.
 */
package kd.data.idi.engine.ai.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.util.IDIJSONUtils;

public class KeywordDetectImpl implements IKeywordDetect {
    private static Log logger = LogFactory.getLog(KeywordDetectImpl.class);

    @Override
    public List<String> detect(String text, String modelId, List<String> keywords) {
        // Resolving the URL first means a missing host setting fails with a KDBizException before
        // any request work is done.
        String url = this.getServiceUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", modelId);
        // rebuildModel is always sent as the string "false", not a boolean.
        params.put("rebuildModel", "false");
        params.put("text", text);
        params.put("keywords", keywords);
        ServerInfo.addAILogParam(params);

        try {
            // This JSON string is used only for the log line; the post below is given the map
            // itself.
            String paramJson = IDIJSONUtils.toJsonString(params);
            logger.info("keyword detect params: " + paramJson);
            long start = System.currentTimeMillis();
            String resp = HttpClientUtils.postAppJson(url, new HashMap<>(), params);
            long end = System.currentTimeMillis();
            logger.info(String.format("keyword detect cost time: %sms", end - start));
            logger.info("keyword detect resp: " + resp);
            // An empty body counts as "no matches" and yields a new empty list instead of an
            // error.
            if (StringUtils.isEmpty(resp)) {
                return new ArrayList<>(1);
            }
            Result result = IDIJSONUtils.cast(resp, Result.class);
            // When nothing could be parsed, the raw body goes into the message; otherwise the
            // service's err text is used.
            if (result == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s",
                    "KeywordDetectImpl_0", "data-idi-core"), resp));
            }
            if (result.getCode() != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("敏感词检测失败,%s",
                    "KeywordDetectImpl_0", "data-idi-core"), result.err));
            }
            return result.result;
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("敏感词检测遇到问题",
                "KeywordDetectImpl_1", "data-idi-core")));
        }
    }

    private String getServiceUrl() {
        // The path is appended as is, so a host value ending in "/" produces a double slash before
        // the path.
        return ServerInfo.getAIHost() + "/intelligent_finance/sensitiveword";
    }

    /**
     * Mirrors the service reply: code 0 means success, err carries the failure text, and result
     * holds the returned strings.
     */
    protected static class Result {
        private int code;
        private String err;
        private List<String> result;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getErr() {
            return err;
        }

        public void setErr(String err) {
            this.err = err;
        }

        public List<String> getResult() {
            return result;
        }

        public void setResult(List<String> result) {
            this.result = result;
        }
    }
}
