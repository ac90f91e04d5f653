package kd.scm.scp.example;

import static kd.scm.scp.example.ExampleData.ORDER;
import static kd.scm.scp.example.ExampleData.SALOUT;
import static kd.scm.scp.example.ExampleData.SCHEDULE;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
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
 * Plays the platform's part: seeds a world and calls each job of JOBS.md once, printing what it
 * returned. A job that refuses by design (KDException) shows its message.
 */
public final class Example {

	private static ExampleData d;
	private static final Map<Long, String> NAMES = new HashMap<>();

	public static void main(String[] args) {
		d = ExampleData.seed();
		for (DynamicObject o : Arrays.asList(d.supplier, d.org1, d.org2, d.warehouse1, d.warehouse2, d.group1, d.group2,
				d.pcs, d.box, d.materialA, d.materialB)) {
			NAMES.put(o.getLong("id"), o.getString("name"));
		}
		DynamicObject[] s1 = ExampleData.load(SCHEDULE, d.schedule1Id);
		DynamicObject[] s12 = ExampleData.load(SCHEDULE, d.schedule1Id, d.schedule2Id);
		QFilter ofSupplier = new QFilter("supplier", "=", d.supplierId);

		// Delivery schedule
		line(1, "assembleCanDeliveryData", () -> ScpDeliveryScheduleHelper.assembleCanDeliveryData(s1, ids(d.s1ShippableRowId))
				+ " ; every row (deprecated form): " + call(() -> ScpDeliveryScheduleHelper.assembleCanDeliveryData(s1)));
		line(2, "verifyUniqueSourceBill", () -> "linked+unlinked " + ScpDeliveryScheduleHelper.verifyUniqueSourceBill(s12, ids(d.s1ShippableRowId, d.s2UnlinkedRowId))
				+ ", linked only " + ScpDeliveryScheduleHelper.verifyUniqueSourceBill(s12, ids(d.s1ShippableRowId, d.s1ShippedRowId))
				+ " ; verifySourceOrderBill linked " + ScpDeliveryScheduleHelper.verifySourceOrderBill(s12, ids(d.s1ShippableRowId))
				+ ", unlinked " + ScpDeliveryScheduleHelper.verifySourceOrderBill(s12, ids(d.s2UnlinkedRowId)));
		line(3, "verifyDraftSaloutStockBill", () -> "shippable row " + ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(s1, ids(d.s1ShippableRowId))
				+ " ; closed row " + ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(s1, ids(d.s1ClosedRowId))
				+ " ; shipped row " + ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(s1, ids(d.s1ShippedRowId))
				+ " ; assembleEntryCheckMessage " + ScpDeliveryScheduleHelper.assembleEntryCheckMessage(ids(d.schedule1Id))
				+ " ; assembleAvailableEntry " + ScpDeliveryScheduleHelper.assembleAvailableEntry(ids(d.schedule1Id)));
		line(4, "executeDeliver", () -> deliver());
		line(5, "executeConfirmPromise", () -> confirmPromise());
		line(6, "getOpName", () -> ScpDeliveryScheduleHelper.getOpName() + " ; getOpMessage " + ScpDeliveryScheduleHelper.getOpMessage());
		line(7, "verifySupplierUserCanDo", () -> "schedule1 " + ScpDeliveryScheduleHelper.verifySupplierUserCanDo(d.schedule1Id)
				+ ", schedule2 " + ScpDeliveryScheduleHelper.verifySupplierUserCanDo(d.schedule2Id));
		line(8, "verifyIsDraw", () -> writeBackAndShow());
		line(9, "assembleDeliveryExtEntryPro", () -> ScpDeliveryScheduleHelper.assembleDeliveryExtEntryPro()
				+ " ; assembleDeliveryExtStockBill " + ScpDeliveryScheduleHelper.assembleDeliveryExtStockBill(s1[0], map("billno", "billno", "origin", "origin")));
		line(10, "getLinkSalStockBillIds", () -> ScpDeliveryScheduleHelper.getLinkSalStockBillIds(ids(d.s1ShippedRowId))
				+ " (draft " + d.draftSalOutId + ", audited " + d.salOutId + ")");
		line(11, "assembleSelectRowIds", () -> ScpDeliveryScheduleHelper.assembleSelectRowIds(SerializationUtils.toJsonString(
				selected(d.schedule1Id, d.s1ShippableRowId, d.s1UnconfirmedRowId))));

		// Schedule-order matching
		line(12, "assembleCanDeliveryData", () -> "schedule2 " + ScpDeliveryScheduleMatchHelper.assembleCanDeliveryData(
				Arrays.asList(ExampleData.load(SCHEDULE, d.schedule2Id))) + " ; schedule1 " + call(() -> ScpDeliveryScheduleMatchHelper.assembleCanDeliveryData(Arrays.asList(s1))));
		line(13, "getUnConfirmOrderBillNos", () -> ScpDeliveryScheduleMatchHelper.getUnConfirmOrderBillNos(d.matchRows));
		line(14, "verifyDraftSaloutStockBill", () -> ScpDeliveryScheduleMatchHelper.verifyDraftSaloutStockBill(d.matchRows));
		line(15, "executeScheduleMatchOrderDeliver", () -> shipped(ScpDeliveryScheduleMatchHelper.executeScheduleMatchOrderDeliver(d.shipMatchRows)));
		line(16, "getSalOutAvailableQtyMap", () -> ScpDeliveryScheduleMatchHelper.getSalOutAvailableQtyMap(
				Collections.singletonList(String.valueOf(d.s1ShippedRowId))));
		line(17, "getScheduleDeliverData", () -> rows(ScpDeliveryScheduleMatchHelper.getScheduleDeliverData(Arrays.asList(d.s1ShippableRowId, d.s1ShippedRowId)),
				"scheduleentryid", "billno", "material", "promiseqty", "pobillno", "poentryid"));
		List<DynamicObject> orders = ScpDeliveryScheduleMatchHelper.getDeliverOrderCollectionData(new QFilter("supplier", "=", d.supplierId));
		line(18, "getDeliverOrderData", () -> rows(ScpDeliveryScheduleMatchHelper.getDeliverOrderData(new QFilter("supplier", "=", d.supplierId)),
				"orderbillno", "orderentryid", "availableqty", "availablereceiptqty", "availableinstockqty")
				+ " ; getDeliverOrderCollectionData " + fmt(orders, "orderbillno", "orderentryid", "material", "basicqty", "availableqty"));
		line(19, "assembleExtPro", () -> ScpDeliveryScheduleMatchHelper.assembleExtPro() + " ; fixExtQFilter lets "
				+ QueryServiceHelper.query(ORDER, "id", new QFilter[] { ofSupplier, ScpDeliveryScheduleMatchHelper.fixExtQFilter() }).size()
				+ " of 3 orders through ; assembleExtPro2Order " + ScpDeliveryScheduleMatchHelper.assembleExtPro2Order());
		line(20, "getMaxAvailableOrderQty", () -> maxAvailable(orders));
		line(21, "storeInitStockQty", () -> storeInitStockQty());

		// VMI stock panel
		line(22, "getInitCommonQfilter", () -> "lets stock rows " + ids(QueryServiceHelper.query("pur_iminventory", "id",
				ScpVMIPanelServiceHelper.getInitCommonQfilter().toArray())) + " of " + d.stockIds + " through");
		line(23, "initImInventory", () -> "by warehouse " + fmt(ScpVMIPanelServiceHelper.initImInventory(ScpVMIPanelServiceHelper.getInitCommonQfilter(), true),
				"material", "recorg", "warehouse", "unit", "qty") + " ; by org " + fmt(ScpVMIPanelServiceHelper.initImInventory(
				ScpVMIPanelServiceHelper.getInitCommonQfilter(), false), "material", "recorg", "unit", "qty"));
		DynamicObjectCollection panel = ScpVMIPanelServiceHelper.newinitImInventory(ScpVMIPanelServiceHelper.getInitCommonQfilter(), false,
				ids(d.materialA.getLong("id"), d.materialB.getLong("id")), Collections.singletonList(d.org1.getLong("id")),
				new QFilter("supplier", "=", d.supplierId));
		line(24, "newinitImInventory", () -> fmt(panel, "material", "recorg", "unit", "materialgroup", "qty", "updatetime"));
		line(25, "doDealMinMaxQty", () -> { ScpVMIPanelServiceHelper.doDealMinMaxQty(panel, false); return fmt(panel, "material", "qty", "minqty", "maxqty"); });
		line(26, "doDealQtyFiled", () -> { ScpVMIPanelServiceHelper.doDealQtyFiled(panel); return fmt(panel, "material", "qty", "minqty", "outqty"); });
		line(27, "doDealReqQty", () -> underWay(panel));
		line(28, "doDealStatus", () -> { ScpVMIPanelServiceHelper.doDealStatus(panel); return fmt(panel, "material", "qty", "minqty", "maxqty", "status"); });
		line(29, "getDesQtyConv", () -> "2.5 box->pcs " + ScpVMIPanelServiceHelper.getDesQtyConv(d.materialA.getLong("id"), d.box.getLong("id"), new BigDecimal("2.5"), d.pcs.getLong("id"), 0)
				+ ", 7 pcs->box " + ScpVMIPanelServiceHelper.getDesQtyConv(d.materialA.getLong("id"), d.pcs.getLong("id"), new BigDecimal("7"), d.box.getLong("id"), 2));

		// Bill utilities
		DynamicObject draft = d.newOrderDraft();
		DynamicObjectCollection draftRows = draft.getDynamicObjectCollection("materialentry");
		line(30, "updateEntryBasicQtyByLineIndex", () -> basicQty(draftRows));
		line(31, "compareQtyAndSumQty", () -> "order1 open line (10 of which 4 out) " + ScpBillUtil.compareQtyAndSumQty(ExampleData.load(ORDER, d.order1Id)[0], 0)
				+ ", draft line of 5 pcs of the closed line " + ScpBillUtil.compareQtyAndSumQty(draft, 1));
		line(32, "resetQty", () -> { ScpBillUtil.resetQty(draft, new BigDecimal("1"), 0); ScpBillUtil.resetQty(draft, new BigDecimal("9"), 1);
				return "draft qty to 1 and 9: " + fmt(draftRows, "qty"); });
		line(33, "getScpOrderOutStockQty", () -> ScpBillUtil.getScpOrderOutStockQty(d.order1No, d.order1OpenLineId));
		line(34, "compareTaxAmountAndSumAmount", () -> "80 against 100-30 " + ScpBillUtil.compareTaxAmountAndSumAmount(draft, 0)
				+ ", 40 against 50-0 " + ScpBillUtil.compareTaxAmountAndSumAmount(draft, 1));

		// Joint channels
		line(35, "checkMultiJointSystem", () -> "outbound " + ScpJointChannelHelper.checkMultiJointSystem(Collections.singletonList(SALOUT))
				+ ", order " + ScpJointChannelHelper.checkMultiJointSystem(Collections.singletonList(ORDER))
				+ " ; hasDefaultJointChannel ERP " + ScpJointChannelHelper.hasDefaultJointChannel(ExampleData.load(SALOUT, d.salOutId), "ERP")
				+ ", SAP " + ScpJointChannelHelper.hasDefaultJointChannel(ExampleData.load(SALOUT, d.salOutId), "SAP"));

		// Extension defaults
		ScpScheduleMatchSupportDefault support = new ScpScheduleMatchSupportDefault();
		line(36, "ScpScheduleMatchSupportDefault", () -> support.assembleExtPro() + " " + support.assembleExtPro2Order() + " "
				+ support.fixExtQFilter() + " ; AutoStockSupportToScfDefault " + new AutoStockSupportToScfDefault().assembleExtPro());
	}

