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
	 * @param withEntry 是否包含分录字段（分录字段为 分录.字段）
	 * @return String 逗号分隔的字段，不含主键id
	 */
	public static String getSelectfields(String entity, boolean withEntry) {
		List<String> fields = new ArrayList<>(64);
		List<String> entryFields = new ArrayList<>(64);
		for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
			String name = property.getName();
			if (property.getItemType() == null) {
				if (!"id".equals(name)) {
					fields.add(name);
				}
			} else if (withEntry) {
				for (DynamicProperty entryProperty : property.getItemType().getProperties()) {
					if (entryProperty.getItemType() == null && !"id".equals(entryProperty.getName())) {
						entryFields.add(name + "." + entryProperty.getName());
					}
				}
			}
		}
		fields.addAll(entryFields);
		return String.join(",", fields);
	}
}
