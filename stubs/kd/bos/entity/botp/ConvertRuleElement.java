// Stand-in for the platform's conversion rule: source and target entities, whether it is enabled
// or the default, and its field map (target field -> expression on the source bill and row).
package kd.bos.entity.botp;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {

	private final String id;
	private final LocaleString name;
	private final String source;
	private final String target;
	private boolean enabled;
	private final boolean defRule;
	private final Map<String, String> fieldMap;

	public ConvertRuleElement(String id, LocaleString name, String source, String target, boolean enabled, boolean defRule,
			Map<String, String> fieldMap) {
		this.id = id;
		this.name = name;
		this.source = source;
		this.target = target;
		this.enabled = enabled;
		this.defRule = defRule;
		this.fieldMap = fieldMap;
	}

	public String getId() {
		return id;
	}

	public LocaleString getName() {
		return name;
	}

	public String getSource() {
		return source;
	}

	public String getTarget() {
		return target;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDefRule() {
		return defRule;
	}

	public Map<String, String> getFieldMap() {
		return fieldMap;
	}
}
