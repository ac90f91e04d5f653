/*
 * Static helpers for bill entries in the materialentry collection. They derive base and auxiliary
 * quantities from an entry's quantity and units, cap an entry's quantity at a cached value, and
 * check an entry's base quantity or tax amount against what remains available. Unit conversion
 * goes through CommonUtil.getDesQtyConv, available base quantity through
 * ScpAvailableStockBasicQtyHelper, and remaining amounts through scp_order queries.
 * updateEntryBasicQtyAll reuses the single-row quantity update for rows whose basicqty is zero. No
 * state is kept between calls; each method reads and writes only the objects passed in or queried.
 */
package kd.scm.scp.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ScpBillUtil {

	private ScpBillUtil() {
	}

	/**
	 * 更新分录中计重单位/附属单位基本数量、基本单位基本数量
	 * 
	 * @param entryRow
	 */
	@SdkDeprecated
	public static void updateEntryBasicQtyByLineIndex(DynamicObject entryRow) {
		if (entryRow == null) {
			return;
		}
		BigDecimal newQty = entryRow.getBigDecimal("qty");
		DynamicObject materialObj = entryRow.getDynamicObject("material");
		DynamicObject unitObj = entryRow.getDynamicObject("unit");
		DynamicObject basicUnitObj = entryRow.getDynamicObject("basicunit");
		DynamicObject asstUnitObj = entryRow.getDynamicObject("asstunit");
		// Without a material no conversion is possible, so both derived quantities simply copy
		// qty; the branches below are skipped because each one requires a material.
		if (materialObj == null) {
			entryRow.set("basicqty", newQty);
			entryRow.set("asstqty", newQty);
		}
		if (null != materialObj && null != unitObj && null != basicUnitObj) {
			BigDecimal basicQty = null;
			// When the entry unit equals the base unit, qty is used as is; otherwise the
			// material's conversion is applied. A null conversion result is stored as zero. If
			// unit or basicunit is missing, basicqty keeps its old value.
			if (unitObj.getPkValue().equals(basicUnitObj.getPkValue())) {
				basicQty = newQty;
			} else {
				basicQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, basicUnitObj);
			}
			basicQty = null == basicQty ? BigDecimal.ZERO : basicQty;
			entryRow.set("basicqty", basicQty);
		}
		// The auxiliary quantity follows the same rule on its own; when asstunit is null, asstqty
		// is left unchanged.
		if (null != materialObj && null != unitObj && null != asstUnitObj) {
			BigDecimal asstQty = null;
			if (unitObj.getPkValue().equals(asstUnitObj.getPkValue())) {
				asstQty = newQty;
			} else {
				asstQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, asstUnitObj);
			}
			asstQty = null == asstQty ? BigDecimal.ZERO : asstQty;
			entryRow.set("asstqty", asstQty);
		}
	}

	/**
	 * 比较订单分录可用基本数量与分录基本数量
	 * 
	 * @param indexRow
	 * @return true:可用基本数量小于分录基本数量
	 */
	public static boolean compareQtyAndSumQty(DynamicObject orderDy, int indexRow) {
		Map<String, BigDecimal> coreEntryIdBasicQtyMap = new HashMap<>(1);
		DynamicObjectCollection materialDynamicCollection = orderDy.getDynamicObjectCollection("materialentry");
		if (materialDynamicCollection == null) {
			return false;
		}
		DynamicObject entryDynamicObject = materialDynamicCollection.get(indexRow);
		if (entryDynamicObject == null) {
			return false;
		}
		// The helper is asked for the sumoutstockbaseqty value, keyed by the entry's poentryid and
		// seeded with the entry's basicqty.
		Map<String, String> customParamMap = new HashMap<>(16);
		customParamMap.put("valueproperty", "sumoutstockbaseqty");
		String poentryid = entryDynamicObject.getString("poentryid");
		coreEntryIdBasicQtyMap.put(poentryid, entryDynamicObject.getBigDecimal("basicqty"));
		Map<String, BigDecimal> assembleOrderVerifyBasicQty = ScpAvailableStockBasicQtyHelper
				.assembleOrderVerifyBasicQty(coreEntryIdBasicQtyMap, customParamMap);
		if (assembleOrderVerifyBasicQty.isEmpty()) {
			return false;
		}
		BigDecimal availableBasicQty = assembleOrderVerifyBasicQty.get(poentryid);
		BigDecimal coreAvailableBasicQty = coreEntryIdBasicQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
		// The second value is the entry's own basicqty put in the map above. For example, an
		// available 8 against a basicqty of 10 returns true, while an available 10 or no result
		// for the key returns false.
		return availableBasicQty != null && availableBasicQty.compareTo(coreAvailableBasicQty) < 0;
	}

	/**
	 * 按订单分录ID查询订单分录信息
	 *
	 * @param poentryid 订单分录ID
	 * @return 单据对象
	 */
	private static DynamicObject getScpOrderObject(String poentryid) {
		// Selected entry fields are aliased, so callers read them by the short names such as
		// taxamount, iscontrolamountup and sumapaccepttaxamount.
		QFilter filter = new QFilter("materialentry.poentryid", "=", poentryid);
		String selectFields = "materialentry.poentryid as poentryid,materialentry.sumoutstockqty as sumOutStockQty,materialentry.qty as qty,materialentry.iscontrolqty as iscontrolqty" +
				",materialentry.taxamount as taxamount,materialentry.iscontrolamountup as iscontrolamountup" +
				",materialentry.sumapaccepttaxamount as sumapaccepttaxamount";
		return QueryServiceHelper.queryOne("scp_order", selectFields, new QFilter[]{filter});
	}

	/**
	 * 重新赋值数量
	 * @param cacheQty 缓存数量
	 * @param indexRow 变更分录
	 */
	public static void resetQty(DynamicObject dynamicObject, BigDecimal cacheQty, int indexRow) {
		DynamicObjectCollection materialDynamicCollection = dynamicObject.getDynamicObjectCollection("materialentry");
		if (materialDynamicCollection == null) {
			return;
		}
		DynamicObject entryDynamicObject = materialDynamicCollection.get(indexRow);
		if (entryDynamicObject == null) {
			return;
		}
		BigDecimal newQty = CommonUtil.getBigDecimalPro(entryDynamicObject.getBigDecimal("qty"));
		// The quantity is only ever lowered, never raised. A qty of 12 with cacheQty 10 becomes
		// 10, a qty of 8 stays 8, and a null cacheQty changes nothing.
		if (null != cacheQty && newQty.compareTo(cacheQty) > 0) {
			entryDynamicObject.set("qty", cacheQty);
		}
	}

	/**
	 * 获取采购订单未出库数量
	 *
	 * @param billNo
	 * @param materialId
	 * @return
	 */
	@Deprecated
	public static BigDecimal getScpOrderOutStockQty(String billNo, Long materialId) {
		// The result is qty minus sumOutStockQty for the matched bill entry, for example 100 − 30
		// = 70. It is zero when no row is found or qty is null.
		QFilter filter = new QFilter("billno", "=", billNo);
		filter.and("materialentry.id", "=", materialId);
		String selectFields = "materialentry.sumoutstockqty as sumOutStockQty,materialentry.qty as qty";
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("scp_order", selectFields, new QFilter[]{filter});
		if (null != dynamicObject && dynamicObject.getBigDecimal("qty") != null) {
			return dynamicObject.getBigDecimal("qty").subtract(dynamicObject.getBigDecimal("sumOutStockQty"));
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 批量初始化赋值计重单位/附属单位基本数量、基本单位基本数量
	 *
	 * @param entryRows
	 */
	public static void updateEntryBasicQtyAll(DynamicObjectCollection entryRows) {
		for (DynamicObject entryRow : entryRows) {
			BigDecimal basicQty = entryRow.getBigDecimal("basicqty");
			// Only rows whose basicqty compares equal to zero (0.00 counts too) are recalculated;
			// rows with a null or nonzero basicqty are left as they are.
			if (basicQty != null && basicQty.compareTo(BigDecimal.ZERO) == 0) {
				updateEntryBasicQtyByLineIndex(entryRow);
			}
		}
	}

	/**
	 * 更新分录中计重单位/附属单位基本数量、基本单位基本数量
	 *
	 * @param propertyName
	 * @param basePropertyName
	 * @param entryRowEntity
	 */
	public static void updateEntryBasicQtyByLineIndex(String propertyName, String basePropertyName, DynamicObject entryRowEntity) {
		if (entryRowEntity == null) {
			return;
		}
		// This follows the same rule as the single-argument version, but reads submaterial,
		// subunit and subbaseunit, uses caller-chosen source and target properties, and sets no
		// auxiliary quantity.
		BigDecimal newQty = entryRowEntity.getBigDecimal(propertyName);
		DynamicObject materialObj = entryRowEntity.getDynamicObject("submaterial");
		DynamicObject unitObj = entryRowEntity.getDynamicObject("subunit");
		DynamicObject basicUnitObj = entryRowEntity.getDynamicObject("subbaseunit");
		if (materialObj == null) {
			entryRowEntity.set(basePropertyName, newQty);
		}
		if (null != materialObj && null != unitObj && null != basicUnitObj) {
			BigDecimal basicQty = null;
			if (unitObj.getPkValue().equals(basicUnitObj.getPkValue())) {
				basicQty = newQty;
			} else {
				basicQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, basicUnitObj);
			}
			basicQty = null == basicQty ? BigDecimal.ZERO : basicQty;
			entryRowEntity.set(basePropertyName, basicQty);
		}
	}
	/**
	 * 按照行号比较分录含税金额与订单剩余未应付含税金额
	 *
	 * @param orderDy 订单信息
	 * @param rowIndex 分录行号
	 * @return true:含税金额超出剩余金额
	 */
	public static boolean compareTaxAmountAndSumAmount(DynamicObject orderDy, int rowIndex) {
		DynamicObjectCollection materialDynamicCollection = orderDy.getDynamicObjectCollection("materialentry");
		if (materialDynamicCollection == null) {
			return false;
		}
		DynamicObject entryDynamicObject = materialDynamicCollection.get(rowIndex);
		if (entryDynamicObject == null) {
			return false;
		}
		BigDecimal taxAmount = entryDynamicObject.getBigDecimal("taxamount");
		String poentryid = entryDynamicObject.getString("poentryid");
		DynamicObject scpOrderObject = getScpOrderObject(poentryid);
		// The remaining amount defaults to zero. So when no order row matches, or
		// sumapaccepttaxamount is null, any positive entry taxamount counts as exceeding it.
		BigDecimal sumApAcceptTaxAmount = BigDecimal.ZERO;
		if (scpOrderObject != null) {
			// If the order entry has iscontrolamountup set, the comparison is skipped and false is
			// returned.
			if (scpOrderObject.getBoolean("iscontrolamountup")) {
				return false;
			}
			if (scpOrderObject.getBigDecimal("sumapaccepttaxamount") != null) {
				sumApAcceptTaxAmount = scpOrderObject.getBigDecimal("taxamount").subtract(scpOrderObject.getBigDecimal("sumapaccepttaxamount"));
			}
		}
		// For example, an order taxamount of 1000 with 600 accepted leaves 400. An entry taxamount
		// of 450 returns true, and 400 returns false.
		return taxAmount.compareTo(sumApAcceptTaxAmount) > 0;
	}
}
