// Stand-in for the platform's form show parameter: which form to open and its custom parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

	private String formId;
	private final Map<String, Object> customParams = new HashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Object getCustomParam(String name) {
		return customParams.get(name);
	}

	public void setCustomParam(String name, Object value) {
		customParams.put(name, value);
	}
}
