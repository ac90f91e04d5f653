/*
 * Supports the supplier side of the delivery schedule: it works out which selected schedule lines
 * may ship, checks them against linked order lines and draft outbound bills, pushes them through a
 * conversion rule into sales outbound bills and saves those, and runs the promise-confirmation
 * operation. Most methods report through a map with a "succed" flag, an optional "message" and,
 * after a save, "data"; callers merge these maps with putAll, so a later write of a key replaces
 * an earlier one. Delivery runs from executeDeliver through doMultiRowExecute and
 * pushMultiRowExecute into executePush, taking the entry ids produced by assembleSelectRowIds and
 * assembleCanDeliveryData. Several checks and write-backs are delegated to the remote
 * "IPurDeliveryScheduleService" through DispatchServiceHelper. The only state the methods share is
 * the logger and the entity key constant.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.LanguageHelper;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * A final holder of static methods with no instance state, so every call works only on its
 * arguments and on what it queries.
 */
public final class ScpDeliveryScheduleHelper {
	
	/**
	 * Entity key used by the queries, by the confirmpromise operation calls and by the operation
	 * metadata lookups in this class.
	 */
	public static final String SCP_SCHEDULE_DELIVERY = "scp_scheduledelivery";
	
	private static final Log log = LogFactory.getLog(ScpDeliveryScheduleHelper.class.getName());
	
	/**
	 * 批量执行下推操作
	 * 
	 * @param dynamicObjects 采购供货计划单数据
	 * @param deliverEntryId 下推的采购供货计划单行.
	 * @return Map<String, Object> 执行的返回结果集合.
	 */
	public static Map<String, Object> executeDeliver(DynamicObject[] dynamicObjects, Set<String> deliverEntryId) {
		// The map starts as a success, and the putAll below lets the push result overwrite
		// "succed" and "message". An empty id set skips the push entirely and returns FALSE with
		// the "no deliverable lines" message; a null set is not handled.
		Map<String, Object> returnMap = new HashMap<>(2);
		returnMap.put("succed", Boolean.TRUE);
		if (deliverEntryId.size() > 0) {
			Map<String, String> deliveryExtEntryPro = assembleDeliveryExtEntryPro();
			returnMap.putAll(doMultiRowExecute(dynamicObjects, new ArrayList<>(deliverEntryId), deliveryExtEntryPro));	
		} else {
			returnMap.put("succed", Boolean.FALSE);
			returnMap.put("message", ResManager.loadKDString("不存在满足发货条件的行。", "ScpDeliveryScheduleHelper_1", "scm-scp-business"));
		}
		return returnMap;
	}
	
	
	/**
	 * 检验是否存在草稿出库单
	 * 
	 * @param billId 交货计划单id
	 * @return Boolean true:草稿出库单存在；false：不存在
	 */
	public static Boolean verifyIsDraw(Long billId) {
		// The remote result is cast straight to Boolean, so the service must return a Boolean or
		// null.
		return (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur", "IPurDeliveryScheduleService", "verifyIsDraw", new Object[] { billId });
	}
	
	
	/**
	 * 组装可发货的数据
	 * 
	 * @param dynamicObjects 交货计划单数据
	 * @return Set<String> 可发货的交货计划单分录id集合.
	 */
	@Deprecated
	public static Set<String> assembleCanDeliveryData(DynamicObject[] dynamicObjects) {
		// Collects the id of every entry of every bill, so all lines count as selected, then
		// defers to the two-argument version.
		Set<Long> selectRows = new HashSet<>(156);
		for (DynamicObject bill : dynamicObjects) {
			DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				selectRows.add(row.getLong("id"));
			}
		}
		return assembleCanDeliveryData(dynamicObjects, selectRows);
	}
	
