/*
 * Asks the remote AI service which entries of a text list resemble a given text and returns the
 * integer list from its reply. textSimilar posts the text, the list and the trace fields from
 * ServerInfo as JSON to the host's repeat-expense path. It parses the reply into SimilarTextResult
 * and checks its code before returning the list.
 */
package kd.data.idi.engine.ai.service;

import com.alibaba.fastjson.JSONException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.data.idi.util.IDIJSONUtils;

public class SimilarServiceImpl implements ISimilarService {
    private static Log logger = LogFactory.getLog(SimilarServiceImpl.class);

    @Override
    public List<Integer> textSimilar(String text, List<String> textList) {
        // Resolving the URL throws a KDBizException first if the AI host property is unset, so no
        // request is sent.
        String url = this.getServiceUrl();
        Map<String, Object> params = new HashMap<>();
        params.put("text", text);
        params.put("textList", textList);
        ServerInfo.addAILogParam(params);

        try {
            // The JSON string only feeds the log line; the post below serialises the map itself.
            String paramJson = IDIJSONUtils.toJsonString(params);
            logger.info("textSimilar params: " + paramJson);
            long start = System.currentTimeMillis();
            String resp = HttpClientUtils.postAppJson(url, new HashMap<>(), params);
            long end = System.currentTimeMillis();
            logger.info(String.format("textSimilar takes time: %sms", end - start));
            logger.info("textSimilar resp: " + resp);
            // The response is parsed directly. An empty body or a non-zero code means failure, and
            // the service's err text (else the body) is carried into the exception message.
            SimilarTextResult result = IDIJSONUtils.cast(resp, SimilarTextResult.class);
            // For example, a body of {"code":1,"err":"busy"} gives a message ending in "busy",
            // while a body that parses to null puts the raw body in the message.
            if (result == null || result.getCode() != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("文本相似计算失败,%s",
                    "SimilarServiceImpl_0", "data-idi-core"), result == null ? resp : result.err));
            }
            // The list is returned as parsed, with no copying or filtering.
            return result.getSimilarTextSeqs();
        } catch (IOException | JSONException e) {
            // An IOException or an unparseable body is wrapped here; other runtime exceptions
            // propagate unchanged.
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("文本相似计算遇到问题",
                "SimilarServiceImpl_1", "data-idi-core")));
        }
    }

    private String getServiceUrl() {
        // The host value is joined to the path unchanged, so it must not end with "/" to avoid a
        // double slash.
        return ServerInfo.getAIHost() + "/repeatexpense";
    }

    /**
     * Mirrors the service reply: code 0 is success, err holds the failure text, and
     * similarTextSeqs holds the returned integers.
     */
    protected static class SimilarTextResult {
        private int code;
        private String err;
        private List<Integer> similarTextSeqs;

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

        public List<Integer> getSimilarTextSeqs() {
            return similarTextSeqs;
        }

        public void setSimilarTextSeqs(List<Integer> similarTextSeqs) {
            this.similarTextSeqs = similarTextSeqs;
        }
    }
}
