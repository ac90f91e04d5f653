package kd.scm.common.helper.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class SDKTransferHelper {

	/**
	 * 按字段映射取单据字段值
	 * 
	 * @param bill 单据
	 * @param fieldMap 字段映射（key:目标字段；value:单据字段）
	 * @param flag 不读取，仅为保持调用方签名
	 * @return Map<String, String> 目标字段与单据字段值（文本）
	 */
	public static Map<String, String> executeTransfer(DynamicObject bill, Map<String, String> fieldMap, boolean flag) {
		Map<String, String> result = new LinkedHashMap<>(16);
		for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
			result.put(entry.getKey(), bill.getString(entry.getValue()));
		}
		return result;
	}
}