	/**
	 * 组装可发货的数据
	 * 
	 * @param dynamicObjects 交货计划单数据
	 * @return Set<String> 可发货的交货计划单分录id集合.
	 */
	public static Set<String> assembleCanDeliveryData(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
		// Each selected line is checked in a fixed order and gets at most one message. Messages
		// from all bills are collected and thrown together as one KDException after the loop, so a
		// single failing line makes the whole call fail even if other lines passed.
		Set<String> canDeliveryEntry = new HashSet<>(156);
		StringBuilder checkMessage = new StringBuilder();
		for (DynamicObject bill : dynamicObjects) {
			DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				// 非选择的行不处理.
				Long entryId = row.getLong("id");
				if (!selectRows.contains(entryId)) {
					continue;
				}
				
				String seq = row.getString("seq");
				String promisestatus = row.getString("promisestatus");
				String entrystatus = row.getString("entrystatus");
				
				BigDecimal promiseqty = row.getBigDecimal("promiseqty");
				BigDecimal sumoutstockqty = row.getBigDecimal("sumoutstockqty");
				// A line is rejected once its linked outbound quantity has reached the confirmed
				// quantity. For example, promiseqty 10 with sumoutstockqty 10 is rejected and 10
				// with 6 goes on. A promiseqty of zero skips this check.
				if (promiseqty.compareTo(BigDecimal.ZERO) > 0 && sumoutstockqty.compareTo(promiseqty) >= 0) {
					checkMessage.append(ResManager.loadKDString("第{0}行：关联发货数量小于确认到货数量时才能发货。", "ScpDeliveryScheduleHelper_5", "scm-scp-business", seq)).append("\r\n");
					continue;
				}
				
				// 行状态为“正常”且“确认状态为已确认”才能发货.
				if ("D".equalsIgnoreCase(promisestatus) || !"A".equalsIgnoreCase(entrystatus)) {
					checkMessage.append(ResManager.loadKDString("第{0}行不满足“行状态=正常”且“确认状态=已确认”，不允许发货。", "ScpDeliveryScheduleHelper_8", "scm-scp-business", seq)).append("\r\n");
					continue;
				}
				// By this point entrystatus is already "A", so the outcome turns on promisestatus
				// alone. "A" or "C" reach the else message, and any other value passes. For
				// example, "B" adds the entry id as a string.
				if (!"A".equalsIgnoreCase(promisestatus) && !"C".equalsIgnoreCase(promisestatus) && "A".equalsIgnoreCase(entrystatus)) {
					canDeliveryEntry.add(String.valueOf(entryId));
				} else {
					checkMessage.append(ResManager.loadKDString("第{0}行：行状态为正常并且供应商已确认的分录才允许发货。", "ScpDeliveryScheduleHelper_6", "scm-scp-business", seq)).append("\r\n");
				}
			}
		}
		// Throwing instead of returning a partial set means callers only receive ids when every
		// selected line passed.
		if (checkMessage.length() > 0) {
			throw new KDException(new ErrorCode("SRMEXCEPTIONCODE001", checkMessage.toString()));
		}
		return canDeliveryEntry;
	}
	
	/**
	 * 校验选择行是否同时存在关联源单和未关联源单的行.
	 * 
	 * @param dynamicObjects 交货计划单数据
	 * @param selectRows 选择的行.
	 * @return boolean 检验成功或失败.
	 */
	public static boolean verifyUniqueSourceBill(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
		// A selected line with an empty or "0" srcbillid counts as unlinked. The sets record
		// presence only, so the result is false exactly when the selection mixes linked and
		// unlinked lines. It is true when all are linked, all are unlinked, or no selected line
		// was found.
		Set<String> sourceOrderEntry = new HashSet<>(selectRows.size());
		Set<String> sourceEmptyEntry = new HashSet<>(selectRows.size());
		for (DynamicObject bill : dynamicObjects) {
			DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				// 非选择的行不处理.
				Long entryId = row.getLong("id");
				if (!selectRows.contains(entryId)) {
					continue;
				}
				String srcbillid = row.getString("srcbillid");
				if (srcbillid.isEmpty() || "0".equals(srcbillid)) {
					sourceEmptyEntry.add(srcbillid);
					continue;
				}
				sourceOrderEntry.add(srcbillid);
			}
		}
		// 选择行不能同时包含关联源单和未关联源单的行
		return sourceOrderEntry.isEmpty() || sourceEmptyEntry.isEmpty();
	}
	
	/**
	 * 校验选择行中是否存在关联源单的行.
	 * 
	 * @param dynamicObjects 交货计划单数据
	 * @param selectRows 选择的行.
	 * @return boolean 检验成功或失败.
	 */
	public static boolean verifySourceOrderBill(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
		// True when at least one selected line has a srcbillid other than empty or "0".
		Set<String> sourceOrderEntry = new HashSet<>(selectRows.size());
		for (DynamicObject bill : dynamicObjects) {
			DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				// 非选择的行不处理.
				Long entryId = row.getLong("id");
				if (!selectRows.contains(entryId)) {
					continue;
				}
				String srcbillid = row.getString("srcbillid");
				if (srcbillid.isEmpty() || "0".equals(srcbillid)) {
					continue;
				}
				sourceOrderEntry.add(srcbillid);
			}
		}
		return !sourceOrderEntry.isEmpty();
	}

	
	/**
	 * 判断是否存在草稿出库单
	 * 
	 * @param dynamicObjects 交货计划单数据
	 * @param selectRows 选择行集合
	 * @return Map<String, Object> true：没有草稿出库单；false：存在草稿出库单
	 */
	public static Map<String, Object> verifyDraftSaloutStockBill(DynamicObject[] dynamicObjects, Set<Long> selectRows) {
		// Gathers four id sets from the selected lines, then runs the order, schedule, closed-line
		// and draft checks only if at least one entry id was collected. With no usable entry id,
		// the result is just "succed" TRUE. The return value is a map, not a Boolean.
		Set<String> checkScheduleEntry = new HashSet<>(selectRows.size());
		Set<Long> scheduleBillIds = new HashSet<>(selectRows.size());
		Set<Long> orderBillIds = new HashSet<>(selectRows.size());
		// 采购订单分录id
 		Set<String> orderPoentryIds = new HashSet<>(selectRows.size());
		for (DynamicObject bill : dynamicObjects) {
			DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				// 非选择的行不处理.
				Long entryId = row.getLong("id");
				if (!selectRows.contains(entryId)) {
					continue;
				}
				// The bill id is read once per selected row; the set removes repeats, so each bill
				// is queried once.
				String billid = bill.getString("id");
				String entryid = row.getString("id");
				String srcbillid = row.getString("srcbillid");
				String poentryid = row.getString("poentryid");
				if (!entryid.isEmpty() && !"0".equals(entryid)) {
					checkScheduleEntry.add(entryid);
				}
				if (!billid.isEmpty() && !"0".equals(billid)) {
					scheduleBillIds.add(Long.parseLong(billid));
				}
				if (!srcbillid.isEmpty() && !"0".equals(srcbillid)) {
					orderBillIds.add(Long.parseLong(srcbillid));
				}
				// Unlike the other ids, poentryid is only checked for emptiness, so a "0" value is
				// kept and used in the closed-line query.
				if (!poentryid.isEmpty()) {
					orderPoentryIds.add(poentryid);
				}
			}
		}
		Map<String, Object> resultMap = new HashMap<>(3);
		resultMap.put("succed", Boolean.TRUE);
		// Each putAll overwrites "succed" and "message" from the checks before it, so the order of
		// these calls decides which failure survives. The entry check's "succed" is put only when
		// FALSE, and the closed-line check writes keys only on failure, so a pass leaves earlier
		// keys as they are.
		if (!checkScheduleEntry.isEmpty()) {
			//校验关联订单的分录
			resultMap.putAll(ScpOrderBillHelper.assembleEntryCheckMessage(orderBillIds));
			//校验交货计划单是否存在可发货的分录
			Map<String, Object> scheduleCheck = ScpDeliveryScheduleHelper.assembleEntryCheckMessage(scheduleBillIds);
			scheduleCheck.remove("succed", Boolean.TRUE);
			resultMap.putAll(scheduleCheck);
			//校验关联采购订单行是否已关闭
			resultMap.putAll(assembleOrderEntryCheckMessage(dynamicObjects, orderPoentryIds));
			//校验关联出库单草稿数据
			if (!ScpBillParamHelper.getBooleanBillParam("scp_saloutstock", "verifydraftbill")) {
				resultMap.putAll(ScpSalOutStockBillHelper.verifySalOutDraftData(checkScheduleEntry, Boolean.FALSE));
			}
			scheduleBillIds.clear();
			checkScheduleEntry.clear();
		}
		return resultMap;
	}
	
	/**
	 * 组装采购订单校验信息.
	 * 
	 * @param dynamicObjects 交货计划单数据
	 * @param orderPoentryIds 采购订单分录id集合
	 * @return resultMap 校验采购订单是否关闭.
	 */
	private static Map<String, Object> assembleOrderEntryCheckMessage(DynamicObject[] dynamicObjects, Set<String> orderPoentryIds) {
		// Queries scp_order lines whose poentryid is in the set and keeps those whose entrystatus
		// is not "A". It then walks every line of the given bills, not only the selected ones, and
		// reports each line whose poentryid matched. For example, a line with seq 3 on order PO-01
		// gives "第3行 … （采购订单：PO-01）". With no match the map stays empty.
		Map<String, Object> resultMap = new HashMap<>(3);
		// key:采购订单分录id value:分录行状态
		Map<String, String> poentryidentrystatus = new HashMap<>(3);
		QFilter qFilter = new QFilter("materialentry.poentryid", "in", orderPoentryIds);
		// Uses an empty trace id and sorts by entry id. The finally block closes the DataSet even
		// when iteration throws.
		DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_order", "id,materialentry.id entryid,materialentry.poentryid poentryid,materialentry.entrystatus entrystatus", new QFilter[] { qFilter }, "materialentry.id");
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String poentryid = row.getString("poentryid");
				String entrystatus = row.getString("entrystatus");
				// Any status other than "A" counts as closed. A repeated poentryid keeps the
				// status of the last row read.
				if (!"A".equals(entrystatus)) {
					poentryidentrystatus.put(poentryid, entrystatus);
				}
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		if (!poentryidentrystatus.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (DynamicObject bill : dynamicObjects) {
				DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
				for (DynamicObject row : materialentry) {
					String poentryid = row.getString("poentryid");
					String entrystatus = poentryidentrystatus.get(poentryid);
					if (entrystatus != null) {
						int seq = row.getInt("seq");
						String pobillno = row.getString("pobillno");
						String tips = ResManager.loadKDString("第{0}行：采购订单行已关闭，不允许发货。（采购订单：{1}）", 
								"ScpDeliveryScheduleHelper_9", "scm-scp-business",
								new Object[] { seq, pobillno });
						sb.append(tips).append(System.lineSeparator());
					}
				}
			}
			if (sb.length() > 0) {
				resultMap.put("succed", Boolean.FALSE);
				resultMap.put("message", sb.toString());
			}
			return resultMap;
		}
		return resultMap;
	}

	/**
	 * 组装交货计划单校验信息.
	 * 
	 * @param scheduleBillIds 交货计划单id集合
	 * @return resultMap 校验交货计划单是否存在未下推的分录.
	 */
	public static Map<String, Object> assembleEntryCheckMessage(Set<Long> scheduleBillIds) {
		// Fails only when none of the given bills has a line still below its confirmed base
		// quantity. For example, lines at 5/5 and 3/5 leave one available line, so the check
		// passes.
		Map<String, Object> resultMap = new HashMap<>(3);
		resultMap.put("succed", Boolean.TRUE);
		Set<Long> allSalOutEntry = assembleAvailableEntry(scheduleBillIds);
		if (allSalOutEntry.isEmpty()) {
			resultMap.put("succed", Boolean.FALSE);
			String tips = ResManager.loadKDString("你选择的数据已全部发货。", "ScpDeliveryScheduleHelper_3", "scm-scp-business");
			resultMap.put("message", tips);
		}
		return resultMap;
	}
	
	/**
	 * 组装未下推的分录.
	 * 
	 * @param scheduleBillIds 交货计划单id集合
	 * @return Set<Long> 未下推的分录id集合.
	 */
	public static Set<Long> assembleAvailableEntry(Set<Long> scheduleBillIds) {
		// Returns the entry ids whose relateoutstockbasicqty is still below promisebasicqty. The
		// comparison is done in the query filter, so the ids come back already filtered.
		Set<Long> allSalOutEntry = new HashSet<>(16);
		DataSet dataSet = QueryServiceHelper.queryDataSet("", SCP_SCHEDULE_DELIVERY, 
				"id,materialentry.id entryid", new QFilter[] { new QFilter("id", "in", scheduleBillIds)
				.and(QFilter.of("materialentry.relateoutstockbasicqty < materialentry.promisebasicqty ")) }, "id");
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long entryid = row.getLong("entryid");
				allSalOutEntry.add(entryid);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return allSalOutEntry;
	}
	
	
	/**
	 * 执行确认到货检验操作
	 * 
	 * @param pkIds 交货计划单数据主键id
	 * @param listSelectedRows 需要进行确认到货的业务行
	 * @return OperationResult 执行结果传输的数据对象
	 */
	public static OperationResult executeConfirmPromiseCheck(Object[] pkIds, ListSelectedRowCollection listSelectedRows) {
		// Passes the selected rows as JSON under "bos_listselectedrowcollection", in the same
		// serialized form that assembleSelectRowIds reads back. The operation is addressed by
		// primary keys, not by loaded objects.
		OperateOption operateOption = OperateOption.create();
		
		// 设置操作参数，仅执行校验
		operateOption.setVariableValue("currbizappid", "scp");
		operateOption.setVariableValue("isOnlyValidator", "true");
		
		String listSelectedRowsJson = SerializationUtils.toJsonString(listSelectedRows);
		operateOption.setVariableValue("bos_listselectedrowcollection", listSelectedRowsJson);
		
		return OperationServiceHelper.executeOperate("confirmpromise", ScpDeliveryScheduleHelper.SCP_SCHEDULE_DELIVERY, pkIds, operateOption);
	}
	
	/**
	 * 执行确认到货操作
	 * @param dynamicObjects 交货计划单数据
	 * @param listSelectedRows 需要进行确认到货的业务行
	 * @return OperationResult 执行结果传输的数据对象
	 */
	public static OperationResult executeConfirmPromise(DynamicObject[] dynamicObjects, ListSelectedRowCollection listSelectedRows) {
		// Works in three phases. First, selected lines need a confirmed quantity and date, or a
		// failed OperationResult is returned without running the operation. Next, confirmation
		// fields on edited unselected lines are reset. Finally, confirmpromise runs on the
		// in-memory objects.
		OperateOption operateOption = OperateOption.create();
		
		// Entry keys are matched with row.getPkValue() through equals, so the key types in the
		// selection must match the stored key type.
		Set<Object> selectedEntryIds = new HashSet<>(listSelectedRows.size());
		for (ListSelectedRow selectedRow : listSelectedRows) {
			selectedEntryIds.add(selectedRow.getEntryPrimaryKeyValue());
		}
		
		// 设置操作参数
		operateOption.setVariableValue("currbizappid", "scp");
		String listSelectedRowsJson = SerializationUtils.toJsonString(listSelectedRows);
		operateOption.setVariableValue("bos_listselectedrowcollection", listSelectedRowsJson);
		
		/*校验选择行的确认数量和确认到货日期是否为空*/
		StringBuilder validFalseSelectRowIds = new StringBuilder();
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : rows) {
				Object entryPkId = row.getPkValue();
				int rowIndex = row.getInt("seq");
				
				if(!selectedEntryIds.contains(entryPkId)) {
					continue;
				}
				
				BigDecimal promiseqtyValue = row.getBigDecimal("promiseqty");
				Date promisedateValue = row.getDate("promisedate");
				// A line passes with a non-null date and a quantity other than zero; a negative
				// quantity also passes. For example, failing rows 2 and 5 build "2,5,".
				if(promisedateValue != null && promiseqtyValue.compareTo(BigDecimal.ZERO) != 0) {
					continue;
				}
				
				validFalseSelectRowIds.append(rowIndex).append(",");
			}
		}
		
		if(validFalseSelectRowIds != null && validFalseSelectRowIds.length() > 0) {
			// Drops the trailing comma, so "2,5," becomes "2,5", which MessageFormat puts into the
			// {0} placeholder.
			validFalseSelectRowIds.deleteCharAt(validFalseSelectRowIds.length() - 1);
			String errorMessage = MessageFormat.format(
					ResManager.loadKDString("第（{0}）行确认数量和确认到货日期不能为空。", "ScpDeliveryScheduleHelper_0", "scm-scp-business", new Object[] {}),
					validFalseSelectRowIds.toString());
			OperationResult result = new OperationResult();
			result.setMessage(errorMessage);
			result.setSuccess(false);
			return result;
		}
		
		// 清空已修改的非选中行确认数据
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
			DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
			
			// Properties are looked up from the entry type and null-checked, so an entry type
			// without one of these fields is tolerated.
			DynamicProperty promiseqty = dynamicObjectType.getProperty("promiseqty");
			DynamicProperty promisebasicqty = dynamicObjectType.getProperty("promisebasicqty");
			DynamicProperty promisedate = dynamicObjectType.getProperty("promisedate");
			DynamicProperty supplierremark = dynamicObjectType.getProperty("supplierremark");
	
			for (DynamicObject row : rows) {
				Object entryPkId = row.getPkValue();
				// Only rows that are both changed and unselected are reset. This discards edits
				// the user made to lines outside the selection before the operation runs on these
				// objects; unchanged unselected rows keep their stored values.
				if(row.getDataEntityState().isChanged() && !selectedEntryIds.contains(entryPkId)) {
					if(promiseqty != null) {
						promiseqty.setValue(row, BigDecimal.ZERO);
					}
					if(promisebasicqty != null) {
						promisebasicqty.setValue(row, BigDecimal.ZERO);
					}
					if(promisedate != null) {
						promisedate.setValue(row, null);
					}
					if(supplierremark != null) {
						supplierremark.setValue(row, "");
					}
				}
			}
		}
		
		return OperationServiceHelper.executeOperate("confirmpromise", ScpDeliveryScheduleHelper.SCP_SCHEDULE_DELIVERY, dynamicObjects, operateOption);
	}

	/**
	 * 对行进行批量下推
	 * 
	 * @param dynamicObjects 交货计划单据集合
	 * @param canDeliverEntryId 可发货的交货计划单分录ID集合
	 * @param deliveryExtEntryPro 下推时复制的出库单实体字段和交货计划单实体字段映射关系.
	 * @return Map<String, Object> 执行的返回结果集合.
	 */
	private static Map<String, Object> doMultiRowExecute(DynamicObject[] dynamicObjects, List<String> canDeliverEntryId, Map<String, String> deliveryExtEntryPro) {
		// Groups the deliverable entries by bill id in a LinkedHashMap, so the push keeps bill
		// order. It also records each entry's source entry id for the conversion's custom
		// parameters. The deliveryExtEntryPro argument is not read here.
		Map<String, Object> returnMap =  new HashMap<>(2);
		returnMap.put("succed", Boolean.TRUE);
		returnMap.put("message", "");
		// Map<交货计划单主键ID,分录ID集合>
		Map<Long, Collection<Long>> pushScheduleData = new LinkedHashMap<>(20);
		LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap = new LinkedHashMap<>(56);
		List<Map<String, String>> orderInfoS = null;
		Map<String, String> orderInfoMap = null;
		// 关联采购订单的所有分录Id
		Collection<Long> srcOrderEntryIds = new HashSet<>(1024);
		for (DynamicObject bill : dynamicObjects) {
			DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				Long billId = bill.getLong("id");
				Long entryId = row.getLong("id");
				// 校验通过的才可以执行推送操作.
				if (canDeliverEntryId.contains(entryId.toString())) {
					orderInfoMap = new HashMap<>();
					Collection<Long> orderEntry = pushScheduleData.get(billId);//交货计划单ID
					if (orderEntry != null) {
						orderEntry.add(entryId);
					} else {
						orderEntry = new ArrayList<>(16);
						orderEntry.add(entryId);
						pushScheduleData.put(billId, orderEntry);
					}
					// Each entry maps to a one-element list holding one key. For example, entry
					// 101 with srcentryid 55 gives "101" -> [{"entryid_101":"55"}].
					orderInfoMap.put("entryid_" + entryId, row.getString("srcentryid"));
					orderInfoS = new ArrayList<>(1024);
					orderInfoS.add(orderInfoMap);
					// Each deliverable line needs a srcentryid that parses as a long.
					srcOrderEntryIds.add(Long.parseLong(row.getString("srcentryid")));
					rowDeliverInfoMap.put(entryId.toString(), orderInfoS);
				}
			}
		}
		// When no line matched, nothing is pushed and the result stays a success with an empty
		// message.
		if (!pushScheduleData.isEmpty()) {
			returnMap.putAll(pushMultiRowExecute(pushScheduleData, rowDeliverInfoMap, srcOrderEntryIds));
		}
		return returnMap;
	}
	
	/**
	 * 进行批量下推
	 * 
	 * @param pushOrderData 下推订单集合
	 * @param rowDeliverInfoMap 行发货信息Map<Key: 交货计划单分录id；Value: 关联源单分录信息>
	 * @return Map<String, Object> 执行的返回结果集合.
	 */
	@Deprecated
	public static Map<String, Object> pushMultiRowExecute(Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap) {
		//关联采购订单的所有分录Id
		Collection<Long> srcOrderEntryIds = new HashSet<>(1024);
		return pushMultiRowExecute(pushOrderData, rowDeliverInfoMap, srcOrderEntryIds);
	}
	
	/**
	 * 进行批量下推
	 * 
	 * @param pushOrderData 下推订单集合
	 * @param rowDeliverInfoMap 行发货信息Map<Key: 交货计划单分录id；Value: 关联源单分录信息>
	 * @param srcOrderEntryIds 构建保存关联采购订单分录的信息
	 * @return Map<String, Object> 执行的返回结果集合
	 */
	public static Map<String, Object> pushMultiRowExecute(Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap, Collection<Long> srcOrderEntryIds) {
		// When getConvertRuleElement returns null, no push happens and the default success map is
		// returned.
		Map<String, Object> returnMap =  new HashMap<>(2);
		returnMap.put("succed", Boolean.TRUE);
		returnMap.put("message", "");
		// 1.获取转换规则
		ConvertRuleElement convertRuleElementParam = getConvertRuleElement();
		if (convertRuleElementParam != null) {
			log.info(convertRuleElementParam.getName().getLocaleValue());
			// 2. 创建下推参数对象
			PushArgs pushArgs = new PushArgs();
			// 3. 选择源单读取形成单据集合
			List<ListSelectedRow> selectedRowList = new ArrayList<>();
			// Builds one selected row per entry, with the bill id as primary key and
			// "materialentry" as the entry entity.
			for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
				Long entryKey = entry.getKey();
				for (Long next : entry.getValue()) {
					ListSelectedRow listSelectedRow = new ListSelectedRow();
					listSelectedRow.setPrimaryKeyValue(entryKey);
					listSelectedRow.setEntryEntityKey("materialentry");
					listSelectedRow.setEntryPrimaryKeyValue(next);
					selectedRowList.add(listSelectedRow);
				}
			}
			// 4. 下推参数赋值
			pushArgs.setRuleId(convertRuleElementParam.getId());
			pushArgs.setSourceEntityNumber("pur_deliveryschedule");
			pushArgs.setTargetEntityNumber("scp_saloutstock");
			pushArgs.setBuildConvReport(true);
			pushArgs.setSelectedRows(selectedRowList);
			// Each schedule entry id becomes a custom parameter whose value is its JSON
			// source-entry list. The collected order entry ids go in as one JSON value under
			// "srcOrderEntryIds".
			for (Map.Entry<String, List<Map<String, String>>> entry : rowDeliverInfoMap.entrySet()) {
				pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
			}
			pushArgs.addCustomParam("srcOrderEntryIds", SerializationUtils.toJsonString(srcOrderEntryIds));
			// 5.调用推式转换方法执行下推
			returnMap.putAll(executePush(pushArgs));
		}
		return returnMap;
	}

	/**
	 *   优先使用指定ID的转换规则，未启用时取第一个已启用的转换规则.
	 * @return ConvertRuleElement 返回推单转换规则.
	 */
	private static ConvertRuleElement getConvertRuleElement() {
		// Loads the rule by a fixed id first. The rule list from pur_deliveryschedule to
		// scp_saloutstock is consulted only when that rule is missing or disabled. The loop stops
		// at the first enabled rule in list order.
		ConvertRuleElement convertRuleElementParam = ConvertMetaServiceHelper.loadRule("1722045229550613504");
		if (convertRuleElementParam == null || !convertRuleElementParam.isEnabled()) {
			List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules("pur_deliveryschedule", "scp_saloutstock");
			if (ruleList != null && !ruleList.isEmpty()) {
				for (ConvertRuleElement convertRuleElement : ruleList) {
					if (convertRuleElement.isEnabled() && convertRuleElement.isDefRule()) {
						convertRuleElementParam = convertRuleElement;
						break;
					}
					if (convertRuleElement.isEnabled()) {
						convertRuleElementParam = convertRuleElement;
						break;
					}
				}
			}
		}
		return convertRuleElementParam;
	}
	
	/**
	 * 根据下推时需要的参数特征信息，封装参数.
	 * 
	 * @param pushArgs 下推参数.
	 * @return Map<String, Object> 调用下推保存时的错误信息.
	 */
	public static Map<String, Object> executePush(PushArgs pushArgs) {
		// Adds "ignorechecksource" before pushing. On a successful push, the target bills are
		// loaded with reference data filled by BusinessDataServiceHelper, then saved with
		// "ishasright" set. The outcome sets "succed" and either "data" or a multi-line "message".
		Map<String, Object> returnMap = new HashMap<>(2);
		returnMap.put("succed", Boolean.TRUE);
		returnMap.put("message", "");
		pushArgs.addCustomParam("ignorechecksource", "true");
		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		if (result != null) {
			if (result.isSuccess()) {
				MainEntityType mainType = EntityMetadataCache.getDataEntityType("scp_saloutstock");
				IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
					@Override
					public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
						BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
					}
				};
				List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
				result.release(refDataProvider, mainType);
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
				OperationResult operationResult = SaveServiceHelper.saveOperate("scp_saloutstock", 
						targetData.toArray(new DynamicObject[] {}), operateOption);
				if (operationResult != null) {
					// Success needs at least one saved primary key; a successful result with an
					// empty pk list falls to the failure branch. The saved ids are returned under
					// "data".
					if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
						returnMap.put("data", operationResult.getSuccessPkIds());
						returnMap.put("succed", Boolean.TRUE);
					} else {
						returnMap.put("succed", Boolean.FALSE);
						StringBuilder messageError = new StringBuilder();
						// The failure text is the overall message followed by each error or
						// validation message, each ending in CRLF.
						messageError.append(operationResult.getMessage()).append("\r\n");
						operationResult.getAllErrorOrValidateInfo().forEach(row -> {
							messageError.append(row.getMessage()).append("\r\n");
						});
						returnMap.put("message", messageError.toString());
					}
				}
			} else {
				returnMap.put("succed", Boolean.FALSE);
				StringBuilder message = new StringBuilder();
				// A failed push reports the overall message and then each bill report's fail
				// message.
				message.append(result.getMessage()).append("\r\n");
				result.getBillReports().forEach(row -> {
					message.append(row.getFailMessage()).append("\r\n");
				});
				returnMap.put("message", message.toString());
			}
		} else {
			returnMap.put("succed", Boolean.FALSE);
			returnMap.put("message", ResManager.loadKDString("采购订单下推单据异常", "ScmcUtil_13", "scm-common"));
		}
		return returnMap;
	}

	/**
	 * 获取操作的名称
	 * 
	 * @return String 操作名称.
	 */
	public static String getOpName() {
		// Reads the localized "name" of the confirmpromise operation from the entity metadata.
		Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(SCP_SCHEDULE_DELIVERY, "confirmpromise");
		return LanguageHelper.getLocalValue(entityOperate.get("name"));
	}

	/**
	 * 返回操作执行成功之后的提示信息
	 * 
	 * @return String 返回操作执行成功之后的提示信息
	 */
	public static String getOpMessage() {
		// Reads the localized "successMsg" of the same confirmpromise operation.
		Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(SCP_SCHEDULE_DELIVERY, "confirmpromise");
		return LanguageHelper.getLocalValue(entityOperate.get("successMsg"));
	}
	
	/**
	 * 供应商用户是否可以操作当前单据.
	 * @param billId 交货计划单id
	 * @return Boolean true:可操作   false:不可操作
	 */
	public static Boolean verifySupplierUserCanDo(Object billId) {
		// The filter asks for the given id and either origin "1", or origin "2" with billstatus C,
		// D or E. The result is true when the query returns any row.
		Set<Long> availablePks = new HashSet<>(1);
		QFilter qFilter = new QFilter("id", "=", billId)
				.and(new QFilter("origin", "=", "2").and(new QFilter("billstatus", "in", new String[] { "C", "D", "E" }))
				.or(new QFilter("origin", "=", "1")));
		qFilter.and(BizPartnerUtil.assembleQFilterBizPartner());
		DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), SCP_SCHEDULE_DELIVERY, "id", new QFilter[] { qFilter }, "id");
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				availablePks.add(row.getLong("id"));
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return !availablePks.isEmpty();
	}
	
	/**
	 * 组装下推的出库单实体字段和交货计划单实体字段映射关系.
	 * @return Map<String, String> 交货计划单和出库单的字段映射关系.
	 */
	public static Map<String, String> assembleDeliveryExtEntryPro() {
		return new LinkedHashMap<>(16);
	}
	
	/**
	 * 组装的扩展实体字段值.
	 * @param bill 交货计划单据体
	 * @param sdkEntryMap 交货计划单和出库单的字段映射关系.
	 * @return Map<String, String> 出库单和交货计划单字段的值.
	 */
	public static Map<String, String> assembleDeliveryExtStockBill(DynamicObject bill, Map<String, String> sdkEntryMap) {
		// Copies the transfer result into a new insertion-ordered map, passing false as the third
		// argument of executeTransfer.
		Map<String, String> extStockData = new LinkedHashMap<>(16);
		extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap, false));
		return extStockData;
	}
	
	/**
	 * 更新关联出库数量
	 */
	public static void writeBackRelateSalOutQty(Map<Long, Map<String, BigDecimal>> paramMap) {
		// Sends the whole map to the remote "updateRelateSalOutQty" method in a single call.
		DispatchServiceHelper.invokeBizService("scm", "pur", "IPurDeliveryScheduleService", "updateRelateSalOutQty", new Object[] { paramMap });
	}

	public static FormShowParameter assembleShowParameter(Object entryId) {
		// The remote result is cast to FormShowParameter.
		return (FormShowParameter) DispatchServiceHelper.invokeBizService("scm", "pur", "IPurDeliveryScheduleService", "assembleShowParameter", new Object[] { entryId });
	}
	
	/**
	 * 获取下推后的销售出库单id集合.
	 * @param entryIds 交货计划单分录id集合.
	 * @return List<Long> 销售出库单id集合.
	 */
	public static List<Long> getLinkSalStockBillIds(Collection<Long> entryIds) {
		// Entry ids are turned into strings for the "in" filter on materialentry.dsentryid.
		// Results are ordered by outbound bill id.
		Set<String> selectRowEntryIds = new HashSet<>();
		entryIds.forEach(row -> selectRowEntryIds.add(row.toString()));
		List<Long> linkSalOutIds = new ArrayList<>(56);
		DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),"scp_saloutstock", "id", new QFilter[] { new QFilter("materialentry.dsentryid", "in", selectRowEntryIds) }, "id");
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				linkSalOutIds.add(row.getLong("id"));
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return linkSalOutIds;
	}
	
	/**
	 * 解析选取行id集合.
	 * @param listselectedrowcollection 选取行对象.
	 * @return Set<Long> 交货计划单行/分录选取行id.
	 */
	public static Set<Long> assembleSelectRowIds(String listselectedrowcollection) {
		// A blank or null string gives an empty set. Only entry primary keys are taken, each
		// through toString and Long.valueOf, so a non-numeric key throws NumberFormatException.
		Set<Long> selectRows = new HashSet<>(156);
		if (StringUtils.isNotBlank(listselectedrowcollection)) {
			ListSelectedRowCollection rows = SerializationUtils.fromJsonString(listselectedrowcollection, ListSelectedRowCollection.class);
			if (rows != null && !rows.isEmpty()) {
				Object[] entryPrimaryKeyValues = rows.getEntryPrimaryKeyValues();
				if (entryPrimaryKeyValues != null) {
					Arrays.stream(entryPrimaryKeyValues).forEach(row -> selectRows.add(Long.valueOf(row.toString())));
				}
			}
		}
		return selectRows;
	}
	
}
