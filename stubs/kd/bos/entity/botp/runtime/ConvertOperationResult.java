// Stand-in for the platform's push result: success, message, bill reports and the new target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private boolean success;
	private String message;
	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targetDataObjects = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	public List<DynamicObject> getTargetDataObjects() {
		return targetDataObjects;
	}

	/** Hands the new target bills to the provider and returns them. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, IDataEntityType dataEntityType) {
		provider.fillReferenceData(targetDataObjects.toArray(), dataEntityType);
		return targetDataObjects;
	}

	public void release(IRefrencedataProvider provider, IDataEntityType dataEntityType) {
		// The stand-in holds nothing to release.
	}
}
