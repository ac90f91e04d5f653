/*
 * Runs against a freshly seeded world from ExampleData and calls the delivery-schedule,
 * schedule-matching, VMI panel, bill-utility and joint-channel helpers in turn, printing one
 * labelled line per call. Several steps write through a helper and then read the stored fields
 * back with QueryServiceHelper, so the printed line shows what was persisted as well as what was
 * returned. The VMI panel steps work on one DynamicObjectCollection in place and print it after
 * each step. print, rows and fields turn results, DataSets and DynamicObject collections into
 * single-line text.
 */
package kd.scm.scp.example;

import static kd.scm.scp.example.ExampleData.ORDER;
import static kd.scm.scp.example.ExampleData.SALOUT;
import static kd.scm.scp.example.ExampleData.SCHEDULE;
import static kd.scm.scp.example.ExampleData.ids;
import static kd.scm.scp.example.ExampleData.selected;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.scp.business.ScpDeliveryScheduleHelper;
import kd.scm.scp.business.ScpDeliveryScheduleMatchHelper;
import kd.scm.scp.business.ScpJointChannelHelper;
import kd.scm.scp.business.ScpVMIPanelServiceHelper;
import kd.scm.scp.business.sdk.ScpScheduleMatchSupportDefault;
import kd.scm.scp.business.transfer.AutoStockSupportToScfDefault;
import kd.scm.scp.common.util.ScpBillUtil;

/**
 * Plays the platform's part: seeds a small data set and calls each job of the helpers once,
 * printing one line per job with what it returned.
 */
public final class Example {

