/*
 * Exercises the VMI panel helper against the seeded stock, safety-stock settings and bills of
 * ExampleData. Most tests build rows with panel and then pass that same collection through the
 * helper's doDeal steps. Those steps write minqty, maxqty, outqty, status and the under-way
 * quantities onto the rows in place, so later assertions read fields that earlier calls added.
 * Rows are checked by index, which the sort in panel keeps stable, and quantities are checked by
 * value through assertQty.
 */
package kd.scm.scp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.example.ExampleData;

class ScpVMIPanelServiceHelperTest {

	private final ExampleData d = ExampleData.seed();
	/**
	 * These are the ids of the two seeded materials; panel limits its rows to them, and a also
	 * forms the org_material key and the bill filters.
	 */
	private final long a = d.materialA.getLong("id");
	private final long b = d.materialB.getLong("id");

	/**
	 * Compares with compareTo, so 6 and 6.00 pass. The cast throws ClassCastException for a value
	 * that is not a BigDecimal, and a null actual throws NullPointerException inside compareTo.
	 */
	private static void assertQty(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
	}

	/**
	 * Builds rows for materials a and b in org1 from the seeded supplier, split by warehouse when
	 * iswarehouse is true. The sort key is the material name and the warehouse name joined into
	 * one string, and a missing warehouse name joins as the text null; with these seeds, material
	 * a sorts first.
	 */
	private DynamicObjectCollection panel(boolean iswarehouse) {
		DynamicObjectCollection rows = ScpVMIPanelServiceHelper.newinitImInventory(ScpVMIPanelServiceHelper.getInitCommonQfilter(),
				iswarehouse, new HashSet<>(Arrays.asList(a, b)), Collections.singletonList(d.org1.getLong("id")),
				new QFilter("supplier", "=", d.supplierId));
		rows.sort((x, y) -> (x.getString("material.name") + x.getString("warehouse.name"))
				.compareTo(y.getString("material.name") + y.getString("warehouse.name")));
		return rows;
	}

	/**
	 * The base filter alone finds the first three seeded stock records, in seed order, since List
	 * equality compares order. Once an org-permission row for the seeded user on scp_vmipanel is
	 * saved, the same filter finds four.
	 */
	@Test
	void baseFilterKeepsThePartnersStockInPermittedOrgs() {
		List<Object> ids = new ArrayList<>();
		QueryServiceHelper.query("pur_iminventory", "id", ScpVMIPanelServiceHelper.getInitCommonQfilter().toArray()).forEach(row -> ids.add(row.get("id")));
		assertEquals(d.stockIds.subList(0, 3), ids);

		DynamicObject allOrgs = BusinessDataServiceHelper.newDynamicObject("perm_orgperm");
		allOrgs.set("user", d.userId);
		allOrgs.set("entitynumber", "scp_vmipanel");
		allOrgs.set("permitem", "47150e89000000ac");
		SaveServiceHelper.saveOperate("perm_orgperm", new DynamicObject[] { allOrgs }, OperateOption.create());
		assertEquals(4, QueryServiceHelper.query("pur_iminventory", "id", ScpVMIPanelServiceHelper.getInitCommonQfilter().toArray()).size());
	}

	/**
	 * Without material or supplier limits, grouping by material and org gives two rows, with a
	 * summing to 6 and b to 20; adding warehouse to the grouping gives three rows.
	 */
	@Test
	void stockSummedPerMaterialAndOrgOrWarehouse() {
		DynamicObjectCollection byOrg = ScpVMIPanelServiceHelper.initImInventory(ScpVMIPanelServiceHelper.getInitCommonQfilter(), false);
		assertEquals(2, byOrg.size());
		for (DynamicObject row : byOrg) {
			assertQty(row.getLong("material.id") == a ? "6" : "20", row.get("qty"));
		}
		assertEquals(3, ScpVMIPanelServiceHelper.initImInventory(ScpVMIPanelServiceHelper.getInitCommonQfilter(), true).size());
	}

