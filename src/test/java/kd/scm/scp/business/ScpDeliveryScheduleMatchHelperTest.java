/*
 * Exercises ScpDeliveryScheduleMatchHelper on seeded data: which schedule rows may ship, pre-ship
 * checks on rows matched to orders, shipping matched rows, open quantities of orders and outbound
 * bills, extension defaults and the filling of stored out-stock quantities.
 */
package kd.scm.scp.business;

import static kd.scm.scp.example.ExampleData.ORDER;
import static kd.scm.scp.example.ExampleData.SALOUT;
import static kd.scm.scp.example.ExampleData.SCHEDULE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.example.ExampleData;

class ScpDeliveryScheduleMatchHelperTest {

	/**
	 * A new instance per test, so data is seeded again before each one.
	 */
	private final ExampleData d = ExampleData.seed();

	/**
	 * compareTo ignores scale, so 10 and 10.00 count as equal; the failure message shows both
	 * values.
	 */
	private static void assertQty(long expected, BigDecimal actual) {
		assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual), "expected " + expected + " but was " + actual);
	}

	@Test
	void assembleCanDeliveryDataReturnsTheRowsTheRulesAccept() {
		// Unlike the other helper's set of strings, this returns a list of ids in row order.
		assertEquals(Arrays.asList(d.s3DeliverRowId, d.s3MatchRowId),
				ScpDeliveryScheduleMatchHelper.assembleCanDeliveryData(Arrays.asList(ExampleData.load(SCHEDULE, d.schedule3Id))));
	}

	@Test
	void unconfirmedOrdersOfMatchRows() {
		// Of the orders behind the seeded match rows, only order2 is expected as unconfirmed,
		// keyed by its id with its bill number as value.
		assertEquals(Collections.singletonMap(d.order2Id, d.order2No), ScpDeliveryScheduleMatchHelper.getUnConfirmOrderBillNos(d.matchRows));
	}

	@Test
	void preShipChecksOfMatchRowsPassAndRefuseDraftOutboundBills() {
		assertEquals(Boolean.TRUE, ScpDeliveryScheduleMatchHelper.verifyDraftSaloutStockBill(d.matchRows).get("succed"));
		// A match row is built for the shipped schedule row against order1's open line with
		// quantity 1; the draft outbound bill linked to that schedule row makes it fail.
		DynamicObject shipped = d.matchRow(d.schedule1Id, d.s1ShippedRowId, d.order1Id, d.order1No, d.order1OpenLineId, BigDecimal.ONE);
		Map<String, Object> draft = ScpDeliveryScheduleMatchHelper.verifyDraftSaloutStockBill(Collections.singletonList(shipped));
		assertEquals(Boolean.FALSE, draft.get("succed"));
		assertTrue(draft.get("message").toString().contains("OUT1-" + d.n));

		// After the order update borrowed from the other test, even the first match row, which
		// passed above, is refused with the order message.
		ScpDeliveryScheduleHelperTest.shipWholeOrder(d.order1Id);
		Map<String, Object> orderShipped = ScpDeliveryScheduleMatchHelper.verifyDraftSaloutStockBill(d.matchRows.subList(0, 1));
		assertEquals(Boolean.FALSE, orderShipped.get("succed"));
		assertEquals("关联的采购订单已全部发货。", orderShipped.get("message"));
	}

	@Test
	void shipMatchedRows() {
		// Shipping the prepared rows saves an outbound bill whose first entry links back to the
		// matched schedule row.
		Map<String, Object> result = ScpDeliveryScheduleMatchHelper.executeScheduleMatchOrderDeliver(d.shipMatchRows);
		assertEquals(Boolean.TRUE, result.get("succed"), String.valueOf(result.get("message")));
		DynamicObject outbound = ExampleData.load(SALOUT, ((List<?>) result.get("data")).get(0))[0];
		assertEquals(d.s3MatchRowId, outbound.getDynamicObjectCollection("materialentry").get(0).getLong("dsentryid"));
	}

	/**
	 * The expected 4 is the 2 + 2 of the two rows described below, keyed by the schedule row id as
	 * text.
	 */
	@Test
	void openQuantityAddsStatusARemainderAndStatusBHandledQuantity() {
		// Draft row A: 2 with nothing received; row B: 3 with 1 received and 2 in stock, so 2 handled.
		assertEquals(Collections.singletonMap(String.valueOf(d.s1ShippedRowId), new BigDecimal(4)),
				ScpDeliveryScheduleMatchHelper.getSalOutAvailableQtyMap(Collections.singletonList(String.valueOf(d.s1ShippedRowId))));
	}

	@Test
	void scheduleRowsToMatch() {
		try (DataSet rows = ScpDeliveryScheduleMatchHelper.getScheduleDeliverData(Collections.singletonList(d.s1ShippableRowId))) {
			Row row = rows.next();
			assertEquals(d.schedule1Id, row.getLong("schedulebillid").longValue());
			assertEquals(d.s1ShippableRowId, row.getLong("scheduleentryid").longValue());
			assertEquals("DS1-" + d.n, row.getString("billno"));
			// Exactly one row is expected, with promised basic quantity 10 and the open order
			// entry id.
			assertQty(10, row.getBigDecimal("promisebasicqty"));
			assertEquals(d.poEntryOpen, row.getLong("poentryid").longValue());
			assertFalse(rows.hasNext());
		}
	}

	@Test
	void ordersToMatchOldestAuditFirstWithOpenQuantities() {
		QFilter order1And3 = new QFilter("id", "in", Arrays.asList(d.order1Id, d.order3Id));
		List<Long> entries = new ArrayList<>();
		// Rows come back with order3's line before both lines of order1, and the loop records that
		// order.
		try (DataSet rows = ScpDeliveryScheduleMatchHelper.getDeliverOrderData(order1And3)) {
			for (Row row : rows) {
				entries.add(row.getLong("orderentryid"));
				if (row.getLong("orderentryid") == d.order3LineId) {
					// For order3's line the three open quantities differ: 24 to ship, 12 to
					// receive and 18 to put in stock.
					assertQty(24, row.getBigDecimal("availableqty"));
					assertQty(12, row.getBigDecimal("availablereceiptqty"));
					assertQty(18, row.getBigDecimal("availableinstockqty"));
				}
			}
		}
		assertEquals(Arrays.asList(d.order3LineId, d.order1OpenLineId, d.order1ClosedLineId), entries);
		// The collection form keeps the same row order, so index 1 is order1's open line: basic 10
		// with 6 still open.
		List<DynamicObject> objects = ScpDeliveryScheduleMatchHelper.getDeliverOrderCollectionData(order1And3);
		assertEquals(d.order1OpenLineId, objects.get(1).getLong("orderentryid"));
		assertQty(6, objects.get(1).getBigDecimal("availableqty"));
		assertQty(10, objects.get(1).getBigDecimal("basicqty"));
	}

	@Test
	void extensionPointsGiveTheDefaults() {
		assertTrue(ScpDeliveryScheduleMatchHelper.assembleExtPro().isEmpty());
		assertTrue(ScpDeliveryScheduleMatchHelper.assembleExtPro2Order().isEmpty());
		// The default filter is combined with an id filter and must not hide order1, as the single
		// row found shows.
		QFilter[] filters = { new QFilter("id", "=", d.order1Id), ScpDeliveryScheduleMatchHelper.fixExtQFilter() };
		assertEquals(1, QueryServiceHelper.query(ORDER, "id", filters).size());
	}

	@Test
	void maxAvailableOrderQtyInItsThreeOutcomes() {
		BigDecimal basic = new BigDecimal(100), refund = new BigDecimal(10), salOut = new BigDecimal(5), receipt = new BigDecimal(30),
				inStock = new BigDecimal(40);
		// Only the second argument varies; null is expected to give the same 30 as 70.
		assertQty(20, ScpDeliveryScheduleMatchHelper.getMaxAvailableOrderQty(basic, new BigDecimal(90), refund, salOut, receipt, inStock));
		assertQty(5, ScpDeliveryScheduleMatchHelper.getMaxAvailableOrderQty(basic, new BigDecimal(80), refund, salOut, receipt, inStock));
		assertQty(30, ScpDeliveryScheduleMatchHelper.getMaxAvailableOrderQty(basic, new BigDecimal(70), refund, salOut, receipt, inStock));
		assertQty(30, ScpDeliveryScheduleMatchHelper.getMaxAvailableOrderQty(basic, null, refund, salOut, receipt, inStock));
	}

	@Test
	void storeInitStockQtyFillsAllOutQuantitiesOrOnlyTheSums() {
		ScpDeliveryScheduleMatchHelper.storeInitStockQty(new QFilter("id", "=", d.order3Id));
		DynamicObject[] order = ExampleData.load(ORDER, d.order3Id);
		DynamicObject line = order[0].getDynamicObjectCollection("materialentry").get(0);
		// The first call fills both the related and the sum quantities of order3's line: 12 for
		// the base quantity fields and 1 for the others.
		assertQty(12, line.getBigDecimal("relateoutstockbaseqty"));
		assertQty(12, line.getBigDecimal("sumoutstockbaseqty"));
		assertQty(1, line.getBigDecimal("relateoutstockqty"));
		assertQty(1, line.getBigDecimal("sumoutstockqty"));

		// A line with related quantities keeps them; only its out-stock sums are filled.
		line.set("relateoutstockbaseqty", new BigDecimal(6));
		line.set("relateoutstockqty", new BigDecimal("0.5"));
		// The sums are zeroed first so that the second call's refill can be seen.
		line.set("sumoutstockbaseqty", BigDecimal.ZERO);
		line.set("sumoutstockqty", BigDecimal.ZERO);
		SaveServiceHelper.saveOperate(ORDER, order, OperateOption.create());
		ScpDeliveryScheduleMatchHelper.storeInitStockQty(new QFilter("id", "=", d.order3Id));
		line = ExampleData.load(ORDER, d.order3Id)[0].getDynamicObjectCollection("materialentry").get(0);
		assertQty(6, line.getBigDecimal("relateoutstockbaseqty"));
		// Unlike assertQty, equals also compares the scale, so 0.5 must come back as written.
		assertEquals(new BigDecimal("0.5"), line.getBigDecimal("relateoutstockqty"));
		// The sums return to 12 and 1 while the related value stays at 6, so they are not copied
		// from the related fields.
		assertQty(12, line.getBigDecimal("sumoutstockbaseqty"));
		assertQty(1, line.getBigDecimal("sumoutstockqty"));
	}
}
