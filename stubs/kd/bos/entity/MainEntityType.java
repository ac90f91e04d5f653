// Stand-in for the platform's main entity type: its fields and entries, the table it is stored in,
// and its operations.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	private final String table;
	private final Map<String, Map<String, Object>> operations = new HashMap<>();

	public MainEntityType(String name, String table) {
		super(name);
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	public Map<String, Map<String, Object>> getOperations() {
		return operations;
	}
}