	/**
	 * Under the panel's limits, material a shows 17 in pcs, with group1 and the update time stored
	 * on the second seeded stock record. Split by warehouse, the first two rows hold 5 and 12,
	 * which add up to the org row's 17, and the 12 lies in warehouse2.
	 */
	@Test
	void panelRowsInStockUnitsWithTheLatestUpdateTime() {
		DynamicObjectCollection rows = panel(false);
		assertEquals(2, rows.size());
		assertEquals(a, rows.get(0).getLong("material.id"));
		assertQty("17", rows.get(0).get("qty"));
		assertEquals(d.pcs.getLong("id"), rows.get(0).getLong("unit.id"));
		assertEquals(d.group1.getLong("id"), rows.get(0).getLong("materialgroup.id"));
		Date latestOfA = QueryServiceHelper.query("pur_iminventory", "updatetime", new QFilter("id", "=", d.stockIds.get(1)).toArray())
				.get(0).getDate("updatetime");
		assertEquals(latestOfA, rows.get(0).getDate("updatetime"));
		assertQty("20", rows.get(1).get("qty"));

		DynamicObjectCollection byWarehouse = panel(true);
		assertEquals(3, byWarehouse.size());
		assertQty("5", byWarehouse.get(0).get("qty"));
		assertQty("12", byWarehouse.get(1).get("qty"));
		assertEquals(d.warehouse2.getLong("id"), byWarehouse.get(1).getLong("warehouse.id"));
	}

	/**
	 * Material a gets min 20 and max 50, and b gets 2 and 8. The expected outqty is min less
	 * stock, floored at zero: 20 − 17 = 3 for a, and 0 for b, whose 20 already exceeds 2. Row a,
	 * below its minimum, gets status A; row b, above its maximum of 8, gets C.
	 */
	@Test
	void safetyStockShortfallAndStatus() {
		DynamicObjectCollection rows = panel(false);
		ScpVMIPanelServiceHelper.doDealMinMaxQty(rows, false);
		assertQty("20", rows.get(0).get("minqty"));
		assertQty("50", rows.get(0).get("maxqty"));
		assertQty("2", rows.get(1).get("minqty"));
		assertQty("8", rows.get(1).get("maxqty"));

		ScpVMIPanelServiceHelper.doDealQtyFiled(rows);
		assertQty("3", rows.get(0).get("outqty"));
		assertQty("0", rows.get(1).get("outqty"));

		ScpVMIPanelServiceHelper.doDealStatus(rows);
		assertEquals("A", rows.get(0).getString("status"));
		assertEquals("C", rows.get(1).getString("status"));
	}

	/**
	 * The appended row is never saved and has no materialgroup. Unlike the panel's own row for b,
	 * which gets 2 and 8, it gets 0 for both min and max, and with stock 3 its status is B.
	 */
	@Test
	void aRowWithoutGroupOrSettingOfItsOwnGetsNoSafetyStock() {
		DynamicObjectCollection rows = panel(false);
		DynamicObject noSetting = BusinessDataServiceHelper.newDynamicObject("pur_iminventory");
		noSetting.set("material", d.materialB);
		noSetting.set("recorg", d.org1);
		noSetting.set("qty", new BigDecimal(3));
		rows.add(noSetting);

		ScpVMIPanelServiceHelper.doDealMinMaxQty(rows, false);
		assertQty("0", noSetting.get("minqty"));
		assertQty("0", noSetting.get("maxqty"));
		ScpVMIPanelServiceHelper.doDealStatus(rows);
		assertEquals("B", noSetting.getString("status"));
	}

