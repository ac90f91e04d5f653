// Stand-in for the platform's metadata cache: entity types read from the main code's resource
// metadata/entities.json; an entity not described there starts empty and learns its fields from
// the values set on it.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

	private static final JsonNode ENTITIES = readResource("metadata/entities.json");
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	/** A JSON resource of the main code. */
	public static JsonNode readResource(String name) {
		try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(name)) {
			return new ObjectMapper().readTree(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + name, e);
		}
	}

	public static synchronized MainEntityType getDataEntityType(String number) {
		MainEntityType type = TYPES.get(number);
		if (type == null) {
			JsonNode node = ENTITIES.path(number);
			type = new MainEntityType(number, node.path("table").asText(number));
			addFields(type, node.path("fields"));
			MainEntityType entityType = type;
			node.path("entries").fields().forEachRemaining(entry -> addFields(entityType.addEntry(entry.getKey()).getItemType(), entry.getValue()));
			node.path("operations").fields().forEachRemaining(operation -> {
				Map<String, Object> texts = new HashMap<>();
				operation.getValue().fields().forEachRemaining(text -> texts.put(text.getKey(), new LocaleString(text.getValue().asText())));
				entityType.getOperations().put(operation.getKey(), texts);
			});
			TYPES.put(number, type);
		}
		return type;
	}

	public static Map<String, Object> getDataEntityOperate(String number, String operationKey) {
		return getDataEntityType(number).getOperations().get(operationKey);
	}

	private static void addFields(DynamicObjectType type, JsonNode fields) {
		fields.fields().forEachRemaining(field -> type.addProperty(field.getKey(), javaType(field.getValue().asText())));
	}

	private static Class<?> javaType(String fieldType) {
		switch (fieldType) {
		case "text":
			return String.class;
		case "decimal":
			return BigDecimal.class;
		case "int":
			return Integer.class;
		case "long":
			return Long.class;
		case "boolean":
			return Boolean.class;
		case "date":
			return Date.class;
		case "ref":
			return DynamicObject.class;
		default:
			throw new IllegalArgumentException("Unknown field type " + fieldType);
		}
	}
}
