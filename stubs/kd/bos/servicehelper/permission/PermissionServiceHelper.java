// Stand-in for the platform's permission service: permitted orgs from the stored perm_orgperm rows
// (user, org, entitynumber, permitem); a row without an org grants all orgs.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

	public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, boolean includeDisabled, String appId,
			String entityNum, String permItemId) {
		QFilter filter = new QFilter("user", "=", userId).and("entitynumber", "=", entityNum).and("permitem", "=", permItemId);
		List<Long> orgs = new ArrayList<>();
		boolean allOrgs = false;
		for (DynamicObject row : QueryServiceHelper.query("perm_orgperm", "org", filter.toArray())) {
			allOrgs |= row.getLong("org") == 0L;
			orgs.add(row.getLong("org"));
		}
		return new HasPermOrgResult(allOrgs, orgs);
	}
}
