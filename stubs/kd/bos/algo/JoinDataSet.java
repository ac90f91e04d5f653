// Stand-in for the platform's join: pairs rows whose "on" columns are equal; LEFT keeps unmatched
// left rows with nulls. A selected name is read on the left side first, then the right; a constant
// item such as "0 as qty" is allowed.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.Expr;

public class JoinDataSet {

	private final DataSet left;
	private final DataSet right;
	private final JoinType joinType;
	private final List<String[]> keys = new ArrayList<>();
	private String[] fields;

	JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
		this.left = left;
		this.right = right;
		this.joinType = joinType;
	}

	public JoinDataSet on(String leftField, String rightField) {
		keys.add(new String[] { leftField, rightField });
		return this;
	}

	public JoinDataSet select(String[] fields) {
		this.fields = fields;
		return this;
	}

	public DataSet finish() {
		RowMeta leftMeta = left.getRowMeta();
		RowMeta rightMeta = right.getRowMeta();
		List<Object[]> rightRows = right.readAll();
		Object[][] items = new Object[fields.length][];
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			items[i] = Expr.parseItem(fields[i]);
			names[i] = (String) items[i][1];
		}
		List<Object[]> result = new ArrayList<>();
		for (Object[] leftRow : left.readAll()) {
			boolean matched = false;
			for (Object[] rightRow : rightRows) {
				boolean equal = true;
				for (String[] key : keys) {
					Object a = leftRow[leftMeta.getFieldIndex(key[0])];
					Object b = rightRow[rightMeta.getFieldIndex(key[1])];
					equal &= a != null && b != null && Expr.compare(a, b) == 0;
				}
				if (equal) {
					matched = true;
					result.add(select(items, leftMeta, leftRow, rightMeta, rightRow));
				}
			}
			if (!matched && joinType == JoinType.LEFT) {
				result.add(select(items, leftMeta, leftRow, rightMeta, null));
			}
		}
		return new DataSet(new RowMeta(names, new DataType[names.length]), result);
	}

	private static Object[] select(Object[][] items, RowMeta leftMeta, Object[] leftRow, RowMeta rightMeta, Object[] rightRow) {
		Object[] row = new Object[items.length];
		for (int i = 0; i < items.length; i++) {
			row[i] = ((Expr) items[i][0]).eval(name -> {
				int index = leftMeta.getFieldIndex(name);
				if (index >= 0) {
					return leftRow[index];
				}
				index = rightMeta.getFieldIndex(name);
				return rightRow == null || index < 0 ? null : rightRow[index];
			});
		}
		return row;
	}
}
