/*
 * Exercises ScpDeliveryScheduleHelper on data that ExampleData seeds for each test: picking
 * shippable rows, refusal messages, pre-ship checks, pushing rows into outbound bills, confirming
 * promises and supplier permission. Tests that change the verifydraftbill parameter or a convert
 * rule undo the change in finally.
 */
package kd.scm.scp.business;

import static kd.scm.scp.example.ExampleData.SALOUT;
import static kd.scm.scp.example.ExampleData.SCHEDULE;
import static kd.scm.scp.example.ExampleData.ids;
import static kd.scm.scp.example.ExampleData.selected;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.example.ExampleData;

class ScpDeliveryScheduleHelperTest {

	/**
	 * JUnit 5 creates a new instance for each test method, so seed runs before every test and each
	 * test reads its ids from this instance.
	 */
	private final ExampleData d = ExampleData.seed();

	private DynamicObject[] schedule(long id) {
		return ExampleData.load(SCHEDULE, id);
	}

	/**
	 * Reads only the first bill's materialentry rows; the index is zero-based, while messages
	 * count rows from 1.
	 */
	private static DynamicObject row(DynamicObject[] bills, int index) {
		return bills[0].getDynamicObjectCollection("materialentry").get(index);
	}

	@Test
	void assembleCanDeliveryDataAcceptsShippableRows() {
		// Given a selection, only the accepted row id comes back, as a string; without one, every
		// accepted row of the third schedule is returned.
		assertEquals(Collections.singleton(String.valueOf(d.s1ShippableRowId)),
				ScpDeliveryScheduleHelper.assembleCanDeliveryData(schedule(d.schedule1Id), ids(d.s1ShippableRowId)));
		assertEquals(new HashSet<>(Arrays.asList(String.valueOf(d.s3DeliverRowId), String.valueOf(d.s3MatchRowId))),
				ScpDeliveryScheduleHelper.assembleCanDeliveryData(schedule(d.schedule3Id)));
	}

