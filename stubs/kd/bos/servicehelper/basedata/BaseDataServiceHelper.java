// Stand-in for the platform's base data service: unit conversions from the stored
// bd_measureunitconv rows; a row without a material serves every material.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId)
				.and(new QFilter("material", "=", materialId).or(new QFilter("material", "=", 0L)));
		DynamicObjectCollection conversions = QueryServiceHelper.query("bd_measureunitconv", "material,numerator,denominator",
				filter.toArray(), "material desc");
		return conversions.isEmpty() ? null : conversions.get(0);
	}
}
