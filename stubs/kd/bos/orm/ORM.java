// Stand-in for the platform's data layer: one process-wide in-memory store of saved objects per
// table, and the query over it (see PLATFORM.md, Data and Queries).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.Expr;
import kd.bos.orm.query.QFilter;

public final class ORM {

	private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
	private static long lastId = 100000L;

	private ORM() {
	}

	private static synchronized Map<String, DynamicObject> table(String entity) {
		return TABLES.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(), key -> new LinkedHashMap<>());
	}

	/**
	 * Gives new objects and entry rows unique positive ids, a bill without a number its id as number,
	 * stores copies and returns the ids.
	 */
	public static synchronized Object[] save(String entity, DynamicObject[] objects) {
		Map<String, DynamicObject> table = table(entity);
		Object[] ids = new Object[objects.length];
		for (int i = 0; i < objects.length; i++) {
			assignIds(objects[i]);
			if ("".equals(objects[i].getString("billno"))) {
				objects[i].set("billno", String.valueOf(objects[i].getPkValue()));
			}
			table.put(String.valueOf(objects[i].getPkValue()), objects[i].copy());
			ids[i] = objects[i].getPkValue();
		}
		return ids;
	}

	private static void assignIds(DynamicObject object) {
		Object id = object.getPkValue();
		if (id == null || "".equals(id) || "0".equals(id.toString())) {
			object.set("id", ++lastId);
		}
		for (DynamicProperty property : object.getDataEntityType().getProperties()) {
			if (property.getItemType() != null) {
				object.getDynamicObjectCollection(property.getName()).forEach(ORM::assignIds);
			}
		}
		object.getDataEntityState().setChanged(false);
	}

	/** A copy of the stored object with that primary key, or null. */
	public static synchronized DynamicObject find(String entity, Object id) {
		DynamicObject stored = table(entity).get(String.valueOf(id));
		return stored == null ? null : stored.copy();
	}

	/** Copies of the stored bills that have a row passing the filters. */
	public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
		Set<DynamicObject> bills = new LinkedHashSet<>();
		for (Record record : records(entity, new ArrayList<>(), filters)) {
			bills.add(record.bill);
		}
		List<DynamicObject> copies = new ArrayList<>();
		bills.forEach(bill -> copies.add(bill.copy()));
		return copies;
	}

	/** The selected columns of the rows passing the filters, in the given order. */
	public static synchronized DataSet select(String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<Object[]> items = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		for (String item : selectFields.split(",")) {
			if (!item.trim().isEmpty()) {
				Object[] parsed = Expr.parseItem(item);
				((Expr) parsed[0]).collectPaths(paths);
				items.add(parsed);
			}
		}
		List<Object[]> orders = new ArrayList<>();
		if (orderBy != null) {
			for (String order : orderBy.split(",")) {
				String[] parts = order.trim().split("\\s+");
				if (!parts[0].isEmpty()) {
					orders.add(new Object[] { parts[0], parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) });
					paths.add(parts[0]);
				}
			}
		}
		List<Record> records = records(entity, paths, filters);
		for (int i = orders.size() - 1; i >= 0; i--) {
			String path = (String) orders.get(i)[0];
			Comparator<Record> comparator = (x, y) -> Expr.compare(x.read(path), y.read(path));
			records.sort((Boolean) orders.get(i)[1] ? comparator.reversed() : comparator);
		}
		List<Object[]> result = new ArrayList<>();
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) items.get(i)[1];
		}
		for (Record record : records) {
			Object[] row = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				row[i] = ((Expr) items.get(i)[0]).eval(record::read);
			}
			result.add(row);
		}
		return new DataSet(new RowMeta(names, new DataType[names.length]), result);
	}

	/**
	 * One row per stored bill, or one per row of the entry that a selected, filtered or ordered path
	 * names; only rows passing every filter.
	 */
	private static List<Record> records(String entity, List<String> paths, QFilter[] filters) {
		for (QFilter filter : filters) {
			if (filter != null) {
				filter.collectPaths(paths);
			}
		}
		List<Record> records = new ArrayList<>();
		for (DynamicObject bill : table(entity).values()) {
			String entry = null;
			for (String path : paths) {
				DynamicProperty property = bill.getDataEntityType().getProperty(path.split("\\.")[0]);
				if (property != null && property.getItemType() != null) {
					entry = property.getName();
					break;
				}
			}
			if (entry == null) {
				addIfPasses(records, new Record(bill, null, null), filters);
			} else {
				for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
					addIfPasses(records, new Record(bill, entry, row), filters);
				}
			}
		}
		return records;
	}

	private static void addIfPasses(List<Record> records, Record record, QFilter[] filters) {
		for (QFilter filter : filters) {
			if (filter != null && !filter.test(record::read)) {
				return;
			}
		}
		records.add(record);
	}

	/** A stored bill, with one row of one of its entries when the query runs over that entry. */
	public static final class Record {

		private final DynamicObject bill;
		private final String entry;
		private final DynamicObject row;

		public Record(DynamicObject bill, String entry, DynamicObject row) {
			this.bill = bill;
			this.entry = entry;
			this.row = row;
		}

		/** The value of a path; a reference gives its id, an empty reference 0. */
		public Object read(String path) {
			DynamicObject target = bill;
			if (entry != null && path.startsWith(entry + ".")) {
				target = row;
				path = path.substring(entry.length() + 1);
			}
			int dot = path.lastIndexOf('.');
			Object owner = dot < 0 ? target : target.get(path.substring(0, dot));
			String name = path.substring(dot + 1);
			if (!(owner instanceof DynamicObject)) {
				return "id".equals(name) ? owner : null;
			}
			Object value = ((DynamicObject) owner).get(name);
			if (value instanceof DynamicObject) {
				return ((DynamicObject) value).getPkValue();
			}
			DynamicProperty property = ((DynamicObject) owner).getDataEntityType().getProperty(name);
			return value == null && property != null && property.getPropertyType() == DynamicObject.class ? (Object) 0L : value;
		}
	}
}
