// Stand-in for the platform's DynamicObject: a property map with its type (see PLATFORM.md, Data).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getPkValue() {
		return get("id");
	}

	/**
	 * A set value, else the field's default; a dotted name reads through the reference object,
	 * and "id" of a plain id value is that value.
	 */
	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		DynamicProperty property = type.getProperty(name);
		if (property != null) {
			return property.getItemType() != null ? getDynamicObjectCollection(name) : property.getDefaultValue();
		}
		int dot = name.indexOf('.');
		if (dot < 0) {
			return null;
		}
		Object head = get(name.substring(0, dot));
		String rest = name.substring(dot + 1);
		if (head instanceof DynamicObject) {
			return ((DynamicObject) head).get(rest);
		}
		return "id".equals(rest) ? head : null;
	}

	public void set(String name, Object value) {
		if (type.getProperty(name) == null) {
			// A name the type lacks is added to the shared type here, so every object of that type
			// gains the field; the platform's DynamicObject instead rejects a property its type
			// does not have.
			type.addProperty(name, value == null ? Object.class : value.getClass());
		}
		values.put(name, value);
		state.setChanged(true);
	}

	public String getString(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/** The entry rows; an entry collection exists empty on first use. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = values.get(name);
		if (value == null) {
			DynamicProperty property = type.getProperty(name);
			if (property == null || property.getItemType() == null) {
				property = type.addEntry(name);
			}
			value = new DynamicObjectCollection(property.getItemType());
			values.put(name, value);
		}
		return (DynamicObjectCollection) value;
	}

	/** A copy with its own entry rows (references are shared) and no changes marked. */
	public DynamicObject copy() {
		DynamicObject copy = new DynamicObject(type);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row.copy());
				}
				value = rows;
			}
			copy.values.put(entry.getKey(), value);
		}
		return copy;
	}
}
