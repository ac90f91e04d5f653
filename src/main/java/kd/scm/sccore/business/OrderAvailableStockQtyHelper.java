/*
 * Supplies the entry field names that order matching needs and runs the scp_order query that
 * returns one row per material entry, tagged with that entry's id.
 */
package kd.scm.sccore.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrderAvailableStockQtyHelper {

	/**
	 * 组装订单匹配必需的分录字段
	 * 
	 * @return Collection<String> 可追加的字段集合
	 */
	public static Collection<String> assmibleMustProperties() {
		// Each call builds a new mutable HashSet, so callers can add fields without touching a
		// shared set; iteration order is not fixed, and the names carry no entry prefix.
		return new HashSet<>(Arrays.asList("material", "unit", "basicunit", "basicqty", "sumoutstockbaseqty",
				"sumreceiptbaseqty", "suminstockbaseqty", "sumrefundbaseqty", "relateoutstockbaseqty", "poentryid"));
	}

	/**
	 * 查询采购订单分录数据（每行带分录id orderentryid）
	 * 
	 * @param filter 过滤条件
	 * @param selectFields 查询字段
	 * @param orderBy 排序
	 * @param params 不读取，仅为保持调用方签名
	 * @return List<DynamicObject> 订单分录数据
	 */
	public static List<DynamicObject> queryOrderData(QFilter filter, String selectFields, String orderBy, Map<String, Object> params) {
		return new ArrayList<>(QueryServiceHelper.query("scp_order", selectFields + ",materialentry.id orderentryid",
				new QFilter[] { filter }, orderBy));
	}
}