	// ---- jobs that need a few steps ----

	/** Job 4: ships schedule 3's first row and shows the outbound rows saved. */
	private static String deliver() {
		Map<String, Object> result = ScpDeliveryScheduleHelper.executeDeliver(ExampleData.load(SCHEDULE, d.schedule3Id),
				new HashSet<>(Collections.singletonList(String.valueOf(d.s3DeliverRowId))));
		return shipped(result);
	}

	private static String shipped(Map<String, Object> result) {
		Object ids = result.get("data");
		return result + (ids == null ? "" : " -> " + fmt(QueryServiceHelper.query(SALOUT,
				"id,billno,materialentry.material material,materialentry.qty qty,materialentry.dsentryid dsentryid",
				new QFilter[] { new QFilter("id", "in", ids) }), "id", "billno", "material", "qty", "dsentryid"));
	}

	/** Job 5: checks, then confirms row 1 of schedule 4 (7 pcs); row 2 is edited but not selected. */
	private static String confirmPromise() {
		ListSelectedRowCollection selected = selected(d.schedule4Id, d.s4Row1Id);
		OperationResult check = ScpDeliveryScheduleHelper.executeConfirmPromiseCheck(new Object[] { d.schedule4Id }, selected);
		DynamicObject[] bills = ExampleData.load(SCHEDULE, d.schedule4Id);
		String refused = result(ScpDeliveryScheduleHelper.executeConfirmPromise(bills, selected));
		for (DynamicObject row : bills[0].getDynamicObjectCollection("materialentry")) {
			row.set("promiseqty", row.getBigDecimal("qty"));
			row.set("promisebasicqty", row.getBigDecimal("qty"));
			row.set("promisedate", new Date());
			row.set("supplierremark", "ok");
		}
		String confirmed = result(ScpDeliveryScheduleHelper.executeConfirmPromise(bills, selected));
		return "check " + result(check) + " ; without qty/date " + refused + " ; with them " + confirmed + " -> stored "
				+ fmt(QueryServiceHelper.query(SCHEDULE, "materialentry.id id,materialentry.promiseqty promiseqty,materialentry.promisedate promisedate,materialentry.supplierremark supplierremark",
						new QFilter[] { new QFilter("id", "=", d.schedule4Id) }, "materialentry.seq"), "id", "promiseqty", "promisedate", "supplierremark");
	}

