/*
 * Looks up scp_order entries by purchase order entry id and gives each one its basic quantity
 * minus the quantity held in a field the caller chooses.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ScpAvailableStockBasicQtyHelper {

	/**
	 * 组装采购订单分录可用基本数量
	 * 
	 * @param byPoEntryId key:采购订单分录id
	 * @param params valueproperty:已用数量字段
	 * @return Map<String, BigDecimal> key:采购订单分录id；value:基本数量减已用数量
	 */
	public static Map<String, BigDecimal> assembleOrderVerifyBasicQty(Map<String, BigDecimal> byPoEntryId, Map<String, String> params) {
		Map<String, BigDecimal> resultMap = new HashMap<>(16);
		String selectFields = "materialentry.poentryid poentryid,materialentry.basicqty basicqty,materialentry."
				+ params.get("valueproperty") + " usedqty";
		// Only the keys of byPoEntryId are used; its values are never read.
		QFilter filter = new QFilter("materialentry.poentryid", "in", byPoEntryId.keySet());
		for (DynamicObject row : QueryServiceHelper.query("scp_order", selectFields, new QFilter[] { filter })) {
			// Example: basicqty 10 and usedqty 4 give 6; a later row with the same poentryid
			// replaces the earlier value.
			resultMap.put(row.getString("poentryid"), row.getBigDecimal("basicqty").subtract(row.getBigDecimal("usedqty")));
		}
		return resultMap;
	}
}
