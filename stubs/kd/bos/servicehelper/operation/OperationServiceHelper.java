// Stand-in for the platform's operation service: with the option isOnlyValidator it saves nothing,
// otherwise it saves the objects. The operation's own plug-ins are not part of this code.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
		List<DynamicObject> objects = new ArrayList<>();
		for (Object pkId : pkIds) {
			DynamicObject stored = ORM.find(entityNumber, pkId);
			if (stored != null) {
				objects.add(stored);
			}
		}
		return executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		if ("true".equals(option.getVariableValue("isOnlyValidator"))) {
			OperationResult result = new OperationResult();
			for (DynamicObject dataEntity : dataEntities) {
				result.getSuccessPkIds().add(dataEntity.getPkValue());
			}
			result.setSuccess(true);
			return result;
		}
		return SaveServiceHelper.saveOperate(entityNumber, dataEntities, option);
	}
}
