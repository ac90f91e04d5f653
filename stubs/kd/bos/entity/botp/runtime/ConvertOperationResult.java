// Stand-in for the platform's push result: an operation result with bill reports and the new target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {

	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targetDataObjects = new ArrayList<>();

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
