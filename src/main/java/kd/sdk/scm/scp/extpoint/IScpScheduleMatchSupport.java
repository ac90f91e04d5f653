/*
 * Declares extension hooks for schedule matching whose defaults add no query fields and no extra
 * filter.
 */
package kd.sdk.scm.scp.extpoint;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 交货计划匹配扩展点
 */
public interface IScpScheduleMatchSupport {

	/** 交货计划扩展查询字段，默认为空 */
	default Map<String, String> assembleExtPro() {
		// Each call returns a new map.
		return new HashMap<>();
	}

	/** 采购订单扩展查询字段，默认为空 */
	default Map<String, String> assembleExtPro2Order() {
		return new HashMap<>();
	}

	/** 基础数据扩展过滤条件，默认为null */
	default QFilter fixExtQFilter() {
		return null;
	}
}
