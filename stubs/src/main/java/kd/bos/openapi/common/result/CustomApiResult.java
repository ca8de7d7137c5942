/* Stand-in for the host platform's class kd.bos.openapi.common.result.CustomApiResult. */
package kd.bos.openapi.common.result;

/**
 * The reply of a custom OpenAPI method, sent to the caller as JSON. A new result is a success.
 */
public class CustomApiResult<T> {
    private boolean status = true;
    private String errorCode;
    private String message;
    private T data;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
