/*
 * Reports failure, naming the bills, when any draft sales outbound bill (billstatus A) links to
 * the given schedule entries.
 */
package kd.scm.scp.business;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ScpSalOutStockBillHelper {

	/**
	 * 校验交货计划单分录关联的草稿销售出库单
	 * 
	 * @param scheduleEntryIds 交货计划单分录id集合
	 * @param flag 不读取，仅为保持调用方签名
	 * @return Map<String, Object> 存在草稿时 succed 为false并附提示；不存在时为空
	 */
	public static Map<String, Object> verifySalOutDraftData(Set<String> scheduleEntryIds, Boolean flag) {
		Map<String, Object> resultMap = new HashMap<>(3);
		QFilter filter = new QFilter("billstatus", "=", "A").and("materialentry.dsentryid", "in", scheduleEntryIds);
		// A bill with several linked entries comes back once per entry; the ordered set keeps each
		// number once, in the billno order of the query.
		Set<String> billNos = new LinkedHashSet<>(16);
		for (DynamicObject row : QueryServiceHelper.query("scp_saloutstock", "billno", new QFilter[] { filter }, "billno")) {
			billNos.add(row.getString("billno"));
		}
		// With no drafts no succed key is set, so reading it yields null, not TRUE.
		if (!billNos.isEmpty()) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", ResManager.loadKDString("存在关联的草稿销售出库单：{0}，请先处理。", "ScpSalOutStockBillHelper_0",
					"scm-scp-business", String.join(",", billNos)));
		}
		return resultMap;
	}
}
