// Stand-in for the platform's DataSet: eager, a row meta and a list of rows; reading consumes it
// (see PLATFORM.md, DataSet).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.orm.query.Expr;

public class DataSet implements Iterable<Row>, AutoCloseable {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private int position;

	public DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	public boolean hasNext() {
		return position < rows.size();
	}

	public Row next() {
		return new Row(meta, rows.get(position++));
	}

	@Override
	public Iterator<Row> iterator() {
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return DataSet.this.hasNext();
			}

			@Override
			public Row next() {
				return DataSet.this.next();
			}
		};
	}

	/** The rows not read yet, which are read by this call. */
	public List<Object[]> readAll() {
		List<Object[]> rest = new ArrayList<>(rows.subList(position, rows.size()));
		position = rows.size();
		return rest;
	}

	@Override
	public void close() {
		position = rows.size();
	}

	public DataSet copy() {
		return new DataSet(meta, rows);
	}

	public JoinDataSet join(DataSet right, JoinType joinType) {
		return new JoinDataSet(this, right, joinType);
	}

	public GroupbyDataSet groupBy(String[] groupFields) {
		return new GroupbyDataSet(this, groupFields);
	}

	public DataSet union(DataSet other) {
		List<Object[]> all = readAll();
		if (other != null) {
			all.addAll(other.readAll());
		}
		return new DataSet(meta, all);
	}

	/** Ascending by each column in turn, nulls first. */
	public DataSet orderBy(String[] fields) {
		List<Object[]> sorted = readAll();
		for (int i = fields.length - 1; i >= 0; i--) {
			int index = meta.getFieldIndex(fields[i]);
			sorted.sort((x, y) -> Expr.compare(x[index], y[index]));
		}
		return new DataSet(meta, sorted);
	}

	/** The whole DataSet as one group. */
	public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
		return GroupbyDataSet.reduce(Collections.singletonList(this), function);
	}
}
