// Stand-in for the platform's query service, over the in-memory store (see PLATFORM.md, Queries).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		List<Object[]> rows = ORM.select(entityName, selectFields, filters, orderBy);
		String[] names = (String[]) rows.get(0);
		DynamicObjectType type = new DynamicObjectType(entityName);
		DynamicObjectCollection result = new DynamicObjectCollection(type);
		for (Object[] values : rows.subList(1, rows.size())) {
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
		List<Object[]> rows = ORM.select(entityName, selectFields, filters, orderBy);
		String[] names = (String[]) rows.get(0);
		return new DataSet(new RowMeta(names, new DataType[names.length]), new java.util.ArrayList<>(rows.subList(1, rows.size())));
	}
}
