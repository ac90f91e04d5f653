/*
 * Reads one boolean bill parameter from scm_billparam, matched on both the entity number and the
 * parameter key.
 */
package kd.scm.scp.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ScpBillParamHelper {

	/**
	 * 获取单据参数
	 * 
	 * @param entity 实体标识
	 * @param key 参数标识
	 * @return boolean 参数值，未设置时为false
	 */
	public static boolean getBooleanBillParam(String entity, String key) {
		QFilter filter = new QFilter("entitynumber", "=", entity).and("paramkey", "=", key);
		DynamicObject param = QueryServiceHelper.queryOne("scm_billparam", "paramvalue", new QFilter[] { filter });
		// No matching row reads as false, so an unset parameter behaves like one set to false.
		return param != null && param.getBoolean("paramvalue");
	}
}
