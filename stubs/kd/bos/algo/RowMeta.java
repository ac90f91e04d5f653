// Stand-in for the platform's row meta: the column names of a DataSet; the types are not kept.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

	private final String[] fieldNames;

	public RowMeta(String[] fieldNames, DataType[] dataTypes) {
		this.fieldNames = fieldNames;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	/** The column's position, or -1. */
	public int getFieldIndex(String name) {
		return Arrays.asList(fieldNames).indexOf(name);
	}
}
