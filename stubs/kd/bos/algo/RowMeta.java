// Stand-in for the platform's row meta: the column names (and types) of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

	private final String[] fieldNames;
	private final DataType[] dataTypes;

	public RowMeta(String[] fieldNames, DataType[] dataTypes) {
		this.fieldNames = fieldNames;
		this.dataTypes = dataTypes;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	/** The column's position, or -1. */
	public int getFieldIndex(String name) {
		return Arrays.asList(fieldNames).indexOf(name);
	}
}
