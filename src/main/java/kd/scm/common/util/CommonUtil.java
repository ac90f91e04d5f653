package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class CommonUtil {

	/**
	 * 按物料计量单位换算数量
	 * 
	 * @param material 物料
	 * @param unit 源单位
	 * @param qty 源数量
	 * @param desUnit 目标单位
	 * @return BigDecimal 目标单位数量，缺少参数或无换算关系时为0
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject unit, BigDecimal qty, DynamicObject desUnit) {
		Long materialId = material == null ? null : material.getLong("id");
		Long unitId = unit == null ? null : unit.getLong("id");
		return getDesQtyConv(materialId, unitId, qty, desUnit);
	}

	/**
	 * 按物料计量单位换算数量
	 * 
	 * @param material 物料id
	 * @param unit 源单位id
	 * @param qty 源数量
	 * @param desUnit 目标单位
	 * @return BigDecimal 目标单位数量（按目标单位精度四舍五入），缺少参数或无换算关系时为0
	 */
	public static BigDecimal getDesQtyConv(Long material, Long unit, BigDecimal qty, DynamicObject desUnit) {
		if (material == null || unit == null || qty == null || desUnit == null) {
			return BigDecimal.ZERO;
		}
		Long desUnitId = desUnit.getLong("id");
		if (unit.equals(desUnitId)) {
			return qty;
		}
		DynamicObject muConv = BaseDataServiceHelper.getMUConv(material, unit, desUnitId);
		if (muConv == null || muConv.getInt("denominator") == 0) {
			return BigDecimal.ZERO;
		}
		return qty.multiply(BigDecimal.valueOf(muConv.getInt("numerator")))
				.divide(BigDecimal.valueOf(muConv.getInt("denominator")), desUnit.getInt("precision"), RoundingMode.HALF_UP);
	}

	/**
	 * 空值按0处理
	 * 
	 * @param value 数值
	 * @return BigDecimal 数值，null时为0
	 */
	public static BigDecimal getBigDecimalPro(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
