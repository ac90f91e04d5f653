/*
 * Turns the current user's rows in scm_bizpartneruser into a set of business partner ids and wraps
 * that set in a supplier filter; assembleQFilterBizPartner runs the query again on each call.
 */
package kd.scm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BizPartnerUtil {

	/**
	 * 获取当前用户关联的业务伙伴id集合
	 * 
	 * @return Set<Long> 业务伙伴id集合
	 */
	public static Set<Long> getBizPartnerIds() {
		long userId = RequestContext.get().getCurrUserId();
		// A set, so a partner linked to the user by several rows appears only once.
		Set<Long> bizPartnerIds = new HashSet<>(16);
		for (DynamicObject row : QueryServiceHelper.query("scm_bizpartneruser", "bizpartner",
				new QFilter[] { new QFilter("user", "=", userId) })) {
			bizPartnerIds.add(row.getLong("bizpartner"));
		}
		return bizPartnerIds;
	}

	/**
	 * 组装当前用户业务伙伴的供应商过滤条件
	 * 
	 * @return QFilter 供应商业务伙伴过滤条件
	 */
	public static QFilter assembleQFilterBizPartner() {
		return new QFilter("supplier.bizpartner", "in", getBizPartnerIds());
	}
}
