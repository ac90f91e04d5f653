package kd.scm.scp.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds one small, self-contained world through the platform's own calls: a new supplier user
 * with its own partner, supplier, orgs, units, materials, stock, orders, delivery schedules and
 * outbound bills. Every call to {@link #seed()} makes a fresh world and sets the current user.
 */
public final class ExampleData {

	private static final AtomicInteger SEEDS = new AtomicInteger();

	public static final String SCHEDULE = "scp_scheduledelivery";
	public static final String ORDER = "scp_order";
	public static final String SALOUT = "scp_saloutstock";

	/** Number of this seed; appears in names and bill numbers. */
	public final int n;
	public final long userId;
	// Base data (saved objects).
	public final DynamicObject user, partner, supplier, org1, org2, warehouse1, warehouse2, group1, group2,
			pcs, box, materialA, materialB;
	public final long supplierId;
	/** Stock rows: A org1 wh1 5 pcs, A org1 wh2 1 box, B org1 wh1 20 pcs, A org2 wh1 7 pcs (org2 not permitted). */
	public final List<Long> stockIds;
	// Purchase side: request (A 30-10, B 8-3), order (one line per scp_order line), outbound (A 1 box received of 24 pcs).
	public final long replenishReqId, purOrderId, purSalOutId;
	/** Supplier orders. order1 confirmed: line 1 A qty 10 out 4 (open), line 2 B closed; order2 unconfirmed; order3: received, nothing out yet. */
	public final long order1Id, order1OpenLineId, order1ClosedLineId, order2Id, order2LineId, order3Id, order3LineId;
	public final String order1No, order2No, order3No;
	/** poentryid of each scp_order line (the pur_order line ids). */
	public final long poEntryOpen, poEntryClosed, poEntryOrder2, poEntryOrder3;
	/** Schedule 1 (origin 2, audited): rows shippable, fully shipped, unconfirmed, closed. */
	public final long schedule1Id, s1ShippableRowId, s1ShippedRowId, s1UnconfirmedRowId, s1ClosedRowId;
	/** Schedule 2 (origin 1, draft): one shippable row not linked to an order. */
	public final long schedule2Id, s2UnlinkedRowId;
	/**
	 * Schedule 3: two shippable rows linked to order1's open line, for shipping (executeDeliver and executeScheduleMatchOrderDeliver);
	 * the first planned 15, promised 12, 4 already out; the second planned and promised 5.
	 */
	public final long schedule3Id, s3DeliverRowId, s3MatchRowId;
	/** Schedule 4: two unconfirmed rows, for confirming arrival. */
	public final long schedule4Id, s4Row1Id, s4Row2Id;
	/** Outbound bills linked to the fully shipped row: a draft (2 pcs) and an audited one (row status B: 3 pcs, 1 received, 2 in stock). */
	public final long draftSalOutId, salOutId;
	/** Match rows (unsaved): schedule 1's shippable row against order1's open line (6) and order2's line (4). */
	public final List<DynamicObject> matchRows;
	/** Match row (unsaved): schedule 3's match row against order1's open line (5), for shipping. */
	public final List<DynamicObject> shipMatchRows;

	public static ExampleData seed() {
		return new ExampleData();
	}

	private ExampleData() {
		n = SEEDS.incrementAndGet();
		Date now = new Date();

		// The supplier user and its business partner.
		user = save("bos_user", "name", "supplier user " + n);
		userId = user.getLong("id");
		RequestContext.get().setCurrUserId(userId);
		partner = save("bd_bizpartner", "name", "partner " + n);
		save("scm_bizpartneruser", "user", userId, "bizpartner", partner);
		supplier = save("bd_supplier", "name", "supplier " + n, "bizpartner", partner);
		supplierId = supplier.getLong("id");

		org1 = save("bos_org", "name", "org1-" + n);
		org2 = save("bos_org", "name", "org2-" + n);
		warehouse1 = save("bd_warehouse", "name", "wh1-" + n);
		warehouse2 = save("bd_warehouse", "name", "wh2-" + n);
		group1 = save("bd_materialgroup", "name", "group1-" + n);
		group2 = save("bd_materialgroup", "name", "group2-" + n);
		pcs = save("bd_measureunits", "name", "pcs-" + n, "precision", 0);
		box = save("bd_measureunits", "name", "box-" + n, "precision", 2);
		save("bd_measureunitconv", "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
		save("bd_measureunitconv", "srcunit", pcs, "desunit", box, "numerator", 1, "denominator", 12);
		materialA = material("bolt A-" + n);
		materialB = material("nut B-" + n);
		save("bd_materialgroupdetail", "group", group1, "material", materialA);
		save("bd_materialgroupdetail", "group", group2, "material", materialB);
		save("bd_materialinventoryinfo", "masterid", materialA, "inventoryunit", pcs, "createorg", org1, "status", "C");

		// Supplied materials and stock held at the customer.
		DynamicObject con = obj("pur_conmatreial", "supplier", supplier);
		row(con, "entryentity", "material", materialA);
		row(con, "entryentity", "material", materialB);
		save("pur_conmatreial", con);
		stockIds = Arrays.asList(
				stock(materialA, group1, org1, warehouse1, pcs, 5, days(now, -3)),
				stock(materialA, group1, org1, warehouse2, box, 1, days(now, -1)),
				stock(materialB, group2, org1, warehouse1, pcs, 20, days(now, -2)),
				stock(materialA, group1, org2, warehouse1, pcs, 7, now));

		// Safety stock: one plan dimension by org + material, one by org + material group;
		// material A in org1 min 20 max 50, material group 2 (material B) in org1 min 2 max 8.
		DynamicObject dimMaterial = dimension("bos_org", "bd_material");
		DynamicObject dimGroup = dimension("bos_org", "bd_materialgroup");
		invLevel("IL-A-" + n, dimMaterial, "bd_material", materialA, 20, 50, now);
		invLevel("IL-G-" + n, dimGroup, "bd_materialgroup", group2, 2, 8, now);

		// The VMI panel permission: org1 only.
		save("perm_orgperm", "user", userId, "org", org1, "entitynumber", "scp_vmipanel", "permitem", "47150e89000000ac");
		// Settings: draft outbound bills are checked; a default ERP channel for outbound bills.
		save("scm_billparam", "entitynumber", SALOUT, "paramkey", "verifydraftbill", "paramvalue", false);
		save("scm_jointchannel", "entitynumber", SALOUT, "jointtype", "ERP", "enable", true, "isdefault", true);

		// Purchase requests, orders and purchase-side outbound of this partner.
		DynamicObject req = obj("pur_replenishreq", "billno", "RR-" + n, "billdate", now, "bizpartner", partner,
				"billstatus", "C", "orderstatus", "A");
		row(req, "entryentity", "invorg", org1, "material", materialA, "baseqty", q(30), "orderedbaseqty", q(10), "baseunit", pcs);
		row(req, "entryentity", "invorg", org1, "material", materialB, "baseqty", q(8), "orderedbaseqty", q(3), "baseunit", pcs);
		replenishReqId = save("pur_replenishreq", req).getLong("id");

		DynamicObject po = obj("pur_order", "billno", "PO-" + n, "billdate", now, "bizpartner", partner, "billstatus", "C");
		DynamicObject pl1 = purOrderLine(po, materialA, 10, 4, "A");
		DynamicObject pl2 = purOrderLine(po, materialB, 24, 0, "C");
		DynamicObject pl3 = purOrderLine(po, materialA, 6, 0, "A");
		DynamicObject pl4 = purOrderLine(po, materialA, 24, 0, "A");
		purOrderId = save("pur_order", po).getLong("id");
		poEntryOpen = pl1.getLong("id");
		poEntryClosed = pl2.getLong("id");
		poEntryOrder2 = pl3.getLong("id");
		poEntryOrder3 = pl4.getLong("id");

		DynamicObject pso = obj("pur_saloutstock", "billno", "PSO-" + n, "billdate", now, "bizpartner", partner, "billstatus", "C");
		row(pso, "materialentry", "unit", box, "entryrcvorg", org1, "material", materialA, "basicqty", q(24),
				"sumreceiptqty", q(1), "suminstockqty", q(0), "basicunit", pcs, "entrystatus", "A");
		row(pso, "materialentry", "unit", pcs, "entryrcvorg", org1, "material", materialB, "basicqty", q(10),
				"sumreceiptqty", q(10), "suminstockqty", q(10), "basicunit", pcs, "entrystatus", "A");
		purSalOutId = save("pur_saloutstock", pso).getLong("id");

		// Supplier orders.
		order1No = "SO1-" + n;
		DynamicObject o1 = order(order1No, "C", days(now, -10));
		DynamicObject o1l1 = orderLine(o1, materialA, pcs, 10, 10, "A", poEntryOpen);
		put(o1l1, "sumoutstockqty", q(4), "sumoutstockbaseqty", q(4), "relateoutstockqty", q(4), "relateoutstockbaseqty", q(4),
				"taxamount", q(100), "sumapaccepttaxamount", q(30));
		DynamicObject o1l2 = orderLine(o1, materialB, box, 2, 24, "B", poEntryClosed);
		put(o1l2, "taxamount", q(50));
		order1Id = save(ORDER, o1).getLong("id");
		order1OpenLineId = o1l1.getLong("id");
		order1ClosedLineId = o1l2.getLong("id");

		order2No = "SO2-" + n;
		DynamicObject o2 = order(order2No, "A", days(now, -5));
		DynamicObject o2l1 = orderLine(o2, materialA, pcs, 6, 6, "A", poEntryOrder2);
		order2Id = save(ORDER, o2).getLong("id");
		order2LineId = o2l1.getLong("id");

		order3No = "SO3-" + n;
		DynamicObject o3 = order(order3No, "C", days(now, -20));
		DynamicObject o3l1 = orderLine(o3, materialA, box, 2, 24, "A", poEntryOrder3);
		put(o3l1, "sumreceiptbaseqty", q(12), "suminstockbaseqty", q(6));
		order3Id = save(ORDER, o3).getLong("id");
		order3LineId = o3l1.getLong("id");

		// Delivery schedules.
		DynamicObject s1 = schedule("DS1-" + n, "2", "C");
		DynamicObject s1r1 = scheduleRow(s1, materialA, 10, "B", "A", 10, 0, o1l1, order1Id, order1No, now);
		DynamicObject s1r2 = scheduleRow(s1, materialA, 5, "B", "A", 5, 5, o1l1, order1Id, order1No, now);
		DynamicObject s1r3 = scheduleRow(s1, materialA, 8, "A", "A", 0, 0, o1l1, order1Id, order1No, null);
		DynamicObject s1r4 = scheduleRow(s1, materialB, 3, "B", "B", 3, 0, o1l2, order1Id, order1No, now);
		schedule1Id = save(SCHEDULE, s1).getLong("id");
		s1ShippableRowId = s1r1.getLong("id");
		s1ShippedRowId = s1r2.getLong("id");
		s1UnconfirmedRowId = s1r3.getLong("id");
		s1ClosedRowId = s1r4.getLong("id");

		DynamicObject s2 = schedule("DS2-" + n, "1", "A");
		DynamicObject s2r1 = scheduleRow(s2, materialB, 4, "B", "A", 4, 0, null, 0L, "", now);
		schedule2Id = save(SCHEDULE, s2).getLong("id");
		s2UnlinkedRowId = s2r1.getLong("id");

		DynamicObject s3 = schedule("DS3-" + n, "2", "C");
		DynamicObject s3r1 = scheduleRow(s3, materialA, 15, "B", "A", 12, 4, o1l1, order1Id, order1No, now);
		DynamicObject s3r2 = scheduleRow(s3, materialA, 5, "B", "A", 5, 0, o1l1, order1Id, order1No, now);
		schedule3Id = save(SCHEDULE, s3).getLong("id");
		s3DeliverRowId = s3r1.getLong("id");
		s3MatchRowId = s3r2.getLong("id");

		DynamicObject s4 = schedule("DS4-" + n, "2", "C");
		DynamicObject s4r1 = scheduleRow(s4, materialA, 7, "A", "A", 0, 0, null, 0L, "", null);
		DynamicObject s4r2 = scheduleRow(s4, materialB, 9, "A", "A", 0, 0, null, 0L, "", null);
		schedule4Id = save(SCHEDULE, s4).getLong("id");
		s4Row1Id = s4r1.getLong("id");
		s4Row2Id = s4r2.getLong("id");

		// Supplier outbound bills of the fully shipped row.
		DynamicObject draft = obj(SALOUT, "billno", "OUT1-" + n, "billstatus", "A", "supplier", supplier);
		salOutRow(draft, 2, "A", s1ShippedRowId, 0, 0);
		draftSalOutId = save(SALOUT, draft).getLong("id");
		DynamicObject audited = obj(SALOUT, "billno", "OUT2-" + n, "billstatus", "C", "supplier", supplier);
		salOutRow(audited, 3, "B", s1ShippedRowId, 1, 2);
		salOutId = save(SALOUT, audited).getLong("id");

		// Rows of the schedule-order match list.
		matchRows = Collections.unmodifiableList(Arrays.asList(
				matchRow(schedule1Id, s1ShippableRowId, order1Id, order1No, order1OpenLineId, q(6)),
				matchRow(schedule1Id, s1ShippableRowId, order2Id, order2No, order2LineId, q(4))));
		shipMatchRows = Collections.singletonList(
				matchRow(schedule3Id, s3MatchRowId, order1Id, order1No, order1OpenLineId, q(5)));
	}

	/** An unsaved match row (`scp_schedulematch`) of a schedule row against an order line, in pcs. */
	public DynamicObject matchRow(long scheduleBillId, long scheduleEntryId, long orderBillId, String orderBillNo,
			long orderEntryId, BigDecimal qty) {
		return obj("scp_schedulematch", "schedulebillid1", scheduleBillId, "scheduleentryid1", scheduleEntryId,
				"orderbillid1", orderBillId, "orderbillno1", orderBillNo, "orderentryid1", orderEntryId,
				"unit1", pcs, "matchorderbasicqty1", qty);
	}

	/**
	 * An unsaved supplier order as a bill being edited, for the quantity utilities: line 1 A 2 box
	 * (base qty not yet filled, tax 80, order1's open line), line 2 B 5 pcs (tax 40, order1's closed
	 * line), line 3 a sub-material row of 3 box.
	 */
	public DynamicObject newOrderDraft() {
		DynamicObject bill = obj(ORDER, "billno", "SO-draft-" + n, "supplier", supplier, "org", org1);
		row(bill, "materialentry", "material", materialA, "unit", box, "basicunit", pcs, "qty", q(2), "basicqty", q(0),
				"poentryid", poEntryOpen, "taxamount", q(80));
		row(bill, "materialentry", "material", materialB, "unit", pcs, "basicunit", pcs, "qty", q(5), "basicqty", q(0),
				"poentryid", poEntryClosed, "taxamount", q(40));
		row(bill, "materialentry", "submaterial", materialA, "subunit", box, "subbaseunit", pcs, "subqty", q(3));
		return bill;
	}

	/** The stored bills of an entity with these ids, whole. */
	public static DynamicObject[] load(String entity, Object... ids) {
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { new QFilter("id", "in", Arrays.asList(ids)) });
	}

	/** A set of ids, as the selection arguments take them. */
	public static Set<Long> ids(long... ids) {
		Set<Long> set = new HashSet<>();
		Arrays.stream(ids).forEach(set::add);
		return set;
	}

	/** Selected list rows: entry rows of one bill. */
	public static ListSelectedRowCollection selected(long billId, long... entryIds) {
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

	// ---- small builders ----

	/** An audited material in pcs; as master data it is its own master (masterid = id). */
	private DynamicObject material(String name) {
		DynamicObject material = save("bd_material", "name", name, "baseunit", pcs, "status", "C");
		material.set("masterid", material.getLong("id"));
		return save("bd_material", material);
	}

	private long stock(DynamicObject material, DynamicObject group, DynamicObject org, DynamicObject wh,
			DynamicObject unit, int qty, Date time) {
		return save("pur_iminventory", "supplier", supplier, "material", material, "materialgroup", group, "recorg", org,
				"warehouse", wh, "unit", unit, "qty", q(qty), "updatetime", time).getLong("id");
	}

	private static DynamicObject dimension(String... objects) {
		DynamicObject dim = obj("msplan_plan_dimension", "status", "C", "enable", "1");
		for (String object : objects) {
			DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
			entityObject.set("id", object);
			row(dim, "entryentity", "associationobject", entityObject);
		}
		return save("msplan_plan_dimension", dim);
	}

	private void invLevel(String number, DynamicObject dim, String field, DynamicObject value, int min, int max, Date now) {
		DynamicObject level = obj("msplan_invlevel", "number", number, "status", "C", "enable", "1", "dimension", dim);
		row(level, "entryentity", "bos_org", org1, field, value, "min", q(min), "max", q(max), "plantype", "B",
				"datestart", days(now, -1), "dateend", days(now, 365));
		save("msplan_invlevel", level);
	}

	private DynamicObject purOrderLine(DynamicObject po, DynamicObject material, int basicqty, int outqty, String status) {
		return row(po, "materialentry", "entryrcvorg", org1, "material", material, "basicqty", q(basicqty),
				"sumoutstockbaseqty", q(outqty), "entrystatus", status, "basicunit", pcs);
	}

	private DynamicObject order(String billno, String cfmstatus, Date auditdate) {
		return obj(ORDER, "billno", billno, "org", org1, "supplier", supplier, "auditdate", auditdate,
				"cfmstatus", cfmstatus, "billstatus", "C");
	}

	private DynamicObject orderLine(DynamicObject order, DynamicObject material, DynamicObject unit, int qty, int basicqty,
			String status, long poentryid) {
		return row(order, "materialentry", "material", material, "unit", unit, "basicunit", pcs, "qty", q(qty),
				"basicqty", q(basicqty), "entryrcvorg", org1, "entrystatus", status, "poentryid", poentryid,
				"sumoutstockqty", q(0), "sumoutstockbaseqty", q(0), "relateoutstockqty", q(0), "relateoutstockbaseqty", q(0),
				"sumreceiptbaseqty", q(0), "suminstockbaseqty", q(0), "sumrefundbaseqty", q(0), "taxamount", q(0),
				"iscontrolamountup", false, "sumapaccepttaxamount", q(0));
	}

	private DynamicObject schedule(String billno, String origin, String billstatus) {
		return obj(SCHEDULE, "billno", billno, "org", org1, "supplier", supplier, "origin", origin, "billstatus", billstatus);
	}

	/** A schedule row in pcs; promised and out quantities are in pcs too (base = unit). */
	private DynamicObject scheduleRow(DynamicObject bill, DynamicObject material, int qty, String promisestatus,
			String entrystatus, int promiseqty, int outqty, DynamicObject orderLine, long orderId, String orderNo,
			Date promisedate) {
		Date now = new Date();
		return row(bill, "materialentry", "material", material, "unit", pcs, "basicunit", pcs, "qty", q(qty),
				"deliverydate", days(now, 7), "promisestatus", promisestatus, "entrystatus", entrystatus,
				"promiseqty", q(promiseqty), "promisebasicqty", q(promiseqty), "promisedate", promisedate,
				"supplierremark", "", "sumoutstockqty", q(outqty), "relateoutstockbasicqty", q(outqty),
				"srcbillid", orderId, "srcentryid", orderLine == null ? 0L : orderLine.getLong("id"),
				"poentryid", orderLine == null ? 0L : orderLine.getLong("poentryid"), "pobillno", orderNo,
				"entryrcvorg", org1, "warehouse", warehouse1, "deliaddr", "dock 1");
	}

	private void salOutRow(DynamicObject bill, int qty, String status, long dsentryid, int received, int stocked) {
		row(bill, "materialentry", "material", materialA, "unit", pcs, "basicunit", pcs, "qty", q(qty), "basicqty", q(qty),
				"entrystatus", status, "dsentryid", dsentryid, "sumreceiptqty", q(received), "suminstockqty", q(stocked),
				"sumreceiptbaseqty", q(received), "suminstockbaseqty", q(stocked));
	}

	// ---- platform calls ----

	private static DynamicObject obj(String entity, Object... nameValues) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		put(o, nameValues);
		return o;
	}

	/** Adds an entry row with the next seq. */
	private static DynamicObject row(DynamicObject bill, String entry, Object... nameValues) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
		DynamicObject r = rows.addNew();
		r.set("seq", rows.size());
		put(r, nameValues);
		return r;
	}

	private static void put(DynamicObject o, Object... nameValues) {
		for (int i = 0; i < nameValues.length; i += 2) {
			o.set((String) nameValues[i], nameValues[i + 1]);
		}
	}

	private static DynamicObject save(String entity, Object... nameValues) {
		return save(entity, obj(entity, nameValues));
	}

	private static DynamicObject save(String entity, DynamicObject o) {
		OperationResult result = SaveServiceHelper.saveOperate(entity, new DynamicObject[] { o }, OperateOption.create());
		if (!result.isSuccess()) {
			throw new IllegalStateException("saving " + entity + " failed: " + result.getMessage());
		}
		return o;
	}

	private static BigDecimal q(int v) {
		return BigDecimal.valueOf(v);
	}

	private static Date days(Date from, int days) {
		return new Date(from.getTime() + days * 24L * 3600 * 1000);
	}
}
