/*
 * Lists an entity's top-level fields from cached metadata and joins them with commas into one
 * select string.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public final class DynamicObjectUtil {

	/**
	 * 按元数据获取实体的查询字段
	 * 
	 * @param entity 实体标识
	 * @param withEntry 是否包含分录字段（不读取，只取表头字段）
	 * @return String 逗号分隔的表头字段，不含主键id
	 */
	public static String getSelectfields(String entity, boolean withEntry) {
		List<String> fields = new ArrayList<>(64);
		for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
			// Properties with an item type hold entry rows, so they are skipped along with id;
			// names keep metadata order.
			if (property.getItemType() == null && !"id".equals(property.getName())) {
				fields.add(property.getName());
			}
		}
		return String.join(",", fields);
	}
}
