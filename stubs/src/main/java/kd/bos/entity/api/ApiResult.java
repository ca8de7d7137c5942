// Stand-in for the host platform's class of the same name: the reply of a web-API call.
package kd.bos.entity.api;

/**
 * Whether the call succeeded, and the data it answers with.
 */
public class ApiResult {

	private boolean success;

	private Object data;

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
