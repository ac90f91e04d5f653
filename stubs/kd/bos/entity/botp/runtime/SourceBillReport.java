// Stand-in for the platform's per-source-bill conversion report.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

	private final String failMessage;

	public SourceBillReport(String failMessage) {
		this.failMessage = failMessage;
	}

	public String getFailMessage() {
		return failMessage;
	}
}
