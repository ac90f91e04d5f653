// Stand-in for the platform's base data service: unit conversions from the stored
// bd_measureunitconv rows; the material's own row first, else a row without a material, which
// serves every material.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

	public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
		QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
		DynamicObject anyMaterial = null;
		for (DynamicObject conversion : QueryServiceHelper.query("bd_measureunitconv", "material,numerator,denominator", filter.toArray())) {
			if (materialId != null && conversion.getLong("material") == materialId) {
				return conversion;
			} else if (conversion.getLong("material") == 0L) {
				anyMaterial = conversion;
			}
		}
		return anyMaterial;
	}
}