	/**
	 * Called with rows and with no filter or key, each method writes its quantity onto the rows
	 * and returns the ids of the bills it read: one request, one purchase order and one sales-out
	 * bill. Material a gets 20 requested, 36 ordered and 12 incoming; b gets 5 requested and 0 for
	 * the other two.
	 */
	@Test
	void quantitiesUnderWayOntoRowsOrAsBillIds() {
		DynamicObjectCollection rows = panel(false);
		assertEquals(Collections.singleton(d.replenishReqId), ScpVMIPanelServiceHelper.doDealReqQty(rows, null, null));
		assertEquals(Collections.singleton(d.purOrderId), ScpVMIPanelServiceHelper.doDealOrderQty(rows, null, null));
		assertEquals(Collections.singleton(d.purSalOutId), ScpVMIPanelServiceHelper.doDealInQty(rows, null, null));
		assertQty("20", rows.get(0).get("repqty"));
		assertQty("5", rows.get(1).get("repqty"));
		assertQty("36", rows.get(0).get("orderqty"));
		assertQty("0", rows.get(1).get("orderqty"));
		assertQty("12", rows.get(0).get("inqty"));
		assertQty("0", rows.get(1).get("inqty"));
	}

	/**
	 * Saves a copy of each of the three bills, with head and line ids set to 0 and every line's
	 * org moved to org2, then queries with null rows. The key is org1's id and material a joined
	 * by an underscore, so org 100 and material 7 would give "100_7". Only the original bill of
	 * each kind comes back, and a key with org 0 finds none.
	 */
	@Test
	void withoutRowsOnlyTheBillsOfTheKeyAreReturned() {
		String[][] bills = { { "pur_replenishreq", "entryentity", "invorg" }, { "pur_order", "materialentry", "entryrcvorg" },
				{ "pur_saloutstock", "materialentry", "entryrcvorg" } };
		long[] billIds = { d.replenishReqId, d.purOrderId, d.purSalOutId };
		for (int i = 0; i < bills.length; i++) {
			DynamicObject inOrg2 = ExampleData.load(bills[i][0], billIds[i])[0];
			inOrg2.set("id", 0L);
			for (DynamicObject row : inOrg2.getDynamicObjectCollection(bills[i][1])) {
				row.set("id", 0L);
				row.set(bills[i][2], d.org2);
			}
			SaveServiceHelper.saveOperate(bills[i][0], new DynamicObject[] { inOrg2 }, OperateOption.create());
		}

		String key = d.org1.getLong("id") + "_" + a;
		Set<Long> requests = ScpVMIPanelServiceHelper.doDealReqQty(null, new QFilter("entryentity.material", "=", a), key);
		assertEquals(Collections.singleton(d.replenishReqId), requests);
		assertEquals(Collections.singleton(d.purOrderId), ScpVMIPanelServiceHelper.doDealOrderQty(null, new QFilter("materialentry.material", "=", a), key));
		assertEquals(Collections.singleton(d.purSalOutId), ScpVMIPanelServiceHelper.doDealInQty(null, new QFilter("materialentry.material", "=", a), key));
		assertTrue(ScpVMIPanelServiceHelper.doDealReqQty(null, new QFilter("entryentity.material", "=", a), "0_" + a).isEmpty());
	}

	/**
	 * Converting 2.5 box to pcs at precision 0 gives 30, so one box is 12 pcs. Converting 7 pcs to
	 * box at precision 2 is 7 / 12 = 0.5833…, expected as exactly 0.58; because BigDecimal.equals
	 * also compares scale, the result must carry scale 2. Converting to the same unit returns 7,
	 * and passing an org id as the target unit gives 0.
	 */
	@Test
	void unitConversionAtAPrecision() {
		long box = d.box.getLong("id"), pcs = d.pcs.getLong("id");
		assertQty("30", ScpVMIPanelServiceHelper.getDesQtyConv(a, box, new BigDecimal("2.5"), pcs, 0));
		assertEquals(new BigDecimal("0.58"), ScpVMIPanelServiceHelper.getDesQtyConv(a, pcs, new BigDecimal(7), box, 2));
		assertQty("7", ScpVMIPanelServiceHelper.getDesQtyConv(a, pcs, new BigDecimal(7), pcs, 2));
		assertQty("0", ScpVMIPanelServiceHelper.getDesQtyConv(a, pcs, new BigDecimal(7), d.org1.getLong("id"), 2));
	}
}
