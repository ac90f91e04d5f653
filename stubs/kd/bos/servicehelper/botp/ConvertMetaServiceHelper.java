// Stand-in for the platform's conversion rule metadata, read from the main code's resource
// metadata/convertrules.json.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Reads the conversion rules once, when the class loads, from a JSON resource; loadRule gives null
 * for an unknown id, and loadRules matches source and target exactly.
 */
public class ConvertMetaServiceHelper {

	private static final List<ConvertRuleElement> RULES = new ArrayList<>();

	static {
		for (JsonNode node : EntityMetadataCache.readResource("metadata/convertrules.json")) {
			Map<String, String> fieldMap = new LinkedHashMap<>();
			node.path("fieldMap").fields().forEachRemaining(field -> fieldMap.put(field.getKey(), field.getValue().asText()));
			RULES.add(new ConvertRuleElement(node.path("id").asText(), new LocaleString(node.path("name").asText()),
					node.path("source").asText(), node.path("target").asText(), node.path("enabled").asBoolean(),
					node.path("default").asBoolean(), fieldMap));
		}
	}

	public static ConvertRuleElement loadRule(String ruleId) {
		for (ConvertRuleElement rule : RULES) {
			if (rule.getId().equals(ruleId)) {
				return rule;
			}
		}
		return null;
	}

	public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		List<ConvertRuleElement> rules = new ArrayList<>();
		for (ConvertRuleElement rule : RULES) {
			if (rule.getSource().equals(sourceEntityNumber) && rule.getTarget().equals(targetEntityNumber)) {
				rules.add(rule);
			}
		}
		return rules;
	}
}
