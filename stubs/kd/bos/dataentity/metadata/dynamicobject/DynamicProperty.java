// Stand-in for the platform's DynamicProperty: a field with its value type, or an entry with its row type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {

	private final String name;
	private final Class<?> propertyType;
	private final DynamicObjectType itemType;

	public DynamicProperty(String name, Class<?> propertyType, DynamicObjectType itemType) {
		this.name = name;
		this.propertyType = propertyType;
		this.itemType = itemType;
	}

	public String getName() {
		return name;
	}

	public Class<?> getPropertyType() {
		return propertyType;
	}

	/** The row type of an entry; null for a field. */
	public DynamicObjectType getItemType() {
		return itemType;
	}

	/** 0, BigDecimal.ZERO, "" or false; null for dates and references. */
	public Object getDefaultValue() {
		if (propertyType == Long.class) {
			return 0L;
		} else if (propertyType == Integer.class) {
			return 0;
		} else if (propertyType == BigDecimal.class) {
			return BigDecimal.ZERO;
		} else if (propertyType == String.class) {
			return "";
		} else if (propertyType == Boolean.class) {
			return Boolean.FALSE;
		}
		return null;
	}

	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(name, value);
	}
}
