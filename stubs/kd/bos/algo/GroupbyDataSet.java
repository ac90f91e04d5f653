// Stand-in for the platform's group-by: one row per key in first-seen order with BigDecimal sums,
// or each group's rows handed in input order to a reduce function.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

	private final DataSet source;
	private final String[] groupFields;
	private final List<String> sumFields = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] groupFields) {
		this.source = source;
		this.groupFields = groupFields;
	}

	public GroupbyDataSet sum(String field) {
		sumFields.add(field);
		return this;
	}

	public DataSet finish() {
		RowMeta meta = source.getRowMeta();
		String[] names = new String[groupFields.length + sumFields.size()];
		List<Object[]> result = new ArrayList<>();
		for (DataSet group : groups()) {
			List<Object[]> rows = group.readAll();
			Object[] row = new Object[names.length];
			for (int i = 0; i < groupFields.length; i++) {
				row[i] = rows.get(0)[meta.getFieldIndex(groupFields[i])];
			}
			for (int i = 0; i < sumFields.size(); i++) {
				BigDecimal sum = BigDecimal.ZERO;
				for (Object[] each : rows) {
					Object value = each[meta.getFieldIndex(sumFields.get(i))];
					sum = value == null ? sum : sum.add(new BigDecimal(value.toString()));
				}
				row[groupFields.length + i] = sum;
			}
			result.add(row);
		}
		System.arraycopy(groupFields, 0, names, 0, groupFields.length);
		for (int i = 0; i < sumFields.size(); i++) {
			names[groupFields.length + i] = sumFields.get(i);
		}
		return new DataSet(new RowMeta(names, new DataType[names.length]), result);
	}

	public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
		return reduce(groups(), function);
	}

	private Collection<DataSet> groups() {
		RowMeta meta = source.getRowMeta();
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] row : source.readAll()) {
			Object[] key = new Object[groupFields.length];
			for (int i = 0; i < key.length; i++) {
				key[i] = row[meta.getFieldIndex(groupFields[i])];
			}
			groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(row);
		}
		List<DataSet> result = new ArrayList<>();
		groups.values().forEach(rows -> result.add(new DataSet(meta, rows)));
		return result;
	}

	static DataSet reduce(Collection<DataSet> groups, ReduceGroupFunctionWithCollector function) {
		List<Object[]> result = new ArrayList<>();
		for (DataSet group : groups) {
			function.reduce(group.iterator(), result::add);
		}
		return new DataSet(function.getResultRowMeta(), result);
	}
}
