// Stand-in for the platform's DynamicObjectType: the named properties of an entity or entry.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	public List<DynamicProperty> getProperties() {
		return new ArrayList<>(properties.values());
	}

	public DynamicProperty addProperty(String name, Class<?> propertyType) {
		return properties.computeIfAbsent(name, key -> new DynamicProperty(key, propertyType, null));
	}

	public DynamicProperty addEntry(String name) {
		DynamicProperty entry = new DynamicProperty(name, List.class, new DynamicObjectType(name));
		properties.put(name, entry);
		return entry;
	}
}