	/** Job 8: verifyIsDraw, writeBackRelateSalOutQty (on schedule 2's row), assembleShowParameter. */
	private static String writeBackAndShow() {
		Map<Long, Map<String, BigDecimal>> writeBack = new HashMap<>();
		writeBack.put(d.s2UnlinkedRowId, Collections.singletonMap("relateoutstockbasicqty", new BigDecimal("1")));
		ScpDeliveryScheduleHelper.writeBackRelateSalOutQty(writeBack);
		FormShowParameter show = ScpDeliveryScheduleHelper.assembleShowParameter(d.s1ShippableRowId);
		return "schedule1 " + ScpDeliveryScheduleHelper.verifyIsDraw(d.schedule1Id) + ", schedule2 " + ScpDeliveryScheduleHelper.verifyIsDraw(d.schedule2Id)
				+ " ; writeBackRelateSalOutQty +1 -> " + fmt(QueryServiceHelper.query(SCHEDULE, "materialentry.relateoutstockbasicqty relateoutstockbasicqty",
						new QFilter[] { new QFilter("materialentry.id", "=", d.s2UnlinkedRowId) }), "relateoutstockbasicqty")
				+ " ; assembleShowParameter " + (show == null ? null : show.getFormId() + " " + "pkId=" + show.getCustomParam("pkId")
				+ " entryId=" + show.getCustomParam("entryId") + " (schedule1 " + d.schedule1Id + ")");
	}