	@Test
	void refusedRowsThrowTogetherOneLineEach() {
		// Four rows are selected and only the first is accepted, so the three refusals arrive
		// together in one exception instead of stopping at the first.
		KDException refused = assertThrows(KDException.class, () -> ScpDeliveryScheduleHelper.assembleCanDeliveryData(
				schedule(d.schedule1Id), ids(d.s1ShippableRowId, d.s1ShippedRowId, d.s1UnconfirmedRowId, d.s1ClosedRowId)));
		// Each refused row is one CRLF-separated line, in row order 2, 3, 4, and each has its own
		// kind of reason text.
		String[] lines = refused.getMessage().trim().split("\r\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].startsWith("第2行：关联发货数量"), lines[0]);
		assertTrue(lines[1].startsWith("第3行：行状态为正常并且供应商已确认"), lines[1]);
		assertTrue(lines[2].startsWith("第4行不满足"), lines[2]);
	}

	@Test
	void sourceLinksOfASelection() {
		DynamicObject[] bills = ExampleData.load(SCHEDULE, d.schedule1Id, d.schedule2Id);
		// A selection spanning a row from each of two bills fails the single-source check, while
		// the unlinked row alone passes it.
		assertFalse(ScpDeliveryScheduleHelper.verifyUniqueSourceBill(bills, ids(d.s1ShippableRowId, d.s2UnlinkedRowId)));
		assertTrue(ScpDeliveryScheduleHelper.verifyUniqueSourceBill(bills, ids(d.s2UnlinkedRowId)));
		// The source order check goes the other way: a selection with the linked row passes and
		// the unlinked row alone fails.
		assertTrue(ScpDeliveryScheduleHelper.verifySourceOrderBill(bills, ids(d.s1ShippableRowId, d.s2UnlinkedRowId)));
		assertFalse(ScpDeliveryScheduleHelper.verifySourceOrderBill(bills, ids(d.s2UnlinkedRowId)));
	}

	@Test
	void preShipChecksPassForAShippableRowUnlessItsOrderHasShipped() {
		assertEquals(Boolean.TRUE, ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(schedule(d.schedule1Id), ids(d.s1ShippableRowId)).get("succed"));
		// Only the shippable and closed rows of the first schedule come back as available; the
		// shipped and unconfirmed rows are left out.
		assertEquals(ids(d.s1ShippableRowId, d.s1ClosedRowId), ScpDeliveryScheduleHelper.assembleAvailableEntry(ids(d.schedule1Id)));
		assertEquals(Boolean.TRUE, ScpDeliveryScheduleHelper.assembleEntryCheckMessage(ids(d.schedule1Id)).get("succed"));
		Map<String, Object> allShipped = ScpDeliveryScheduleHelper.assembleEntryCheckMessage(ids(d.schedule4Id));
		assertEquals(Boolean.FALSE, allShipped.get("succed"));
		assertEquals("你选择的数据已全部发货。", allShipped.get("message"));

		// Once every line of order1 is marked shipped, the row that passed above fails with the
		// text ScpOrderBillHelper gives when no order entry is left open.
		shipWholeOrder(d.order1Id);
		Map<String, Object> orderShipped = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(schedule(d.schedule1Id), ids(d.s1ShippableRowId));
		assertEquals(Boolean.FALSE, orderShipped.get("succed"));
		assertEquals("关联的采购订单已全部发货。", orderShipped.get("message"));
	}

	/** Marks every line of a supplier order as shipped in full. */
	static void shipWholeOrder(long orderId) {
		DynamicObject order = ExampleData.load(ExampleData.ORDER, orderId)[0];
		// Copying basicqty into relateoutstockbaseqty makes the relateoutstockbaseqty < basicqty
		// filter in ScpOrderBillHelper match none of this order's entries;
		// ScpDeliveryScheduleMatchHelperTest reuses this static method.
		order.getDynamicObjectCollection("materialentry").forEach(line -> line.set("relateoutstockbaseqty", line.get("basicqty")));
		SaveServiceHelper.saveOperate(ExampleData.ORDER, new DynamicObject[] { order }, OperateOption.create());
	}

	@Test
	void preShipChecksRefuseClosedOrderLinesAndDraftOutboundBillsUnlessTheParameterSaysOtherwise() {
		Map<String, Object> closed = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(schedule(d.schedule1Id), ids(d.s1ClosedRowId));
		assertEquals(Boolean.FALSE, closed.get("succed"));
		assertTrue(closed.get("message").toString().startsWith("第4行：采购订单行已关闭"), closed.get("message").toString());

		// The shipped row is refused while a draft outbound bill is linked to it; the message
		// names that bill.
		Map<String, Object> draft = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(schedule(d.schedule1Id), ids(d.s1ShippedRowId));
		assertEquals(Boolean.FALSE, draft.get("succed"));
		assertTrue(draft.get("message").toString().contains("OUT1-" + d.n), draft.get("message").toString());

		// Every scm_billparam row keyed verifydraftbill is loaded, whatever its entity, and
		// switching them on lets the same row pass.
		DynamicObject[] params = BusinessDataServiceHelper.load("scm_billparam", "paramvalue",
				new QFilter("paramkey", "=", "verifydraftbill").toArray());
		setParam(params, true);
		try {
			assertEquals(Boolean.TRUE, ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(schedule(d.schedule1Id), ids(d.s1ShippedRowId)).get("succed"));
		} finally {
			// Reset in finally so a failed assertion cannot leave the parameter on for later
			// tests.
			setParam(params, false);
		}
	}

	private static void setParam(DynamicObject[] params, boolean value) {
		Arrays.stream(params).forEach(param -> param.set("paramvalue", value));
		SaveServiceHelper.saveOperate("scm_billparam", params, OperateOption.create());
	}

	@Test
	void executeDeliverSavesOutboundBillsLinkedToTheRows() {
		Map<String, Object> result = ScpDeliveryScheduleHelper.executeDeliver(schedule(d.schedule3Id),
				Collections.singleton(String.valueOf(d.s3DeliverRowId)));
		assertEquals(Boolean.TRUE, result.get("succed"), String.valueOf(result.get("message")));
		List<?> saved = (List<?>) result.get("data");
		// Delivering one row should save exactly one outbound bill, whose id comes back under
		// data.
		assertEquals(1, saved.size());
		DynamicObject outbound = ExampleData.load(SALOUT, saved.get(0))[0];
		assertEquals("A", outbound.getString("billstatus"));
		DynamicObjectCollection rows = outbound.getDynamicObjectCollection("materialentry");
		assertEquals(1, rows.size());
		assertEquals(d.s3DeliverRowId, rows.get(0).getLong("dsentryid"));
		assertEquals(String.valueOf(saved.get(0)), outbound.getString("billno"));
		// Planned 15, promised 12, 4 already out: 8 more may ship.
		assertEquals(0, new BigDecimal(8).compareTo(rows.get(0).getBigDecimal("qty")));
		assertEquals(0, new BigDecimal(8).compareTo(rows.get(0).getBigDecimal("basicqty")));
		// The link lookup finds the new bill from its row; for the shipped row of the first
		// schedule it lists the draft bill first.
		assertEquals(saved, ScpDeliveryScheduleHelper.getLinkSalStockBillIds(Collections.singleton(d.s3DeliverRowId)));
		assertEquals(Arrays.asList(d.draftSalOutId, d.salOutId), ScpDeliveryScheduleHelper.getLinkSalStockBillIds(Collections.singleton(d.s1ShippedRowId)));
	}

	@Test
	void executeDeliverReportsAnEmptySelectionAFailedPushAndADisabledRule() {
		Map<String, Object> empty = ScpDeliveryScheduleHelper.executeDeliver(schedule(d.schedule3Id), new HashSet<>());
		assertEquals(Boolean.FALSE, empty.get("succed"));
		assertEquals("不存在满足发货条件的行。", empty.get("message"));

		Map<Long, Collection<Long>> missing = new LinkedHashMap<>();
		// A push with -1 and -2 is expected to fail, with -2 named in the message.
		missing.put(-1L, Collections.singletonList(-2L));
		Map<String, Object> failed = ScpDeliveryScheduleHelper.pushMultiRowExecute(missing, new LinkedHashMap<>());
		assertEquals(Boolean.FALSE, failed.get("succed"));
		assertTrue(failed.get("message").toString().contains("-2"), failed.get("message").toString());

		// Disabling the convert rule through the loaded object makes delivery fail with a message
		// containing disabled, and no outbound bill is linked to the row.
		ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule("1722045229550613504");
		rule.setEnabled(false);
		try {
			Map<String, Object> noRule = ScpDeliveryScheduleHelper.executeDeliver(schedule(d.schedule3Id),
					Collections.singleton(String.valueOf(d.s3DeliverRowId)));
			assertEquals(Boolean.FALSE, noRule.get("succed"));
			assertTrue(noRule.get("message").toString().contains("disabled"), noRule.get("message").toString());
			assertTrue(ScpDeliveryScheduleHelper.getLinkSalStockBillIds(Collections.singleton(d.s3DeliverRowId)).isEmpty());
		} finally {
			rule.setEnabled(true);
		}
	}

	@Test
	void confirmPromiseSavesTheSelectedRowAndResetsAnEditedUnselectedOne() {
		ListSelectedRowCollection selected = selected(d.schedule4Id, d.s4Row1Id);
		assertTrue(ScpDeliveryScheduleHelper.executeConfirmPromiseCheck(new Object[] { d.schedule4Id }, selected).isSuccess());
		DynamicObject[] bills = schedule(d.schedule4Id);
		// Row 1 is selected and given a quantity and a date; row 2 is edited but not selected.
		row(bills, 0).set("promiseqty", new BigDecimal(7));
		row(bills, 0).set("promisedate", new Date());
		row(bills, 1).set("promiseqty", new BigDecimal(9));
		OperationResult result = ScpDeliveryScheduleHelper.executeConfirmPromise(bills, selected);
		assertTrue(result.isSuccess());
		DynamicObject[] stored = schedule(d.schedule4Id);
		assertEquals(0, new BigDecimal(7).compareTo(row(stored, 0).getBigDecimal("promiseqty")));
		// The unselected row's quantity 9 is not kept: it is stored as 0.
		assertEquals(0, BigDecimal.ZERO.compareTo(row(stored, 1).getBigDecimal("promiseqty")));
	}

	@Test
	void confirmPromiseRefusesRowsWithoutDateOrQuantity() {
		DynamicObject[] bills = schedule(d.schedule4Id);
		// Each selected row lacks one of the two values, row 1 the date and row 2 the quantity, so
		// both are listed in one message.
		row(bills, 0).set("promiseqty", new BigDecimal(7));
		row(bills, 1).set("promisedate", new Date());
		OperationResult result = ScpDeliveryScheduleHelper.executeConfirmPromise(bills, selected(d.schedule4Id, d.s4Row1Id, d.s4Row2Id));
		assertFalse(result.isSuccess());
		assertEquals("第（1,2）行确认数量和确认到货日期不能为空。", result.getMessage());
		// Nothing is saved on refusal: the first row's promised quantity is still 0.
		assertEquals(0, BigDecimal.ZERO.compareTo(row(schedule(d.schedule4Id), 0).getBigDecimal("promiseqty")));
	}

	@Test
	void operationCaption() {
		assertEquals("确认到货", ScpDeliveryScheduleHelper.getOpName());
		assertEquals("确认到货成功。", ScpDeliveryScheduleHelper.getOpMessage());
	}

	@Test
	void onlyTheSupplierUserOfTheBillMayAct() {
		assertTrue(ScpDeliveryScheduleHelper.verifySupplierUserCanDo(d.schedule1Id));
		assertTrue(ScpDeliveryScheduleHelper.verifySupplierUserCanDo(d.schedule2Id));
		// A second seed call, whose result is dropped, is expected to make the first schedule fail
		// the check.
		ExampleData.seed();
		assertFalse(ScpDeliveryScheduleHelper.verifySupplierUserCanDo(d.schedule1Id));
	}

	@Test
	void callsIntoThePurchaseApplication() {
		assertTrue(ScpDeliveryScheduleHelper.verifyIsDraw(d.schedule1Id));
		assertFalse(ScpDeliveryScheduleHelper.verifyIsDraw(d.schedule2Id));
		Map<Long, Map<String, BigDecimal>> writeBack = new HashMap<>();
		// Write-back input maps a schedule entry id to field names and values; here it sets the
		// first row's relateoutstockbasicqty to 4.
		writeBack.put(d.s1ShippableRowId, Collections.singletonMap("relateoutstockbasicqty", new BigDecimal(4)));
		ScpDeliveryScheduleHelper.writeBackRelateSalOutQty(writeBack);
		assertEquals(0, new BigDecimal(4).compareTo(row(schedule(d.schedule1Id), 0).getBigDecimal("relateoutstockbasicqty")));
		FormShowParameter show = ScpDeliveryScheduleHelper.assembleShowParameter(d.s1ShippableRowId);
		assertEquals(d.schedule1Id, show.getCustomParam("pkId"));
		assertEquals(d.s1ShippableRowId, show.getCustomParam("entryId"));
	}

	@Test
	void extensionFieldsForTheOutboundBill() {
		assertTrue(ScpDeliveryScheduleHelper.assembleDeliveryExtEntryPro().isEmpty());
		// Keys are outbound bill fields and values are schedule row fields, the same direction as
		// SDKTransferHelper.executeTransfer; the row's deliaddr holds dock 1.
		Map<String, String> fieldMap = Collections.singletonMap("outaddr", "deliaddr");
		assertEquals(Collections.singletonMap("outaddr", "dock 1"),
				ScpDeliveryScheduleHelper.assembleDeliveryExtStockBill(row(schedule(d.schedule1Id), 0), fieldMap));
	}

	@Test
	void selectedRowsFromJson() {
		// Selected rows serialized to JSON give back their entry ids; a blank string gives an
		// empty result.
		String json = SerializationUtils.toJsonString(selected(d.schedule1Id, d.s1ShippableRowId, d.s1ShippedRowId));
		assertEquals(ids(d.s1ShippableRowId, d.s1ShippedRowId), ScpDeliveryScheduleHelper.assembleSelectRowIds(json));
		assertTrue(ScpDeliveryScheduleHelper.assembleSelectRowIds(" ").isEmpty());
	}
}
