// Stand-in for the platform's DataSet row.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {

	private final RowMeta meta;
	private final Object[] values;

	public Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(String name) {
		int index = meta.getFieldIndex(name);
		if (index < 0) {
			throw new IllegalArgumentException("No column " + name);
		}
		return values[index];
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public Long getLong(String name) {
		Object value = get(name);
		return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.toString());
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}
}
