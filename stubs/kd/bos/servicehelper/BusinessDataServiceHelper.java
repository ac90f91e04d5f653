// Stand-in for the platform's business data service, over the in-memory store: loads return copies.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}

	/** The whole bills that have a row passing the filters. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		// selectProperties is ignored here, so every field is loaded, unlike the platform, which
		// fills only the listed properties.
		List<DynamicObject> bills = ORM.load(entityName, filters);
		return bills.toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (Object pkId : pkIds) {
			DynamicObject stored = ORM.find(entityName, pkId);
			if (stored != null) {
				result.put(pkId, stored);
			}
		}
		return result;
	}

	/** Replaces each reference (also in entry rows) with the stored object it points to. */
	public static void loadRefence(Object[] dataEntities, IDataEntityType dataEntityType) {
		for (Object dataEntity : dataEntities) {
			DynamicObject object = (DynamicObject) dataEntity;
			for (DynamicProperty property : object.getDataEntityType().getProperties()) {
				Object value = object.get(property.getName());
				if (property.getItemType() != null) {
					loadRefence(object.getDynamicObjectCollection(property.getName()).toArray(), dataEntityType);
				} else if (value instanceof DynamicObject) {
					DynamicObject reference = (DynamicObject) value;
					DynamicObject stored = ORM.find(reference.getDataEntityType().getName(), reference.getPkValue());
					if (stored != null) {
						object.set(property.getName(), stored);
					}
				}
			}
		}
	}
}
