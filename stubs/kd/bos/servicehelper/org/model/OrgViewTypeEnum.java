// Stand-in for the platform's org view types.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

	IS_ORGUNIT("01");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
