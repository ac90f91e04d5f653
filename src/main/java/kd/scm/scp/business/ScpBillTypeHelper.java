/*
 * Turns plain field names into an entity's select list, using the bare name for header fields and
 * an aliased entry path for fields found inside an entry.
 */
package kd.scm.scp.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class ScpBillTypeHelper {

	/**
	 * 按元数据组装查询字段
	 * 
	 * @param entity 实体标识
	 * @param properties 字段名集合
	 * @return String 表头字段为 name，分录字段为 分录.name name，未知字段忽略，逗号分隔
	 */
	public static String getEntityFields(String entity, Collection<String> properties) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		List<String> fields = new ArrayList<>(64);
		for (String name : properties) {
			DynamicProperty property = entityType.getProperty(name);
			if (property != null && property.getItemType() == null) {
				fields.add(name);
				continue;
			}
			// Entries are scanned in metadata order and the first one holding the field wins; e.g.
			// material inside materialentry becomes "materialentry.material material". Names found
			// nowhere are dropped.
			for (DynamicProperty entry : entityType.getProperties()) {
				if (entry.getItemType() != null && entry.getItemType().getProperty(name) != null) {
					fields.add(entry.getName() + "." + name + " " + name);
					break;
				}
			}
		}
		return String.join(",", fields);
	}
}
