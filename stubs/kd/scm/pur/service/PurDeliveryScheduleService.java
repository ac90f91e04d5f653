// Small working replacement of the purchase application's delivery schedule service
// (IPurDeliveryScheduleService), reached through DispatchServiceHelper; it works on the stored data.
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurDeliveryScheduleService {

	private static final String SCHEDULE = "pur_deliveryschedule";

	/** Whether a draft outbound bill is linked to a row of that schedule bill. */
	public Boolean verifyIsDraw(Long billId) {
		QFilter rows = new QFilter("id", "=", billId);
		Object[] rowIds = QueryServiceHelper.query(SCHEDULE, "materialentry.id entryid", rows.toArray()).stream()
				.map(row -> row.get("entryid")).toArray();
		QFilter drafts = new QFilter("billstatus", "=", "A").and("materialentry.dsentryid", "in", rowIds);
		return !QueryServiceHelper.query("scp_saloutstock", "id", drafts.toArray()).isEmpty();
	}

	/** Adds each quantity to the named field of that schedule row and saves. */
	public void updateRelateSalOutQty(Map<Long, Map<String, BigDecimal>> paramMap) {
		DynamicObject[] bills = BusinessDataServiceHelper.load(SCHEDULE, "id",
				new QFilter("materialentry.id", "in", paramMap.keySet()).toArray());
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
				Map<String, BigDecimal> quantities = paramMap.get(row.getLong("id"));
				if (quantities != null) {
					quantities.forEach((field, qty) -> row.set(field, row.getBigDecimal(field).add(qty)));
				}
			}
		}
		SaveServiceHelper.saveOperate(SCHEDULE, bills, null);
	}

	/** Opens the schedule bill of that row, with the row id as a custom parameter. */
	public FormShowParameter assembleShowParameter(Object entryId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(SCHEDULE);
		DynamicObject bill = QueryServiceHelper.queryOne(SCHEDULE, "id", new QFilter("materialentry.id", "=", entryId).toArray());
		parameter.setCustomParam("pkId", bill == null ? null : bill.get("id"));
		parameter.setCustomParam("entryId", entryId);
		return parameter;
	}
}
