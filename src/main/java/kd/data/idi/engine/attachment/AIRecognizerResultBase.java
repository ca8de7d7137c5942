/*
 * Holds what every recognition result shares: the service's request id, its error code and its
 * description. AIRecognizerErrorInfo extends it. In parseAttachment an error code of "0" marks
 * success, and an empty reply gets "500" with a local text.
 */
package kd.data.idi.engine.attachment;

/**
 * 识别结果的公共部分：请求号、错误码与描述
 */
public class AIRecognizerResultBase {
    private String requestId;
    private String errorCode;
    private String description;

    /**
     * This constructor leaves all three members null for the setters to fill, as parseAttachment
     * does for failures.
     */
    public AIRecognizerResultBase() {
    }

    public AIRecognizerResultBase(String requestId, String errorCode, String description) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
