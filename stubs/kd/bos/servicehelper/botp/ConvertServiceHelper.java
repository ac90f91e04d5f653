// Stand-in for the platform's push conversion through the given enabled rule, or without one the
// enabled default rule between the two entities: per selected source bill one new target bill;
// same-named header fields copied; each selected row becomes a target entry row with same-named
// fields and the rule's field map applied; ids and bill numbers never copied. A selected bill or row not stored
// gives a bill report with its fail message, and the result fails.
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.orm.query.Expr;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs pushArgs) {
		ConvertOperationResult result = new ConvertOperationResult();
		ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule(pushArgs.getRuleId());
		if (pushArgs.getRuleId() == null) {
			for (ConvertRuleElement candidate : ConvertMetaServiceHelper.loadRules(pushArgs.getSourceEntityNumber(), pushArgs.getTargetEntityNumber())) {
				if (candidate.isEnabled() && candidate.isDefRule()) {
					rule = candidate;
				}
			}
		}
		if (rule == null || !rule.isEnabled()) {
			result.setMessage("The conversion rule " + pushArgs.getRuleId() + " is missing or disabled.");
			return result;
		}
		Map<Object, DynamicObject> targets = new LinkedHashMap<>();
		for (ListSelectedRow selected : pushArgs.getSelectedRows()) {
			DynamicObject source = ORM.find(pushArgs.getSourceEntityNumber(), selected.getPrimaryKeyValue());
			DynamicObject sourceRow = null;
			String entry = selected.getEntryEntityKey();
			for (DynamicObject row : source == null ? new DynamicObjectCollection() : source.getDynamicObjectCollection(entry)) {
				if (Expr.compare(row.getPkValue(), selected.getEntryPrimaryKeyValue()) == 0) {
					sourceRow = row;
				}
			}
			if (sourceRow == null) {
				result.getBillReports().add(new SourceBillReport("Source bill " + selected.getPrimaryKeyValue() + " row "
						+ selected.getEntryPrimaryKeyValue() + " is not stored."));
				continue;
			}
			DynamicObject target = targets.get(source.getPkValue());
			if (target == null) {
				target = BusinessDataServiceHelper.newDynamicObject(pushArgs.getTargetEntityNumber());
				copySameNamed(source, target);
				targets.put(source.getPkValue(), target);
			}
			DynamicObject targetRow = target.getDynamicObjectCollection(entry).addNew();
			copySameNamed(sourceRow, targetRow);
			ORM.Record record = new ORM.Record(source, entry, sourceRow);
			for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
				Object value = Expr.parse(field.getValue()).eval(record::read);
				(target.getDataEntityType().getProperty(field.getKey()) != null ? target : targetRow).set(field.getKey(), value);
			}
		}
		result.getTargetDataObjects().addAll(targets.values());
		result.setSuccess(result.getBillReports().isEmpty());
		result.setMessage(result.isSuccess() ? "" : "Push from " + pushArgs.getSourceEntityNumber() + " failed.");
		return result;
	}

	private static void copySameNamed(DynamicObject source, DynamicObject target) {
		DynamicObjectType sourceType = source.getDataEntityType();
		for (DynamicProperty property : target.getDataEntityType().getProperties()) {
			String name = property.getName();
			if (property.getItemType() == null && !"id".equals(name) && !"billno".equals(name) && sourceType.getProperty(name) != null) {
				target.set(name, source.get(name));
			}
		}
	}
}
