/*
 * Answers two yes/no questions from scm_jointchannel by checking whether a filter matches any
 * record: whether any enabled channel exists for the given entities, and whether an enabled
 * default channel of one joint type exists for a bill's entity.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class MultiChannelDispatchHelper {

	private static final String JOINT_CHANNEL = "scm_jointchannel";

	/**
	 * 是否存在这些实体的已启用对接渠道
	 * 
	 * @param entityNumbers 实体标识集合
	 * @return boolean true:存在
	 */
	public static boolean checkMultiJointSystem(Collection<String> entityNumbers) {
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("entitynumber", "in", entityNumbers);
		return !QueryServiceHelper.query(JOINT_CHANNEL, "id", new QFilter[] { filter }).isEmpty();
	}

	/**
	 * 单据实体是否存在该对接类型的已启用默认渠道
	 * 
	 * @param bills 单据
	 * @param jointType 对接类型
	 * @return boolean true:存在
	 */
	public static boolean hasDefaultJointChannel(DynamicObject[] bills, String jointType) {
		// An empty array has no entity to look up, so the answer is false without a query.
		if (bills.length == 0) {
			return false;
		}
		// Only the first bill's entity name goes into the filter; the other bills in the array are
		// not checked.
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and("isdefault", "=", Boolean.TRUE)
				.and("jointtype", "=", jointType).and("entitynumber", "=", bills[0].getDataEntityType().getName());
		return !QueryServiceHelper.query(JOINT_CHANNEL, "id", new QFilter[] { filter }).isEmpty();
	}
}
