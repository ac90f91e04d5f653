/*
 * Checks whether any of the given purchase orders still has an entry left to ship, reporting the
 * outcome under succed, with a message on failure.
 */
package kd.scm.scp.business;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ScpOrderBillHelper {

	/**
	 * 组装采购订单校验信息.
	 * 
	 * @param orderIds 关联的采购订单id集合
	 * @return Map<String, Object> 校验关联采购订单是否存在可发货的分录.
	 */
	public static Map<String, Object> assembleEntryCheckMessage(Set<Long> orderIds) {
		Map<String, Object> resultMap = new HashMap<>(3);
		resultMap.put("succed", Boolean.TRUE);
		// An empty id set passes without running a query.
		if (orderIds.isEmpty()) {
			return resultMap;
		}
		// An entry counts as open while its relateoutstockbaseqty is below basicqty: 6 against 10
		// counts, 10 against 10 no longer does.
		QFilter filter = new QFilter("id", "in", orderIds)
				.and(QFilter.of("materialentry.relateoutstockbaseqty < materialentry.basicqty"));
		if (QueryServiceHelper.query("scp_order", "materialentry.id entryid", new QFilter[] { filter }).isEmpty()) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", ResManager.loadKDString("关联的采购订单已全部发货。", "ScpOrderBillHelper_0", "scm-scp-business"));
		}
		return resultMap;
	}
}