	/** Job 20: the order1 open line's figures from getDeliverOrderCollectionData. */
	private static Object maxAvailable(List<DynamicObject> orders) {
		for (DynamicObject o : orders) {
			if (o.getLong("orderentryid") == d.order1OpenLineId) {
				return ScpDeliveryScheduleMatchHelper.getMaxAvailableOrderQty(o.getBigDecimal("basicqty"), o.getBigDecimal("relateoutstockbaseqty"),
						o.getBigDecimal("sumrefundbaseqty"), o.getBigDecimal("availableqty"), o.getBigDecimal("availablereceiptqty"),
						o.getBigDecimal("availableinstockqty"));
			}
		}
		return "order1's open line not found";
	}

	/** Job 21: order3's line (received 12, in stock 6, nothing out) before and after. */
	private static String storeInitStockQty() {
		String fields = "materialentry.relateoutstockqty relateoutstockqty,materialentry.sumoutstockqty sumoutstockqty,"
				+ "materialentry.relateoutstockbaseqty relateoutstockbaseqty,materialentry.sumoutstockbaseqty sumoutstockbaseqty";
		QFilter[] order3 = { new QFilter("id", "=", d.order3Id) };
		String before = fmt(QueryServiceHelper.query(ORDER, fields, order3), "relateoutstockqty", "sumoutstockqty", "relateoutstockbaseqty", "sumoutstockbaseqty");
		ScpDeliveryScheduleMatchHelper.storeInitStockQty(new QFilter("id", "=", d.order3Id));
		return before + " -> " + fmt(QueryServiceHelper.query(ORDER, fields, order3), "relateoutstockqty", "sumoutstockqty", "relateoutstockbaseqty", "sumoutstockbaseqty");
	}

