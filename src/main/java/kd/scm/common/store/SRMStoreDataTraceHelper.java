/*
 * Saves entity objects in one SaveServiceHelper call and logs the entity name with the ids that
 * call returns.
 */
package kd.scm.common.store;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SRMStoreDataTraceHelper {

	private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class.getName());

	/**
	 * 保存数据并记录日志
	 * 
	 * @param objs 需要保存的数据
	 */
	public static void saveStoreData(DynamicObject[] objs) {
		// An empty array returns before saving, which also keeps objs[0] below in range.
		if (objs.length == 0) {
			return;
		}
		Object[] savedIds = SaveServiceHelper.save(objs);
		log.info("saveStoreData entity:" + objs[0].getDataEntityType().getName() + ", ids:" + Arrays.toString(savedIds));
	}
}
