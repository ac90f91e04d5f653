// Stand-in for the platform's selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	public Object[] getEntryPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
	}
}