	/** Job 27: quantities under way onto the panel rows, then the bill ids by filter and org_material key. */
	private static String underWay(DynamicObjectCollection panel) {
		long a = d.materialA.getLong("id");
		String key = d.org1.getLong("id") + "_" + a;
		Set<Long> req = ScpVMIPanelServiceHelper.doDealReqQty(panel, null, null);
		Set<Long> ord = ScpVMIPanelServiceHelper.doDealOrderQty(panel, null, null);
		Set<Long> in = ScpVMIPanelServiceHelper.doDealInQty(panel, null, null);
		return fmt(panel, "material", "repqty", "orderqty", "inqty") + " ; bill ids: requests " + req + ", orders " + ord + ", outbound " + in
				+ " ; by filter: doDealReqQty " + ScpVMIPanelServiceHelper.doDealReqQty(null, new QFilter("entryentity.material", "=", a), key)
				+ " doDealOrderQty " + ScpVMIPanelServiceHelper.doDealOrderQty(null, new QFilter("materialentry.material", "=", a), key)
				+ " doDealInQty " + ScpVMIPanelServiceHelper.doDealInQty(null, new QFilter("materialentry.material", "=", a), key);
	}

	/** Job 30: both updateEntryBasicQtyByLineIndex forms, then updateEntryBasicQtyAll. */
	private static String basicQty(DynamicObjectCollection rows) {
		ScpBillUtil.updateEntryBasicQtyByLineIndex(rows.get(0));
		String one = fmt(rows.subList(0, 1), "qty", "unit", "basicqty");
		ScpBillUtil.updateEntryBasicQtyByLineIndex("subqty", "subbaseqty", rows.get(2));
		String sub = fmt(rows.subList(2, 3), "subqty", "subunit", "subbaseqty");
		ScpBillUtil.updateEntryBasicQtyAll(rows);
		return "2 box " + one + " ; sub row " + sub + " ; updateEntryBasicQtyAll " + fmt(rows, "qty", "unit", "basicqty");
	}

	// ---- printing ----

	private static void line(int job, String name, Callable<Object> call) {
		System.out.println(job + " " + name + ": " + call(call).replaceAll("\\s*\\r?\\n\\s*", " | "));
	}

	/** The result, or the refusal of a job that throws KDException by design. */
	private static String call(Callable<Object> call) {
		try {
			return String.valueOf(call.call());
		} catch (KDException e) {
			return "refused: " + e.getMessage().trim();
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

	private static String result(OperationResult r) {
		return (r.isSuccess() ? "success " + r.getSuccessPkIds() : "failed") + (r.getMessage() == null || r.getMessage().isEmpty() ? "" : " \"" + r.getMessage() + "\"");
	}

	private static String rows(DataSet dataSet, String... columns) {
		List<String> out = new ArrayList<>();
		try (DataSet ds = dataSet) {
			for (Row row : ds) {
				out.add(Arrays.stream(columns).map(c -> c + "=" + show(c, row.get(c))).collect(Collectors.joining(", ", "{", "}")));
			}
		}
		return out.toString();
	}

	private static String fmt(Collection<DynamicObject> objects, String... fields) {
		return objects.stream().map(o -> Arrays.stream(fields).map(f -> f + "=" + show(f, o.get(f)))
				.collect(Collectors.joining(", ", "{", "}"))).collect(Collectors.toList()).toString();
	}

	/** References and reference ids by their names. */
	private static Object show(String field, Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) value;
			return ref.getString("name") != null ? ref.getString("name") : ref.getPkValue();
		}
		if (value instanceof Number && Arrays.asList("material", "recorg", "warehouse", "unit", "subunit", "materialgroup", "supplier").contains(field)) {
			return NAMES.getOrDefault(((Number) value).longValue(), String.valueOf(value));
		}
		return value instanceof Date ? String.format("%tF", value) : value;
	}

	private static List<Long> ids(Collection<DynamicObject> objects) {
		return objects.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
	}

	private static Set<Long> ids(long... ids) {
		Set<Long> set = new HashSet<>();
		for (long id : ids) {
			set.add(id);
		}
		return set;
	}

	private static ListSelectedRowCollection selected(long billId, long... entryIds) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (long entryId : entryIds) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(billId);
			row.setEntryEntityKey("materialentry");
			row.setEntryPrimaryKeyValue(entryId);
			rows.add(row);
		}
		return rows;
	}

	private static Map<String, String> map(String... keyValues) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
