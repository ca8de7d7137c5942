/* Stand-in for the host platform's OperationServiceImpl: runs the "save" operation on the stand-in store. */
package kd.bos.service.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationServiceImpl {
	public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, OperateOption option) {
		if (!"save".equals(operationKey)) {
			throw new KDBizException("operation not supported by the stand-in: " + operationKey);
		}
		for (DynamicObject object : objects) {
			Store.save(object);
		}
		return new OperationResult(true);
	}
}
