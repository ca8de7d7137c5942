/* Stand-in for the host platform's OperateOption: options of an operation (none are used). */
package kd.bos.dataentity;

public class OperateOption {
	public static OperateOption create() {
		return new OperateOption();
	}
}