	public static void main(String[] args) {
		// Seeding also sets the request's current user to the new supplier user, so every later
		// helper call runs as that user.
		ExampleData d = ExampleData.seed();
		DynamicObject[] schedule1 = ExampleData.load(SCHEDULE, d.schedule1Id);
		DynamicObject[] schedules12 = ExampleData.load(SCHEDULE, d.schedule1Id, d.schedule2Id);
		// The row seeded first on schedule 1 is the shippable one (qty 10, promised 10, nothing
		// out), used later as the source of extension fields.
		DynamicObject shippableRow = schedule1[0].getDynamicObjectCollection("materialentry").get(0);

		// Delivery schedule
		print("assembleCanDeliveryData", ScpDeliveryScheduleHelper.assembleCanDeliveryData(schedule1, ids(d.s1ShippableRowId)));
		// Mixes rows from two schedules: schedule 1's row, linked to order1, and schedule 2's row,
		// whose source order id is 0 and source number empty.
		print("verifyUniqueSourceBill/verifySourceOrderBill", ScpDeliveryScheduleHelper.verifyUniqueSourceBill(schedules12, ids(d.s1ShippableRowId, d.s2UnlinkedRowId)) + " "
				+ ScpDeliveryScheduleHelper.verifySourceOrderBill(schedules12, ids(d.s2UnlinkedRowId)));
		// The fully shipped row has two outbound bills in the seed, a draft of 2 pcs and an
		// audited one of 3 pcs.
		print("verifyDraftSaloutStockBill/assembleAvailableEntry", ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(schedule1, ids(d.s1ShippedRowId)) + " "
				+ ScpDeliveryScheduleHelper.assembleAvailableEntry(ids(d.schedule1Id)));
		// Schedule 3 is loaded fresh rather than reused. Its row ids go in as strings: planned 15,
		// promised 12, 4 already out.
		print("executeDeliver", ScpDeliveryScheduleHelper.executeDeliver(ExampleData.load(SCHEDULE, d.schedule3Id),
				Collections.singleton(String.valueOf(d.s3DeliverRowId))));
		DynamicObject[] schedule4 = ExampleData.load(SCHEDULE, d.schedule4Id);
		DynamicObject confirmed = schedule4[0].getDynamicObjectCollection("materialentry").get(0);
		// The promise is set only on the in-memory row, so whatever the query below reads back
		// came from the confirm call.
		confirmed.set("promiseqty", new BigDecimal(7));
		confirmed.set("promisedate", new Date());
		// The query reads promiseqty of both schedule 4 rows in seq order; the first row was
		// seeded with 0 and set to 7 here.
		print("executeConfirmPromise", ScpDeliveryScheduleHelper.executeConfirmPromise(schedule4, selected(d.schedule4Id, d.s4Row1Id)).getSuccessPkIds() + " "
				+ rows(QueryServiceHelper.queryDataSet("", SCHEDULE, "materialentry.promiseqty promiseqty",
						new QFilter("id", "=", d.schedule4Id).toArray(), "materialentry.seq")));
		print("getOpName/getOpMessage", ScpDeliveryScheduleHelper.getOpName() + " " + ScpDeliveryScheduleHelper.getOpMessage());
		print("verifySupplierUserCanDo", ScpDeliveryScheduleHelper.verifySupplierUserCanDo(d.schedule1Id));
		// Maps the unlinked row id to field name and quantity; that row was seeded with
		// relateoutstockbasicqty 0, so the read-back below shows the write.
		Map<Long, Map<String, BigDecimal>> writeBack = Collections.singletonMap(d.s2UnlinkedRowId,
				Collections.singletonMap("relateoutstockbasicqty", BigDecimal.ONE));
		ScpDeliveryScheduleHelper.writeBackRelateSalOutQty(writeBack);
		FormShowParameter show = ScpDeliveryScheduleHelper.assembleShowParameter(d.s1ShippableRowId);
		// The query selects by entry id, so it returns only the written row's value.
		print("verifyIsDraw/writeBackRelateSalOutQty/assembleShowParameter", ScpDeliveryScheduleHelper.verifyIsDraw(d.schedule1Id) + " " + rows(QueryServiceHelper.queryDataSet("", SCHEDULE,
				"materialentry.relateoutstockbasicqty relateoutstockbasicqty", new QFilter("materialentry.id", "=", d.s2UnlinkedRowId).toArray(), null))
				+ " " + show.getFormId() + " " + show.getCustomParam("pkId"));
		print("assembleDeliveryExtEntryPro/assembleDeliveryExtStockBill", ScpDeliveryScheduleHelper.assembleDeliveryExtEntryPro() + " "
				+ ScpDeliveryScheduleHelper.assembleDeliveryExtStockBill(shippableRow, Collections.singletonMap("outaddr", "deliaddr")));
		print("getLinkSalStockBillIds", ScpDeliveryScheduleHelper.getLinkSalStockBillIds(Collections.singleton(d.s1ShippedRowId)));
		// The selection is serialized to JSON because this helper takes the selected rows as a
		// string.
		print("assembleSelectRowIds", ScpDeliveryScheduleHelper.assembleSelectRowIds(SerializationUtils.toJsonString(selected(d.schedule1Id, d.s1ShippableRowId))));

		// Schedule-order matching
		print("match assembleCanDeliveryData", ScpDeliveryScheduleMatchHelper.assembleCanDeliveryData(Arrays.asList(ExampleData.load(SCHEDULE, d.schedule2Id))));
		// matchRows are unsaved: schedule 1's shippable row against order1's open line (6) and
		// against order2's line (4), where order2 has cfmstatus A while order1 has C.
		print("getUnConfirmOrderBillNos", ScpDeliveryScheduleMatchHelper.getUnConfirmOrderBillNos(d.matchRows));
		print("match verifyDraftSaloutStockBill", ScpDeliveryScheduleMatchHelper.verifyDraftSaloutStockBill(d.matchRows));
		// The single ship row matches schedule 3's second row against order1's open line for 5
		// pcs.
		print("executeScheduleMatchOrderDeliver", ScpDeliveryScheduleMatchHelper.executeScheduleMatchOrderDeliver(d.shipMatchRows));
		print("getSalOutAvailableQtyMap", ScpDeliveryScheduleMatchHelper.getSalOutAvailableQtyMap(Collections.singletonList(String.valueOf(d.s1ShippedRowId))));
		print("getScheduleDeliverData", rows(ScpDeliveryScheduleMatchHelper.getScheduleDeliverData(Collections.singletonList(d.s1ShippableRowId))));
		// One filter feeds both order queries below, so the printed row list and the list size
		// cover the same order.
		QFilter order1 = new QFilter("id", "=", d.order1Id);
		List<DynamicObject> orderLines = ScpDeliveryScheduleMatchHelper.getDeliverOrderCollectionData(order1);
		print("getDeliverOrderData/getDeliverOrderCollectionData", rows(ScpDeliveryScheduleMatchHelper.getDeliverOrderData(order1)) + " " + orderLines.size());
		// Counts order1 under its id filter joined with the extension filter, showing whether that
		// filter keeps the order.
		print("assembleExtPro/assembleExtPro2Order/fixExtQFilter", ScpDeliveryScheduleMatchHelper.assembleExtPro() + " " + ScpDeliveryScheduleMatchHelper.assembleExtPro2Order() + " "
				+ QueryServiceHelper.query(ORDER, "id", new QFilter[] { order1, ScpDeliveryScheduleMatchHelper.fixExtQFilter() }).size());
		DynamicObject line = orderLines.get(0);
		// Takes all six quantities from the first order line returned; the seed gives order1's
		// open line basicqty 10, relateoutstockbaseqty 4 and sumrefundbaseqty 0.
		print("getMaxAvailableOrderQty", ScpDeliveryScheduleMatchHelper.getMaxAvailableOrderQty(line.getBigDecimal("basicqty"), line.getBigDecimal("relateoutstockbaseqty"),
				line.getBigDecimal("sumrefundbaseqty"), line.getBigDecimal("availableqty"), line.getBigDecimal("availablereceiptqty"),
				line.getBigDecimal("availableinstockqty")));
		// Order3's line was seeded with nothing out but 12 received and 6 in stock (base), so the
		// read-back shows what this call stored.
		ScpDeliveryScheduleMatchHelper.storeInitStockQty(new QFilter("id", "=", d.order3Id));
		print("storeInitStockQty", rows(QueryServiceHelper.queryDataSet("", ORDER, "materialentry.relateoutstockbaseqty relateoutstockbaseqty,"
				+ "materialentry.sumoutstockqty sumoutstockqty", new QFilter("id", "=", d.order3Id).toArray(), null)));

		// VMI stock panel
		QFilter panelFilter = ScpVMIPanelServiceHelper.getInitCommonQfilter();
		// Four stock rows were seeded, one of them in org2, where the user holds no panel
		// permission.
		print("getInitCommonQfilter", QueryServiceHelper.query("pur_iminventory", "id", panelFilter.toArray()).size() + " of " + d.stockIds.size() + " stock rows");
		print("initImInventory", fields(ScpVMIPanelServiceHelper.initImInventory(panelFilter, true), "material", "warehouse", "qty"));
		// Restricted to materials A and B, org1 only and this seed's supplier.
		DynamicObjectCollection panel = ScpVMIPanelServiceHelper.newinitImInventory(panelFilter, false,
				new HashSet<>(Arrays.asList(d.materialA.getLong("id"), d.materialB.getLong("id"))),
				Collections.singletonList(d.org1.getLong("id")), new QFilter("supplier", "=", d.supplierId));
		print("newinitImInventory", fields(panel, "material.name", "unit.name", "qty", "updatetime"));
		// Each call below changes the same panel rows in place and is printed right after, so
		// later lines show earlier changes too.
		ScpVMIPanelServiceHelper.doDealMinMaxQty(panel, false);
		print("doDealMinMaxQty", fields(panel, "material.name", "minqty", "maxqty"));
		ScpVMIPanelServiceHelper.doDealQtyFiled(panel);
		print("doDealQtyFiled", fields(panel, "material.name", "outqty"));
		print("doDealReqQty/doDealOrderQty/doDealInQty", ScpVMIPanelServiceHelper.doDealReqQty(panel, null, null) + " " + ScpVMIPanelServiceHelper.doDealOrderQty(panel, null, null)
				+ " " + ScpVMIPanelServiceHelper.doDealInQty(panel, null, null) + " " + fields(panel, "material.name", "repqty", "orderqty", "inqty"));
		ScpVMIPanelServiceHelper.doDealStatus(panel);
		print("doDealStatus", fields(panel, "material.name", "status"));
		// Converts 7 pcs of material A to boxes; the seed defines 12 pcs per box and gives box a
		// precision of 2.
		print("getDesQtyConv", ScpVMIPanelServiceHelper.getDesQtyConv(d.materialA.getLong("id"), d.pcs.getLong("id"), new BigDecimal(7),
				d.box.getLong("id"), d.box.getInt("precision")));

		// Bill utilities
		DynamicObject draft = d.newOrderDraft();
		// In the draft, row 0 is 2 box with basicqty 0, row 1 is 5 pcs, and row 2 fills only the
		// sub-material fields with 3 box.
		DynamicObjectCollection draftRows = draft.getDynamicObjectCollection("materialentry");
		ScpBillUtil.updateEntryBasicQtyByLineIndex(draftRows.get(0));
		// This overload is given the sub-material field names because row 2 has no qty or basicqty
		// values.
		ScpBillUtil.updateEntryBasicQtyByLineIndex("subqty", "subbaseqty", draftRows.get(2));
		ScpBillUtil.updateEntryBasicQtyAll(draftRows);
		print("updateEntryBasicQtyByLineIndex/updateEntryBasicQtyAll", fields(draftRows, "qty", "basicqty", "subbaseqty"));
		// Compares the draft against line index 0, whose poentryid is order1's open line.
		print("compareQtyAndSumQty", ScpBillUtil.compareQtyAndSumQty(draft, 0));
		ScpBillUtil.resetQty(draft, BigDecimal.ONE, 0);
		print("resetQty", draftRows.get(0).getBigDecimal("qty"));
		print("getScpOrderOutStockQty", ScpBillUtil.getScpOrderOutStockQty(d.order1No, d.order1OpenLineId));
		// Row 0 of the draft carries tax 80; order1's open line has tax 100, of which 30 is
		// already accepted.
		print("compareTaxAmountAndSumAmount", ScpBillUtil.compareTaxAmountAndSumAmount(draft, 0));

		// Joint channels and extension defaults
		print("checkMultiJointSystem/hasDefaultJointChannel", ScpJointChannelHelper.checkMultiJointSystem(Collections.singletonList(SALOUT)) + " "
				+ ScpJointChannelHelper.hasDefaultJointChannel(ExampleData.load(SALOUT, d.salOutId), "ERP"));
		// Instantiated directly to print what the default extension implementations return.
		ScpScheduleMatchSupportDefault support = new ScpScheduleMatchSupportDefault();
		print("extension defaults", support.assembleExtPro() + " " + support.assembleExtPro2Order() + " " + support.fixExtQFilter() + " "
				+ new AutoStockSupportToScfDefault().assembleExtPro());
	}

