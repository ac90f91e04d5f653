package kd.sdk.scm.scp.extpoint;

import java.util.Map;

/**
 * 生产采购补充信息扩展点
 */
public interface IAutoStockSupportToSfc {

	/** 扩展字段映射 */
	Map<String, String> assembleExtPro();
}
