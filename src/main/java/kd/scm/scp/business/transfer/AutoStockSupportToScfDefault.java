/*
 * Implements IAutoStockSupportToSfc by returning a new empty LinkedHashMap from assembleExtPro, so
 * no extra property mapping is contributed.
 */
package kd.scm.scp.business.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.scm.scp.extpoint.IAutoStockSupportToSfc;

/**
 * desc:(生产采购补充信息)
 * default value:空映射
 */
public class AutoStockSupportToScfDefault implements IAutoStockSupportToSfc {
    @Override
    public Map<String, String> assembleExtPro() {
        return new LinkedHashMap<>(1);
    }
}
