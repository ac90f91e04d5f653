package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.scp.business.ScpVMIPanelServiceHelper;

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
		if (desUnit == null) {
			return BigDecimal.ZERO;
		}
		return ScpVMIPanelServiceHelper.getDesQtyConv(material, unit, qty, desUnit.getLong("id"), desUnit.getInt("precision"));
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
