/*
 * Parses the recognition service's reply for one attachment into a success or a failure result.
 * getEnum picks the constant from the check method. parseAttachment works the same for all three
 * constants, except that replyTemplate lets RECOGNIZER take the template from the reply instead of
 * the one requested. Each detail field yields a value and a confidence, stored under the same key
 * in two maps, and table fields give parallel lists of row maps.
 */
package kd.data.idi.engine.attachment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.CheckMethodEnum;

/**
 * 识别服务应答的解析方式。模板识别（OcrService）与识别器分类（OcrClassifierService）的应答形如
 * {"errorCode":"0","description":"","data":{"templateId":1,"templateNumber":"T","templateName":"N",
 * "detail":{"field":{"value":"v","confidence":0.9},"table":{"value":[{"sub":{"value":"v","confidence":0.9}}]}}}}；
 * errorCode 不为 "0" 表示该附件识别失败。识别器的应答带有所匹配模板的 id。
 */
public enum AttachmentTypeEnum {
    /**
     * 有效财务单据模板
     */
    PRESET,
    /**
     * 自定义模板
     */
    CUSTOM,
    /**
     * 识别器：模板由应答给出
     */
    RECOGNIZER {
        // For example, data {"templateId":7,"templateNumber":"T","templateName":"N"} gives a new
        // template 7/T/N; if templateId is absent, getLong gives a null id.
        @Override
        protected AITemplate replyTemplate(JSONObject data, AITemplate template) {
            return new AITemplate(data.getLong("templateId"), data.getString("templateNumber"),
                    data.getString("templateName"));
        }
    };

    /**
     * 数值文本（可带符号与小数）转为 BigDecimal，其余文本原样保留
     */
    private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    /**
     * 各模板的应答格式相同，模板编码不影响解析方式
     */
    public static AttachmentTypeEnum getEnum(CheckMethodEnum checkMethod, String templateNumber) {
        // templateNumber is never read, so only the check method decides the constant.
        if (checkMethod == CheckMethodEnum.RECOGNIZER) {
            return RECOGNIZER;
        }
        return checkMethod == CheckMethodEnum.CUSTOM ? CUSTOM : PRESET;
    }

    /**
     * PRESET and CUSTOM keep the template that was requested and ignore data.
     */
    protected AITemplate replyTemplate(JSONObject data, AITemplate template) {
        return template;
    }

    /**
     * 解析一个附件的识别应答，得到成功信息或失败信息。空应答记为失败（错误码 "500"）。
     */
    public AIRecognizerResultBase parseAttachment(String replyText, AITemplate template, Attachment attachment) {
        // Only null or empty text reaches the "500" branch; text that is not JSON is handed to
        // parseObject as it is.
        JSONObject reply = StringUtils.isEmpty(replyText) ? null : JSONObject.parseObject(replyText);
        // Success needs errorCode to read as the string "0". A JSON number 0 also reads as "0"
        // through getString, while a missing code counts as failure.
        if (reply == null || !"0".equals(reply.getString("errorCode"))) {
            AIRecognizerErrorInfo errorInfo = new AIRecognizerErrorInfo();
            errorInfo.setFileName(attachment.getFileName());
            errorInfo.setTemplate(template);
            errorInfo.setErrorCode(reply == null ? "500" : reply.getString("errorCode"));
            errorInfo.setDescription(reply == null ?
                    ResManager.loadKDString("识别服务没有返回结果", "AttachmentTypeEnum_0", "data-idi-core")
                    : reply.getString("description"));
            return errorInfo;
        }
        // A success reply must carry data.detail, and each detail entry must be an object holding
        // value and confidence.
        JSONObject data = reply.getJSONObject("data");
        JSONObject detail = data.getJSONObject("detail");
        // Both maps use the detail keys: dataDetailMap takes the typed values and
        // recognitionDataMap the confidences, so a change to one needs the same change to the
        // other.
        Map<String, Object> dataDetailMap = new HashMap<>(detail.size());
        Map<String, Object> recognitionDataMap = new HashMap<>(detail.size());
        for (String field : detail.keySet()) {
            JSONObject valueJson = detail.getJSONObject(field);
            Object value = valueJson.get("value");
            // An array value marks a table: each element is a row object whose sub-fields carry
            // their own value and confidence.
            if (value instanceof JSONArray) {
                JSONArray rows = (JSONArray) value;
                List<Map<String, Object>> rowDataList = new ArrayList<>(rows.size());
                List<Map<String, Object>> rowConfidenceList = new ArrayList<>(rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject rowJson = rows.getJSONObject(i);
                    Map<String, Object> rowData = new HashMap<>(rowJson.size());
                    Map<String, Object> rowConfidence = new HashMap<>(rowJson.size());
                    for (String subField : rowJson.keySet()) {
                        JSONObject subJson = rowJson.getJSONObject(subField);
                        // For example, the row {"amt":{"value":"12.50","confidence":0.9}} gives
                        // rowData amt=12.50 as a BigDecimal and rowConfidence amt=0.9.
                        rowData.put(subField, typed(subJson.get("value")));
                        rowConfidence.put(subField, subJson.getBigDecimal("confidence"));
                    }
                    rowDataList.add(rowData);
                    rowConfidenceList.add(rowConfidence);
                }
                // Rows keep the reply's order, so index i in the value list and in the confidence
                // list refer to the same row.
                dataDetailMap.put(field, rowDataList);
                recognitionDataMap.put(field, rowConfidenceList);
            } else {
                // For a plain field, the value is typed, and the confidence is read as a
                // BigDecimal that is null when absent.
                dataDetailMap.put(field, typed(value));
                recognitionDataMap.put(field, valueJson.getBigDecimal("confidence"));
            }
        }
        // The result's template is the requested one, except for RECOGNIZER, which takes it from
        // data.
        return new AIRecognizerSuccessInfo(reply.getString("requestId"), reply.getString("errorCode"),
                reply.getString("description"), attachment.getFileName(), replyTemplate(data, template),
                recognitionDataMap, dataDetailMap);
    }

    private static Object typed(Object value) {
        // For example, "-3.5" and "42" become BigDecimal, while "1e3", "+4", ".5" and "1,000" stay
        // strings. Values that are not strings, such as JSON numbers, pass through unchanged.
        if (value instanceof String && NUMBER.matcher((String) value).matches()) {
            return new BigDecimal((String) value);
        }
        return value;
    }
}
