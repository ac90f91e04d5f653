// Stand-in for the platform's DynamicObjectCollection: entry rows of one row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType dynamicObjectType;

	public DynamicObjectCollection() {
		this(null);
	}

	public DynamicObjectCollection(DynamicObjectType dynamicObjectType) {
		this.dynamicObjectType = dynamicObjectType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(dynamicObjectType);
		add(row);
		return row;
	}
}
