/*
 * Receives a posted recognition-result map, logs it and, when the map carries a non-empty
 * requestNo, stores the whole map as a JSON string in the "lc" cache region under that requestNo.
 * If requestNo is empty the status is set to false and nothing is cached. A null or empty body is
 * neither cached nor marked false.
 */
package kd.data.idi.api.controller;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;

@ApiController(value = "idi", desc = "令才附件识别结果，回调接口")
@ApiMapping(value = "/callback")
public class LCAttachmentCallbackController implements Serializable {
    private static final long serialVersionUID = -5513524854260355067L;

    private static final Log logger = LogFactory.getLog(LCAttachmentCallbackController.class);

    @ApiPostMapping(value = "/attachment", desc = "附件识别结果")
    public CustomApiResult<@ApiResponseBody(value="response")String> attachmentCallback(@ApiRequestBody(value = "识别结果", required = true) Map<String, Object> recognition) {
        logger.info("[DATA-IDI] Callback result from lc : " + recognition);
        CustomApiResult<String> result = new CustomApiResult<>();
        if (recognition != null && !recognition.isEmpty()) {
            // The value is cast directly, so a requestNo sent as a non-string type (for example a
            // number) throws ClassCastException instead of reaching the empty check.
            String requestNo = (String) recognition.get("requestNo");
            logger.info("[DATA-IDI] Callback requestNo : " + requestNo);
            if (!StringUtils.isEmpty(requestNo)) {
                CacheManager.put("lc", requestNo, JSON.toJSONString(recognition));
            } else {
                result.setStatus(false);
                logger.info("[DATA-IDI] Callback requestNo is null");
            }
        }
        // The error code is "200" on every path, including when status was set to false, so
        // callers must read the status to tell success from failure.
        result.setErrorCode("200");
        return result;
    }

}