	private static void print(String calls, Object result) {
		// Collapses every line break together with its surrounding whitespace into one space, e.g.
		// "a\n  b" becomes "a b", so each call prints on one line; a null result prints as "null".
		System.out.println(calls + ": " + String.valueOf(result).replaceAll("\\s*\\r?\\n\\s*", " "));
	}

	private static List<Map<String, Object>> rows(DataSet dataSet) {
		List<Map<String, Object>> rows = new ArrayList<>();
		// try-with-resources closes the DataSet after iteration, even when reading a row throws.
		try (DataSet rowsLeft = dataSet) {
			for (Row row : rowsLeft) {
				// LinkedHashMap keeps the DataSet's column order; an empty DataSet yields an empty
				// list.
				Map<String, Object> values = new LinkedHashMap<>();
				Arrays.stream(rowsLeft.getRowMeta().getFieldNames()).forEach(name -> values.put(name, row.get(name)));
				rows.add(values);
			}
		}
		return rows;
	}

	private static List<Map<String, Object>> fields(Collection<DynamicObject> objects, String... names) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject object : objects) {
			Map<String, Object> values = new LinkedHashMap<>();
			// Reads only the requested names, in the order given, one map per object.
			Arrays.stream(names).forEach(name -> values.put(name, object.get(name)));
			rows.add(values);
		}
		return rows;
	}
}
