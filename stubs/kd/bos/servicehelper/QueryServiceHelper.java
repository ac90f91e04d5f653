// Stand-in for the platform's query service, over the in-memory store (see PLATFORM.md, Queries).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Copies every row selected from the in-memory store into a new DynamicObject marked unchanged;
 * queryOne gives the first row or null, and queryDataSet ignores algoKey.
 */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		DataSet rows = ORM.select(entityName, selectFields, filters, orderBy);
		String[] names = rows.getRowMeta().getFieldNames();
		DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
		for (Object[] values : rows.readAll()) {
			DynamicObject row = result.addNew();
			for (int i = 0; i < names.length; i++) {
				row.set(names[i], values[i]);
			}
			row.getDataEntityState().setChanged(false);
		}
		return result;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return ORM.select(entityName, selectFields, filters, orderBy);
	}
}
