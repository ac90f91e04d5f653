// Stand-in for the platform's reference data provider.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

	void fillReferenceData(Object[] dataEntities, IDataEntityType dataEntityType);
}
