// Stand-in for the platform's save service: stores the objects in the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

	public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		OperationResult result = new OperationResult();
		result.getSuccessPkIds().addAll(Arrays.asList(ORM.save(entityNumber, dataEntities)));
		result.setSuccess(true);
		return result;
	}

	/** Saves each object under its own entity; returns their ids. */
	public static Object[] save(DynamicObject[] dataEntities) {
		Object[] ids = new Object[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			ids[i] = ORM.save(dataEntities[i].getDataEntityType().getName(), new DynamicObject[] { dataEntities[i] })[0];
		}
		return ids;
	}
}
