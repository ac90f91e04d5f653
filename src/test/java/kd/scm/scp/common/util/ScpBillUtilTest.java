/*
 * Checks the bill utility's quantity and amount rules on a fresh order draft from the example
 * data, editing the draft's materialentry rows in place before each call.
 */
package kd.scm.scp.common.util;

import static kd.scm.scp.example.ExampleData.ORDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.example.ExampleData;

class ScpBillUtilTest {

	private final ExampleData d = ExampleData.seed();
	private final DynamicObject draft = d.newOrderDraft();
	private final DynamicObjectCollection rows = draft.getDynamicObjectCollection("materialentry");

	private static void assertQty(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
	}

	/**
	 * Row 0, with box as its auxiliary unit, comes out as 24 base and 2 auxiliary, which is 2
	 * boxes of 12 pcs. Row 1, with no material and base 0, gets 5 for both, the same as its qty.
	 * The overload converts row 2's subqty into 36 in subbaseqty.
	 */
	@Test
	void baseAndAuxiliaryQuantitiesWithAndWithoutAMaterial() {
		rows.get(0).set("asstunit", d.box);
		ScpBillUtil.updateEntryBasicQtyByLineIndex(rows.get(0));
		assertQty("24", rows.get(0).getBigDecimal("basicqty"));
		assertQty("2", rows.get(0).getBigDecimal("asstqty"));

		rows.get(1).set("material", null);
		rows.get(1).set("basicqty", BigDecimal.ZERO);
		ScpBillUtil.updateEntryBasicQtyAll(rows);
		assertQty("5", rows.get(1).getBigDecimal("basicqty"));
		assertQty("5", rows.get(1).getBigDecimal("asstqty"));

		ScpBillUtil.updateEntryBasicQtyByLineIndex("subqty", "subbaseqty", rows.get(2));
		assertQty("36", rows.get(2).getBigDecimal("subbaseqty"));
	}

	/**
	 * The result flips between 6 and 7 base units; 6 is also the quantity that
	 * orderQuantityNotYetOut expects to be still open on the seeded order line.
	 */
	@Test
	void baseQuantityAgainstWhatTheOrderLineStillHasOpen() {
		rows.get(0).set("basicqty", new BigDecimal(7));
		assertTrue(ScpBillUtil.compareQtyAndSumQty(draft, 0));
		rows.get(0).set("basicqty", new BigDecimal(6));
		assertFalse(ScpBillUtil.compareQtyAndSumQty(draft, 0));
	}

	/**
	 * A lower value replaces qty, so row 0 becomes 1; a higher one leaves qty alone, so row 1
	 * keeps 5 when given 9.
	 */
	@Test
	void resetQtyOnlyLowers() {
		ScpBillUtil.resetQty(draft, BigDecimal.ONE, 0);
		assertQty("1", rows.get(0).getBigDecimal("qty"));
		ScpBillUtil.resetQty(draft, new BigDecimal(9), 1);
		assertQty("5", rows.get(1).getBigDecimal("qty"));
	}

	@Test
	void orderQuantityNotYetOut() {
		assertQty("6", ScpBillUtil.getScpOrderOutStockQty(d.order1No, d.order1OpenLineId));
	}

	@Test
	void taxAmountAgainstWhatIsLeftUnlessControlledUp() {
		assertTrue(ScpBillUtil.compareTaxAmountAndSumAmount(draft, 0));
		assertFalse(ScpBillUtil.compareTaxAmountAndSumAmount(draft, 1));

		DynamicObject[] order = ExampleData.load(ORDER, d.order1Id);
		order[0].getDynamicObjectCollection("materialentry").get(0).set("iscontrolamountup", true);
		SaveServiceHelper.saveOperate(ORDER, order, OperateOption.create());
		assertFalse(ScpBillUtil.compareTaxAmountAndSumAmount(draft, 0));
	}
}
