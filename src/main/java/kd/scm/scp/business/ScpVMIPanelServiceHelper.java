/*
 * Builds the rows of a supplier-side VMI inventory panel and fills in their derived figures.
 * newinitImInventory reads pur_iminventory rows under the filter from getInitCommonQfilter and
 * adds zero-quantity rows for supplied materials that have a safety-stock setting. It sums them,
 * attaches the latest update time, converts quantities into each material's inventory or base
 * unit, and returns new pur_iminventory objects. The other public methods then change such a
 * collection in place. doDealMinMaxQty writes minqty and maxqty, and doDealQtyFiled and
 * doDealStatus read those fields, so they must run after it. doDealReqQty, doDealOrderQty and
 * doDealInQty add open requisition, order and delivery quantities from the past twelve months and
 * return the ids of the bills behind them.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * ScpVMIPanelServiceHelper<br>
 * SCP PC端VMI看板 服务类
 */
public final class ScpVMIPanelServiceHelper {
	private static final Log log = LogFactory.getLog(ScpVMIPanelServiceHelper.class.getName());

    /**
     * Grouping keys for the union of inventory rows and zero-quantity setting rows; the warehouse
     * variant is used when the panel shows stock per warehouse. Supplier and unit are part of both
     * keys, so the same material under two suppliers or in two units stays on separate rows at
     * that stage.
     */
    private static final String[] GROUPBYFIELDS_WAREHOUSE = {"supplier", "material", "recorg", "unit", "warehouse", "materialgroup"};
    private static final String[] GROUPBYFIELDS_NOWAREHOUSE = {"supplier", "material", "recorg", "unit", "materialgroup"};
    /**
     * Grouping keys for the last sum, after unit conversion. updatetime is part of the key so that
     * the latest update time, attached per supplier, material and org, is carried through the sum
     * instead of being aggregated.
     */
    private static final String[] GROUPBYTIME_NOWAREHOUSE = {"supplier", "material", "recorg", "unit", "materialgroup", "updatetime"};
    private static final String[] GROUPBYTIME_WAREHOUSE = {"supplier", "material", "recorg", "unit", "warehouse", "materialgroup", "updatetime"};

    /**
     * 获取初始化过滤信息
     * @return
     */
    public static QFilter getInitCommonQfilter() {
        // Rows are limited to suppliers whose business partner is among the current user's partner
        // ids. The org restriction is added only when the user lacks permission on every org; it
        // uses the orgs returned for this panel's permission item.
        RequestContext rc = RequestContext.get();

        // 获取业务伙伴ID集合
        Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();

        // 工作台的权限过滤条件设置
        HasPermOrgResult permission = PermissionServiceHelper.getAllPermOrgs(rc.getCurrUserId(), OrgViewTypeEnum.IS_ORGUNIT.getViewType(), 
        		false, null, "scp_vmipanel", "47150e89000000ac");
        QFilter invqFilter = new QFilter("supplier.bizpartner", "in", idSet);
        if (!permission.hasAllOrgPerm()) {
            invqFilter.and(new QFilter("recorg", "in", permission.getHasPermOrgs()));
        }
        return invqFilter;

    }
    /**
     * 获取初始化库存信息
     * @param qFilter 过滤条件
     * @param iswarehouse 是否按仓库显示
     * @return
     */
    public static DynamicObjectCollection initImInventory(QFilter qFilter, Boolean iswarehouse) {
        // groupImInventoryData is an instance method, so a throwaway instance is created; the
        // class keeps no instance state.
        ScpVMIPanelServiceHelper helper = new ScpVMIPanelServiceHelper();
        //获取库存信息
        String selectfields = DynamicObjectUtil.getSelectfields("pur_iminventory", false);
        // unit.precision is added because doDealReqQty, doDealOrderQty and doDealInQty round
        // converted quantities to the row's unit precision; id is added next to the configured
        // fields.
        DynamicObjectCollection pur_iminventorys = QueryServiceHelper.query("pur_iminventory", selectfields + ",unit.precision,id", qFilter.toArray());

        //对库存数量汇总
        return helper.groupImInventoryData(pur_iminventorys, iswarehouse);
    }

    /**
     * Merges rows that share material and receiving org, plus warehouse when iswarehouse is true
     * (0 stands for a missing warehouse), by summing qty. For each key the last row seen survives,
     * with its qty overwritten by the running total, so the input objects are modified. For
     * example, rows for material 1001 and org 2002 with qty 3 and 4 give one row keyed "1001_2002"
     * holding 7. Supplier is not in the key, and the output follows HashMap order, not input
     * order.
     */
    public DynamicObjectCollection groupImInventoryData(DynamicObjectCollection pur_iminventorys, Boolean iswarehouse) {

        // 按对应的字段将相关的值都汇总起来
        Map<String, DynamicObject> groupData = new HashMap<>(1024);
        for (DynamicObject dyn : pur_iminventorys) {
            Long material = dyn.getLong("material.id");
            Long recorg = dyn.getLong("recorg.id");
            Long warehouse = dyn.getLong("warehouse.id");

            StringBuilder strBuffer = new StringBuilder();
            strBuffer.append(material).append("_").append(recorg);
            
            if (iswarehouse) {
            	if (null != warehouse) {
            		strBuffer.append("_").append(warehouse);
            	} else {
            		strBuffer.append("_0");
            	}
            }
            String keyStr = strBuffer.toString();
            if (groupData.containsKey(keyStr)) {
                BigDecimal newQty = dyn.getBigDecimal("qty").add(groupData.get(keyStr).getBigDecimal("qty"));
                dyn.set("qty", newQty);
                groupData.put(keyStr, dyn);
            } else {
                groupData.put(keyStr, dyn);
            }
        }

        // 将循环好的值放在一起去
        DynamicObjectCollection newImInv = new DynamicObjectCollection();
        for (Map.Entry<String, DynamicObject> entry : groupData.entrySet()) {
            newImInv.add(entry.getValue());
        }
        return newImInv;
    }

    /**
     * 获取初始化库存信息
     * @param commonQfilter 库存过滤条件
     * @param iswarehouse 是否按仓库显示
     * @param materialIdSet 物料ID
     * @param orgs 组织ID
     * @param conmaterialQfilter 供货物料过滤条件
     * @return
     */
    public static DynamicObjectCollection newinitImInventory(QFilter commonQfilter, Boolean iswarehouse, Set<Long> materialIdSet,
                                                             List<Long> orgs, QFilter conmaterialQfilter) {
        // Works in stages. Raw inventory (part1) is unioned with zero-quantity rows for supplied
        // materials that have a setting in the given orgs (part2), then grouped and summed. The
        // result is joined to the latest update time, converted to each material's target unit,
        // regrouped, and turned into objects by buildResultData. The returned collection is fully
        // built before the finally block closes the intermediate DataSets.
        log.info("性能日志：ScpVMIPanelServiceHelper开始newinitImInventory11");

        // Every intermediate set is declared before the try, so the finally block can close
        // whichever ones were created, even when a later step throws.
        DataSet part1DataSet = null, conmaterialSet = null, copypart1DataSet = null, unitDataSet = null, materialGroupDataSet = null, part2DataSet = null,
         	unitDataset = null, sameunitDataset = null, finalSet = null, finalUnionSet = null, groupUnitDataSet = null,
         	invlevelSet = null, sumDataSet = null, updateTimeSet = null, finish = null;
        try {
        //获取库存信息
        part1DataSet = getImInventoryGroupDataSet(commonQfilter, iswarehouse);
        // The material scan below reads this copy, so part1DataSet itself is still available for
        // the union later on.
        copypart1DataSet = part1DataSet.copy();

        // 最小/最大库存数据
        HashMap<Long, Long> baseunitMap = new HashMap<>();
        // Inventory unit per material and creating org, keyed "material_org". It is looked up with
        // the row's receiving org, so an inventory unit applies only when that org defined it;
        // baseunitMap above is the fallback.
        HashMap<String, Long> unitOrgMap = new HashMap<>();
        // Collects every unit id that may become a conversion target, so that all of them are
        // loaded in one cache call below.
        HashSet<Long> invunitSet = new HashSet<>();
        // 获取最小/最大库存数据
        log.info("性能日志：ScpVMIPanelServiceHelper查询pur_iminventory22");
        // 获取供货物料,，结果：供应商、物料
        QFilter materialFilter = new QFilter("entryentity.material", "in", materialIdSet);
        // conmaterialQfilter narrows the supplied materials further. This query drives part2, so
        // only materials returned here can appear on the panel without stock.
        materialFilter.and(conmaterialQfilter);
        conmaterialSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "pur_conmatreial",
        		"supplier,entryentity.material material,entryentity.material.name", materialFilter.toArray(), null);
        log.info("性能日志：ScpVMIPanelServiceHelper查询pur_conmatreial33");
        
        // Units are resolved both for the requested materials and for every material present in
        // inventory, because inventory rows are converted as well.
        HashSet<Long> allMaterialIdSet = new HashSet<>(materialIdSet);
        for (Row row : copypart1DataSet) {
        	allMaterialIdSet.add(row.getLong("material"));
        }
        
        // 获取单位,结果：物料、单位
        QFilter allMaterialFilter = new QFilter("masterid", "in", allMaterialIdSet);
        // Only inventory-info and material records with status C are read; the same filter is
        // reused for the base-unit query below.
        allMaterialFilter.and(new QFilter("status", QFilter.equals, "C"));
        unitDataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "bd_materialinventoryinfo",
        		"masterid,inventoryunit unit,createorg", allMaterialFilter.toArray(), null);
        log.info("性能日志：ScpVMIPanelServiceHelper查询bd_materialinventoryinfo44");
        
        // 获取库存单位
        try(DataSet unitCopyDataset = unitDataSet.copy()){
	        for (Row row : unitCopyDataset) {
	            Long masterid = row.getLong("masterid");
	            Long unit = row.getLong("unit");
	            Long createorg = row.getLong("createorg");
	            String materialOrg = masterid + "_" + createorg;
	            // A null or zero inventory unit leaves the pair out of unitOrgMap, so conversion
	            // for that material and org falls back to the base unit.
	            if (unit != null && unit != 0) {
	            	unitOrgMap.put(materialOrg, unit);
	            	invunitSet.add(unit);
	            }
	        }
     	}
        
        //基本信息的单位
        try(DataSet baseunitDataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "bd_material", 
        		"id,baseunit", allMaterialFilter.toArray(), null)){
            for (Row row : baseunitDataSet) {
                Long materialid = row.getLong("id");
                baseunitMap.put(materialid, row.getLong("baseunit"));
                invunitSet.add(row.getLong("baseunit"));
            }
        }
        
        // 查询计量单位
        Map<Object, DynamicObject> multimeasureunitMap = BusinessDataServiceHelper.loadFromCache(invunitSet.toArray(), "bd_measureunits");
        log.info("性能日志：ScpVMIPanelServiceHelper查询bd_measureunits66");
        
        // 获取物料和物料分类,结果：物料、物料分类
        QFilter materialGroupFilter = new QFilter("material.id", "in", materialIdSet);
        // Material groups are fetched only for the requested materials, which are the only ones
        // that can produce part2 rows.
        materialGroupDataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "bd_materialgroupdetail",
        		"group materialgroup,material", materialGroupFilter.toArray(), null);
        log.info("性能日志：ScpVMIPanelServiceHelper查询bd_materialgroupdetail77");


        // 供应商+物料+单位
        JoinDataSet joinUnitSet = conmaterialSet.join(unitDataSet, JoinType.LEFT);
	    joinUnitSet.on("material", "masterid");
	    joinUnitSet.select(new String[]{"supplier", "material", "unit"});
        unitDataset = joinUnitSet.finish();
        log.info("性能日志：ScpVMIPanelServiceHelper获取库存单位88");

        JoinDataSet joiMaterialGroupSet = unitDataset.join(materialGroupDataSet, JoinType.LEFT);
        joiMaterialGroupSet.on("material", "material");
        // qty is fixed at 0, so these rows add nothing when summed with real inventory; they only
        // make a supplied material visible.
        joiMaterialGroupSet.select(new String[]{"supplier", "material", "materialgroup", "unit", "0 as qty"});
        groupUnitDataSet = joiMaterialGroupSet.finish();
        log.info("性能日志：ScpVMIPanelServiceHelper获取物料分类99");

        // 获取安全库存数据
        QFilter invlevelFilter = buildInvlevelQFilter(materialIdSet, orgs, iswarehouse);
        // recorg and warehouse are taken from the setting entries, which gives the zero rows their
        // org and, in warehouse mode, their warehouse.
        invlevelSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService", "msplan_invlevel",
        		"entryentity.bos_org recorg,entryentity.bd_warehouse warehouse,entryentity.bd_material bdmaterial,entryentity.min min,entryentity.max max", 
        		invlevelFilter.toArray(), null);
        log.info("性能日志：ScpVMIPanelServiceHelper查询msplan_invlevel1010");

        // groupBy with no aggregate yields the distinct material and org combinations, plus
        // warehouse in warehouse mode, that have a setting. min and max are read but not carried
        // further here.
        GroupbyDataSet groupbyDataSet = null;
        if (iswarehouse) {
            groupbyDataSet = (invlevelSet != null) ? invlevelSet.groupBy(new String[]{"bdmaterial", "recorg", "warehouse"}) : null;
        } else {
            groupbyDataSet = (invlevelSet != null) ? invlevelSet.groupBy(new String[]{"bdmaterial", "recorg"}) : null;
        }
        log.info("性能日志：ScpVMIPanelServiceHelper根据物料仓库分组");

        if (groupbyDataSet != null) {
        	sumDataSet = groupbyDataSet.finish();
            // The inner join keeps only supplied materials with at least one setting and produces
            // one row per setting org (and warehouse).
            JoinDataSet joinDataSet = groupUnitDataSet.join(sumDataSet, JoinType.INNER);
            joinDataSet.on("material", "bdmaterial");

            JoinDataSet resultSet;
            if (iswarehouse) {
                // Columns are listed in the same order that getImInventoryGroupDataSet selects
                // them, which the union relies on; a change to one list needs the same change in
                // the other.
                resultSet = joinDataSet.select(new String[]{"supplier","material", "materialgroup", "recorg", "qty", "unit", "warehouse"});
            } else {
                resultSet = joinDataSet.select(new String[]{"supplier","material", "materialgroup", "recorg", "qty", "unit"});
            }
            part2DataSet = resultSet.finish();
        }

        // 将库存信息和安全库存信息连接在一起
        String[] groupBy;
        if (!iswarehouse) {
            groupBy = GROUPBYFIELDS_NOWAREHOUSE;
        } else {
            groupBy = GROUPBYFIELDS_WAREHOUSE;
        }
        // Grouping after the union sums qty, so a zero row merges with a matching inventory row.
        // For example, inventory qty 8 and a zero row with the same key give 8, while a zero row
        // alone stays at 0. Unit is still in the key, so stock held in different units stays
        // separate until conversion.
        try (DataSet unionData = getUnionData(part1DataSet, part2DataSet)) {
	        GroupbyDataSet unionGroupBySet = unionData.groupBy(groupBy);
	        unionGroupBySet.sum("qty");
	        finalUnionSet = unionGroupBySet.finish();
	        String[] orderBy = {"material", "recorg"};
	        // Sorting by material and org fixes the order in which rows reach buildResultData.
	        finalSet = finalUnionSet.orderBy(orderBy);
	        log.info("性能日志：ScpVMIPanelServiceHelper排序");
	        //获取最后更新时间
	        updateTimeSet = getUpdateTimeSet(commonQfilter);
	        // The left join attaches the latest update time per supplier, material and org. Rows
	        // with no inventory record keep a null updatetime, and in warehouse mode every
	        // warehouse of the same key gets the same time.
	        JoinDataSet joinUpadateTimeSet = finalSet.join(updateTimeSet, JoinType.LEFT);
	        joinUpadateTimeSet.on("supplier", "supplier");
	        joinUpadateTimeSet.on("material", "material");
	        joinUpadateTimeSet.on("recorg", "recorg");
	        if (!iswarehouse) {
	        	joinUpadateTimeSet.select(new String[]{"supplier", "material", "recorg", "unit", "materialgroup", "qty", "updatetime"});
	        } else {
	        	joinUpadateTimeSet.select(new String[]{"supplier", "material", "recorg", "unit", "warehouse", "materialgroup", "qty", "updatetime"});
	        }
	        log.info("性能日志：ScpVMIPanelServiceHelper排序222");
       
	        // 折算单位
	        finish = joinUpadateTimeSet.finish();
		        // reduceGroup on the ungrouped set passes every row through once, and each input
		        // row produces exactly one output row with qty converted to the target unit.
		        sameunitDataset = finish.reduceGroup(new ReduceGroupFunctionWithCollector() {
		        	
		            public void reduce(Iterator<Row> iter, Collector collector) {
		                Object[] resultRow = null;
		                while (iter.hasNext()) {
		                    Row row = iter.next();
		                    Long material = row.getLong("material");
		                    Long recorg = row.getLong("recorg");
		                    String materialAndOrg = material + "_" + recorg;
		                    Long desUnit;
		                    // The target unit is the inventory unit defined by the row's receiving
		                    // org, or else the material's base unit. When neither exists, desUnit
		                    // is null and the cache lookup yields null.
		                    if (unitOrgMap.containsKey(materialAndOrg)) {
		                        desUnit = unitOrgMap.get(materialAndOrg);
		                    } else {
		                        desUnit = baseunitMap.get(material);
		                    }

		                    // The source unit of the row is replaced by desUnit in the output, so
		                    // every row for a material and org ends up in one unit.
		                    BigDecimal desQty = CommonUtil.getDesQtyConv(material, row.getLong("unit"), row.getBigDecimal("qty"), multimeasureunitMap.get(desUnit));
		                    if (!iswarehouse) {
		                        // The value order must match the names returned by
		                        // getResultRowMeta for the same mode.
		                        resultRow = new Object[]{
		                                row.get("supplier"),row.get("material"), row.get("recorg"),desUnit,row.get("materialgroup"), 
		                                desQty,row.get("updatetime")};
		                    } else {
		                        resultRow = new Object[]{
		                        		row.get("supplier"),row.get("material"), row.get("recorg"), desUnit,row.get("warehouse"), 
		                        		row.get("materialgroup"),desQty,row.get("updatetime")};
		                    }
		                    collector.collect(resultRow);
		                }
		            }

		            public RowMeta getResultRowMeta() {
		                if (!iswarehouse) {
		                    return new RowMeta(new String[]{"supplier","material", "recorg", "unit", "materialgroup", "qty","updatetime"},
		                            new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
		                                    DataType.BigDecimalType,DataType.DateType});
		                } else {
		                    return new RowMeta(new String[]{"supplier","material", "recorg", "unit", "warehouse", "materialgroup", "qty","updatetime"},
		                            new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
		                                    DataType.LongType, DataType.BigDecimalType,DataType.DateType});
		                }
		            }
		        });
	        
	        log.info("性能日志：ScpVMIPanelServiceHelper汇总33");
	        // Regrouping is needed because rows that differed only in source unit now share the
	        // target unit, and summing merges them. For example, 2 boxes converted to 24 plus a
	        // separate row of 6 pieces become one row of 30.
	        if (!iswarehouse) {
	            GroupbyDataSet groupbyWarehouseDataSet = sameunitDataset.groupBy(GROUPBYTIME_NOWAREHOUSE);
	            try (DataSet sumqtyDataSet = groupbyWarehouseDataSet.sum("qty").finish()) {
	            	log.info("性能日志：ScpVMIPanelServiceHelper构造返回数据前11");
	            	// buildResultData reads this set completely before the try-with-resources and
	            	// the outer finally close it.
	            	return buildResultData(iswarehouse, sumqtyDataSet);
	            }
	        } else {
	            GroupbyDataSet groupbyWarehouseDataSet = sameunitDataset.groupBy(GROUPBYTIME_WAREHOUSE);
	            try (DataSet sumqtyDataSet = groupbyWarehouseDataSet.sum("qty").finish()) {
	            	log.info("性能日志：ScpVMIPanelServiceHelper构造返回数据前22");
	            	return buildResultData(iswarehouse, sumqtyDataSet);
	            }
	        }
        }
        } finally {
        	// Each set is checked for null because an exception may stop the method before that
        	// set is created.
        	if (part1DataSet != null)
        		part1DataSet.close();
        	if (conmaterialSet != null)
        		conmaterialSet.close();
        	if (copypart1DataSet != null)
        		copypart1DataSet.close();
        	if (unitDataSet != null)
        		unitDataSet.close();
        	if (materialGroupDataSet != null)
        		materialGroupDataSet.close();
        	if (part2DataSet != null)
        		part2DataSet.close();
        	if (unitDataset != null)
        		unitDataset.close();
        	if (sameunitDataset != null)
        		sameunitDataset.close();
        	if (finalSet != null)
        		finalSet.close();
        	if (finalUnionSet != null)
        		finalUnionSet.close();
        	if (groupUnitDataSet != null)
        		groupUnitDataSet.close();
        	if (invlevelSet != null)
        		invlevelSet.close();
        	if (sumDataSet != null)
        		sumDataSet.close();
        	if (updateTimeSet != null)
        		updateTimeSet.close();
        	if (finish != null)
        		finish.close();
        }
    }

    /**
     * 构造数据集
     * @param iswarehouse
     */
    private static DynamicObjectCollection buildResultData(Boolean iswarehouse,DataSet finish ) {
    	// Works in two passes. A copy of the set is scanned to collect the distinct ids per field,
    	// and each kind is loaded in one cache call. Then the set itself is read again to build
    	// one new pur_iminventory object per row. Ids missing from a cache map leave that property
    	// null, and warehouse is set only when iswarehouse is true.
    	log.info("性能日志：ScpVMIPanelServiceHelper构造数据buildResultData开始11");
        // 构造数据
       DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
       
       try( DataSet copyCache = finish.copy()){
	    	// 获取ID的缓存
	        Collection<Long> materialIds = new HashSet<>(64);
	        Collection<Long> warehouseIds = new HashSet<>(64);
	        Collection<Long> supplierIds = new HashSet<>(64);
	        Collection<Long> recorgIds = new HashSet<>(64);
	        Collection<Long> unitIds = new HashSet<>(64);
	        Collection<Long> materialgroupIds = new HashSet<>(64);
	        while (copyCache.hasNext()) {
	            Row row = copyCache.next();
	            materialIds.add(row.getLong("material"));
	            if (iswarehouse) {
	                warehouseIds.add(row.getLong("warehouse"));
	            }
	            supplierIds.add(row.getLong("supplier"));
	            recorgIds.add(row.getLong("recorg"));
	            unitIds.add(row.getLong("unit"));
	            materialgroupIds.add(row.getLong("materialgroup"));
	        }


	        // 移除所为null的值
	        materialIds.remove(null);
	        warehouseIds.remove(null);
	        supplierIds.remove(null);
	        recorgIds.remove(null);
	        unitIds.remove(null);
	        materialgroupIds.remove(null);

	        // 从缓存中获取值ID的对应值缓存集合
	        Map<Object, DynamicObject> materialCacheMap =
	                BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material");
	        Map<Object, DynamicObject> warehouseCacheMap =
	                BusinessDataServiceHelper.loadFromCache(warehouseIds.toArray(), "bd_warehouse");
	        Map<Object, DynamicObject> supplierCacheMap =
	                BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(), "bd_supplier");
	        Map<Object, DynamicObject> orgCacheMap =
	                BusinessDataServiceHelper.loadFromCache(recorgIds.toArray(), "bos_org");
	        Map<Object, DynamicObject> measureunitsCacheMap =
	                BusinessDataServiceHelper.loadFromCache(unitIds.toArray(), "bd_measureunits");
	        Map<Object, DynamicObject> materialgroupCacheMap =
	                BusinessDataServiceHelper.loadFromCache(materialgroupIds.toArray(), "bd_materialgroup");

	        for (Row row : finish) {
	            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("pur_iminventory");

	            dynamicObject.set("material", materialCacheMap.get(row.get("material")));
	            if (iswarehouse) {
	                dynamicObject.set("warehouse", warehouseCacheMap.get(row.get("warehouse")));
	            }
	            dynamicObject.set("supplier", supplierCacheMap.get(row.get("supplier")));
	            dynamicObject.set("recorg", orgCacheMap.get(row.get("recorg")));
	            dynamicObject.set("unit", measureunitsCacheMap.get(row.get("unit")));
	            dynamicObject.set("materialgroup", materialgroupCacheMap.get(row.get("materialgroup")));
	            // qty here is the converted and summed quantity, not the raw inventory value.
	            dynamicObject.set("qty", row.get("qty"));
	            dynamicObject.set("updatetime", row.get("updatetime"));

	            dynamicObjects.add(dynamicObject);
	        }
	        
	        log.info("性能日志：ScpVMIPanelServiceHelper构造数据buildResultData结束22");
       }
        return dynamicObjects;
    }

    /**
     * 安全库存和库存的结果集合用并集的方式合成一个dataset
     * @param part1DataSet
     * @param part2DataSet
     * @return
     */
    private static DataSet getUnionData(DataSet part1DataSet, DataSet part2DataSet) {
        // Returns null only when both inputs are null; otherwise the non-null set receives the
        // union call and the other set is passed as its argument.
        if (part1DataSet == null && part2DataSet == null) {
            return null;
        } else if (part1DataSet != null) {
            return part1DataSet.union(part2DataSet);
        } else {
            return part2DataSet.union(part1DataSet);
        }
    }

    /**
     * 获取最后更新时间
     * @param qFilter
     * @return
     */
    private static DataSet getUpdateTimeSet(QFilter qFilter) {
        // Rows are sorted by updatetime descending, so within each supplier, material and org
        // group the first row holds the latest time. For example, times t1 and a later t2 for the
        // same key yield t2.
        String selectfields = "supplier,material,recorg,updatetime";
        // Not closed here: the returned set is derived from it and is read after this returns.
        DataSet dataSet = QueryServiceHelper.queryDataSet("ScpVMIPanelService",
        		"pur_iminventory", selectfields, qFilter.toArray(), "updatetime desc");
	        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"supplier", "material", "recorg"});
	        return groupbyDataSet.reduceGroup(new ReduceGroupFunctionWithCollector() {
	            // 获取每一数据
	            public void reduce(Iterator<Row> iter, Collector collector) {
	                Object[] resultRow = null;
	                //只获取每个物料上最新的更新时间
	                int i = 0;
	                while (iter.hasNext()) {
	                    Row row = iter.next();
	                    // Only the first row of a group is kept; the counter just lets the
	                    // remaining rows be skipped.
	                    if (i == 0) {
	                        resultRow = new Object[]{row.get("supplier"), row.get("material"), row.get("recorg"), row.get("updatetime")};
	                    }
	                    i++;
	
	                }
	                // Emits exactly one row per group.
	                collector.collect(resultRow);
	            }
	
	            // 返回结果集
	            public RowMeta getResultRowMeta() {
	                return new RowMeta(new String[]{"supplier", "material", "recorg", "updatetime"},
	                        new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.DateType});
	            }
	        });
    }


    /**
     * 主要用于关联材料获取安全库存
     *
     * @param materialIdSet
     * @param hasPermOrgs
     * @param iswarehouse
     * @return
     */
    private static QFilter buildInvlevelQFilter(Set<Long> materialIdSet, List<Long> hasPermOrgs, Boolean iswarehouse) {
        // Only settings with status C and enable 1 for the requested materials and orgs are kept.
        // In warehouse mode, entries without a warehouse (id 0) are excluded, so only
        // warehouse-level settings create zero rows.
        QFilter statusFiler = new QFilter("status", QFilter.equals, "C");
        QFilter enableFiler = new QFilter("enable", QFilter.equals, "1");
        statusFiler.and(enableFiler);

        QFilter materialIdFilter = new QFilter("entryentity.bd_material", "in", materialIdSet);
        QFilter orgFilter = new QFilter("entryentity.bos_org", "in", hasPermOrgs);
        if (iswarehouse) {
            QFilter warehouseFilter = new QFilter("entryentity.bd_warehouse", "!=", 0);
            return statusFiler.and(materialIdFilter)
                    .and(orgFilter)
                    .and(warehouseFilter);
        } else {
            return statusFiler.and(materialIdFilter)
                    .and(orgFilter);
        }
    }

    /**
     * 查询库存信息
     *
     * @param qFilter       过滤条件
     * @param iswarehouse   是否需要仓库
     * @return
     */
    private static DataSet getImInventoryGroupDataSet(QFilter qFilter, Boolean iswarehouse) {
        // Returns the raw, ungrouped inventory rows; the grouping happens after the union in
        // newinitImInventory. The column order here must match part2's select list.
        String selectfields;
        if (iswarehouse) {
            selectfields = "supplier,material,materialgroup,recorg,qty,unit,warehouse";
        } else {
            selectfields = "supplier,material,materialgroup,recorg,qty,unit";
        }
        return QueryServiceHelper.queryDataSet("ScpVMIPanelService", "pur_iminventory",
                selectfields, qFilter.toArray(), null);
    }

    /**
     * 安全库存回写到库存最大最小值
     *
     * @param pur_iminventorys 需要处理的单据
     * @param iswarehouse
     */
    public static void doDealMinMaxQty(DynamicObjectCollection pur_iminventorys, boolean iswarehouse) {

        // 物料，物料分类，组织
        Set<Long> materialIdSet = new HashSet<>(1024);
        // Collects ids from the rows, reads the applicable safety-stock settings keyed
        // "material_org_warehouse_group", and writes minqty and maxqty on each row in place.
        Set<Long> materialGroupIdSet = new HashSet<>(1024);
        Set<Long> orgIdSet = new HashSet<>(1024);


        // Zero ids are skipped, so the plan query filters only on materials, groups and orgs that
        // are actually set.
        for (int i = 0; i < pur_iminventorys.size(); i++) {
            DynamicObject iminv = pur_iminventorys.get(i);
            if (0 != iminv.getLong("material.id")) {
                materialIdSet.add(iminv.getLong("material.id"));
            }
            if (0 != iminv.getLong("materialgroup.id")) {
                materialGroupIdSet.add(iminv.getLong("materialgroup.id"));
            }
            if (0 != iminv.getLong("recorg.id")) {
                orgIdSet.add(iminv.getLong("recorg.id"));
            }
        }
        
	    // 安全库存，最小值和最大值
	    Map<String, String> group_value = getMsplanInvlevelGroup(orgIdSet,materialIdSet,materialGroupIdSet);
	
	    // 赋值库存对应的最大最小值
	   setMinMaxQty(pur_iminventorys, group_value, iswarehouse);

    }

    /**
     * 安全库存计算对应的最大最小值
     *
     * @param pur_iminventorys
     * @param group_value
     * @param iswarehouse
     */
    private static void setMinMaxQty(DynamicObjectCollection pur_iminventorys, Map<String, String> group_value, boolean iswarehouse) {

        // 获取物料和组织作为主键
        Map<String, BigDecimal> minMap = new HashMap<>(group_value.size());
        Map<String, BigDecimal> maxMap = new HashMap<>(group_value.size());
        BigDecimal min = BigDecimal.ZERO;
        BigDecimal max = BigDecimal.ZERO;
        BigDecimal min1 = BigDecimal.ZERO;
        BigDecimal max1 = BigDecimal.ZERO;

        // 获取组织和物料分类作为主键
        Map<String, BigDecimal> min1Map = new HashMap<>(group_value.size());
        Map<String, BigDecimal> max1Map = new HashMap<>(group_value.size());

        // Min and max are summed across warehouses per material+org and per group+org, joined
        // without a separator. For example, "1001_2002_3001_0" = 10_50 and "1001_2002_3002_0" =
        // 5_20 give 15 and 70 under "10012002". Settings without a group stay out of the group totals.
        for (Map.Entry<String, String> map : group_value.entrySet()) {
            String[] keyArr = map.getKey().split("_");
            String[] min_max = map.getValue().split("_");
            min = BigDecimal.ZERO;
            max = BigDecimal.ZERO;
            min1 = BigDecimal.ZERO;
            max1 = BigDecimal.ZERO;
            // Settings whose material part is "0" are also totalled, under the key "0" followed by
            // the org.
            if (keyArr[0] != null && keyArr[1] != null) {
                if (minMap.containsKey(keyArr[0] + keyArr[1])) {
                    min = minMap.get(keyArr[0] + keyArr[1]);
                }
                if (minMap.containsKey(keyArr[0] + keyArr[1])) {
                    max = maxMap.get(keyArr[0] + keyArr[1]);
                }

                min = min.add(new BigDecimal(min_max[0]));
                max = max.add(new BigDecimal(min_max[1]));
                minMap.put(keyArr[0] + keyArr[1], min);
                maxMap.put(keyArr[0] + keyArr[1], max);
            }
            // Settings without a group, meaning "0" in the fourth part, are left out of the group
            // totals.
            if (keyArr[0] != null && keyArr[1] != null && !"0".equals(keyArr[3])) {
                if (min1Map.containsKey(keyArr[3] + keyArr[1])) {
                    min1 = min1Map.get(keyArr[3] + keyArr[1]);
                }
                if (min1Map.containsKey(keyArr[3] + keyArr[1])) {
                    max1 = max1Map.get(keyArr[3] + keyArr[1]);
                }

                min1 = min1.add(new BigDecimal(min_max[0]));
                max1 = max1.add(new BigDecimal(min_max[1]));
                min1Map.put(keyArr[3] + keyArr[1], min1);
                max1Map.put(keyArr[3] + keyArr[1], max1);
            }
        }

        for (int i = 0; i < pur_iminventorys.size(); i++) {
            DynamicObject dyn = pur_iminventorys.get(i);
            DynamicObject material = dyn.getDynamicObject("material");
            DynamicObject materialgroup = dyn.getDynamicObject("materialgroup");
            DynamicObject recorg = dyn.getDynamicObject("recorg");
            DynamicObject warehouse = dyn.getDynamicObject("warehouse");
            // Missing references become "0", which matches the 0 placeholder used in the
            // group_value keys.
            String materialStr = (material == null) ? "0" : material.getString("id");
            String materialgroupStr = (materialgroup == null) ? "0" : materialgroup.getString("id");
            String recorgStr = (recorg == null) ? "0" : recorg.getString("id");
            String warehouseStr = (warehouse == null) ? "0" : warehouse.getString("id");

            // 按照仓库分组的安全库存数据
            if (iswarehouse) {
                // Warehouse mode first tries a material-level setting with no group, key
                // "material_org_warehouse_0", for example "1001_2002_3001_0". Otherwise it tries a
                // group-level setting "0_org_warehouse_group". When neither exists, minqty and
                // maxqty are left unchanged.
                StringBuilder strBuffer = new StringBuilder();
                strBuffer.append(materialStr).append("_").append(recorgStr)
                        .append("_").append(warehouseStr).append("_").append("0");
                if (group_value.containsKey(strBuffer.toString())) {
                    String min_max = group_value.get(strBuffer.toString());
                    setImInventoryMinMax(dyn, min_max);
                } else {
                    strBuffer.setLength(0);
                    strBuffer.append("0").append("_").append(recorgStr)
                            .append("_").append(warehouseStr).append("_").append(materialgroupStr);
                    if (group_value.containsKey(strBuffer.toString())) {
                        String min_max = group_value.get(strBuffer.toString());
                        setImInventoryMinMax(dyn, min_max);
                    }
                }
                // 按照不按仓库分组的安全库存数据
            } else {
                // Non-warehouse mode writes the material and org totals first. When no such total
                // exists, the group and org totals overwrite them, and if neither exists the row
                // gets 0 and 0.
                boolean flag = false;
                min = max = min1 = max1 = BigDecimal.ZERO;
                if (minMap.containsKey(materialStr + recorgStr)) {
                    min = minMap.get(materialStr + recorgStr);
                    flag = true;
                }
                if (minMap.containsKey(materialStr + recorgStr)) {
                    max = maxMap.get(materialStr + recorgStr);
                    flag = true;
                }

                String min_maxStr = min + "_" + max;
                if (StringUtils.isNotEmpty(min_maxStr)) {
                    setImInventoryMinMax(dyn, min_maxStr);
                }

                if (!flag) {
                    if (min1Map.containsKey(materialgroupStr + recorgStr)) {
                        min1 = min1Map.get(materialgroupStr + recorgStr);
                        flag = true;
                    }

                    if (min1Map.containsKey(materialgroupStr + recorgStr)) {
                        max1 = max1Map.get(materialgroupStr + recorgStr);
                        flag = true;
                    }

                    String min_maxStr1 = String.valueOf(min1) + "_" + String.valueOf(max1);
                    setImInventoryMinMax(dyn, min_maxStr1);
                }
            }
        }
    }

    /**
     * 设置库存数据
     * @param dyn
     * @param min_max
     */
    private static void setImInventoryMinMax(DynamicObject dyn, String min_max) {
        // min_max must hold two numbers joined by "_", as built in getMsplanInvlevelGroup and
        // setMinMaxQty; BigDecimal.toString output parses back to the same value.
        String[] min_maxArr = min_max.split("_");

        BigDecimal min = new BigDecimal(min_maxArr[0]);
        BigDecimal max = new BigDecimal(min_maxArr[1]);

        dyn.set("minqty", min);
        dyn.set("maxqty", max);
    }

    /**
     * 获取安全库存
     * @param orgIdSet
     * @param materialIdSet
     * @param materialGroupIdSet
     * @return
     */
    private static Map<String, String> getMsplanInvlevelGroup(Set<Long> orgIdSet, Set<Long> materialIdSet, Set<Long> materialGroupIdSet) {
        // 1、根据物料，组织查询安全库存计划
        QFilter qFilter = new QFilter("status", QFilter.equals, "C");
        // Runs two queries. The first finds the plan dimensions whose entries reference material,
        // warehouse, org or material group; the second reads the active safety-stock plans that
        // use a qualifying dimension.
        qFilter.and(new QFilter("enable", QFilter.equals, "1"));
        //需要处理的维度配置
        Set<String> objectNum = new HashSet<>(1024);
        objectNum.add("bd_material");
        objectNum.add("bd_warehouse");
        objectNum.add("bos_org");
        objectNum.add("bd_materialgroup");

        qFilter.and(new QFilter("entryentity.associationobject.id", "in", objectNum));

        DynamicObjectCollection msplan_plan_dimensions = QueryServiceHelper.query(
                "msplan_plan_dimension", "entryentity.associationobject,id", qFilter.toArray());


        // 用于筛选维度使用
        Set<Long> dimensionIdSet = new HashSet<>(1024);
        // Each dimension id maps to the set of object numbers its entries reference. The query
        // returns one row per entry, so entries of the same dimension are merged here.
        Map<Long, Set<String>> dimensionIdMap = new HashMap<>(1024);
        for (DynamicObject dyn : msplan_plan_dimensions) {
            long id = dyn.getLong("id");
            Set<String> associateSet = dimensionIdMap.get(id);
            if (null == associateSet) {
                associateSet = new HashSet<>(1024);
            }
            associateSet.add(dyn.getString("entryentity.associationobject"));
            dimensionIdMap.put(id, associateSet);
        }


        for (Map.Entry<Long, Set<String>> map : dimensionIdMap.entrySet()) {
            Set<String> associateSet = map.getValue();
            // A dimension qualifies when it is exactly org plus material or group, or exactly org,
            // warehouse plus material or group.
            if (associateSet.size() == 2 && associateSet.contains("bos_org") &&
                    (associateSet.contains("bd_material") || associateSet.contains("bd_materialgroup"))) {
                dimensionIdSet.add(map.getKey());
            }

            if (associateSet.size() == 3 && associateSet.contains("bos_org") && associateSet.contains("bd_warehouse") &&
                    (associateSet.contains("bd_material") || associateSet.contains("bd_materialgroup"))) {
                dimensionIdSet.add(map.getKey());
            }
        }


        qFilter  = new QFilter("status", QFilter.equals, "C");
        qFilter.and(new QFilter("enable", QFilter.equals, "1"));
        qFilter.and(new QFilter("dimension.id", "in", dimensionIdSet));
        // Entries must match on org and on either material or material group, and only plan type B
        // is read.
        qFilter.and(new QFilter("entryentity.bos_org.id", "in", orgIdSet));
        qFilter.and(new QFilter("entryentity.bd_material.id", "in", materialIdSet)
                .or(new QFilter("entryentity.bd_materialgroup.id", "in", materialGroupIdSet)));
        qFilter.and(new QFilter("entryentity.plantype", QFilter.equals, "B"));

        Date currentSystemTime = TimeServiceHelper.getCurrentSystemTime();
        // Only entries whose validity period strictly contains the current system time are read.
        qFilter.and(new QFilter("entryentity.datestart", QFilter.less_than, currentSystemTime));
        qFilter.and(new QFilter("entryentity.dateend", QFilter.great_than, currentSystemTime));

        String selectors = "number,status,enable,entryentity.bd_material,entryentity.bos_org,entryentity.bd_warehouse," +
                "entryentity.bd_materialgroup,entryentity.max,entryentity.min";

        DynamicObjectCollection msplan_invlevels = QueryServiceHelper.query(
                    "msplan_invlevel", selectors, qFilter.toArray());

        // 安全库存存放逻辑
        Map<String, String> group_value = new HashMap<>(1024);
        for (DynamicObject entry : msplan_invlevels) {
            StringBuilder strBuffer = new StringBuilder();
            // Missing references become "0", which gives keys such as "1001_2002_0_0" for a
            // material-level setting or "0_2002_3001_5005" for a group-level one. A later entry
            // with the same key replaces the earlier value.
            String material = (entry.getLong("entryentity.bd_material") == 0) ? "0" + "_"
                    : entry.getString("entryentity.bd_material") + "_";

            String org = (entry.getLong("entryentity.bos_org") == 0) ? "0" + "_"
                    : entry.getString("entryentity.bos_org") + "_";

            String warehouse = (entry.getLong("entryentity.bd_warehouse") == 0) ? "0" + "_"
                    : entry.getString("entryentity.bd_warehouse") + "_";

            String group = (entry.getLong("entryentity.bd_materialgroup") == 0) ? "0"
                    : entry.getString("entryentity.bd_materialgroup") + "";

            // The value has the form "min_max", for example "10_50".
            String min_max = entry.getBigDecimal("entryentity.min").toString() + "_" + entry.getBigDecimal("entryentity.max").toString();

            strBuffer.append(material).append(org).append(warehouse).append(group);
            group_value.put(strBuffer.toString(), min_max);
        }
        return group_value;
    }

    /**
     * 获取库存清单指定仓库
     *
     * @param materialIdSet 物料Id
     * @param orgIdSet      库存组织ID
     * @return
     */
    private static Map<String, Set<String>> getWarehouseMapByIminventory(Set<Long> materialIdSet, Set<Long> orgIdSet) {
        // Maps "material_materialgroup_recorg" to the set of warehouse ids, as strings, found in
        // inventory for that combination.
        Map<String, Set<String>> warehouseMap = new HashMap<>(1024);
        QFilter invQfilter = new QFilter("material", "in", materialIdSet);
        invQfilter.and(new QFilter("recorg", "in", orgIdSet));

        DynamicObjectCollection iminventory = QueryServiceHelper.query(
                "pur_iminventory", "material,materialgroup,recorg,warehouse", invQfilter.toArray());
        for (DynamicObject iminv : iminventory) {
            String key = iminv.getString("material") + "_"
                    + iminv.getString("materialgroup") + "_" + iminv.getString("recorg");
            if (warehouseMap.containsKey(key)) {
                Set<String> idSet = warehouseMap.get(key);
                idSet.add(iminv.getString("warehouse"));
                warehouseMap.put(key, idSet);
            } else {
                Set<String> idSet = new HashSet<>(1024);
                idSet.add(iminv.getString("warehouse"));
                warehouseMap.put(key, idSet);
            }
        }
        return warehouseMap;
    }

    /**
     * 当库存数量小于最小库存时，显示差值
     *
     * @param pur_iminventorys
     */
    public static void doDealQtyFiled(DynamicObjectCollection pur_iminventorys) {
        // outqty is set to the shortfall only when qty is below minqty; for example, qty 3 and
        // minqty 10 give 7. Otherwise outqty is left untouched, and minqty must already have been
        // filled by doDealMinMaxQty.
        for (DynamicObject dyn : pur_iminventorys) {
            if (dyn.getBigDecimal("qty").compareTo(dyn.getBigDecimal("minqty")) < 0) {
                dyn.set("outqty", dyn.getBigDecimal("minqty").subtract(dyn.getBigDecimal("qty")));
            }
        }
    }

    /**
     * 在建采购申请信息
     *
     * @param pur_iminventorys 库存数据集合
     */
    public static Set<Long> doDealReqQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter, String org_material) {

        // Sums the base quantity of replenishment requests that is not yet ordered, per receiving
        // org and material, and writes it into repqty converted to each row's unit. It returns the
        // ids of the contributing bills. With a null collection, no repqty is written and only the
        // bills whose key equals org_material are returned.
        Set<Long> materialIdSet = new HashSet<>(1024);
        Set<Long> orgIdSet = new HashSet<>(1024);

        //处理是取近12个月的数据
        Date startDate = DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(new Date(), -12)), null);
        QFilter qFilter = new QFilter("billdate", ">=", startDate);


        // With a null collection the id sets stay empty, so the org and material in-filters below
        // only narrow the query when rows are given or bizQFilter replaces them.
        if (null != pur_iminventorys) {
            setFilterValue(materialIdSet, orgIdSet, pur_iminventorys);
        }

        //供应商的范围
        Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();
        qFilter.and(new QFilter("bizpartner", QFilter.in, idSet));

        qFilter.and(new QFilter("billstatus", QFilter.equals, "C"));
        // Only request headers with order status A or B are counted.
        qFilter.and(new QFilter("orderstatus", QFilter.equals, "A")
                .or(new QFilter("orderstatus", QFilter.equals, "B")));

        // When bizQFilter is given, it replaces the org and material filters instead of being
        // added to them.
        if (null != bizQFilter) {
            qFilter.and(bizQFilter);
        } else {
            qFilter.and(new QFilter("entryentity.invorg", "in", orgIdSet));
            qFilter.and(new QFilter("entryentity.material", "in", materialIdSet));
        }

        DynamicObjectCollection reqlenishReqCols = QueryServiceHelper.query(
                "pur_replenishreq", "id,entryentity.invorg,entryentity." +
                        "material,entryentity.baseqty,entryentity.orderedbaseqty,entryentity.baseunit", qFilter.toArray());

        // 注：这里是对基本数量来计算
        Map<String, BigDecimal> reqQtyMap = new HashMap<>(1024);
        Map<String, Long> baseUnitMap = new HashMap<>(1024);
        Map<String, Set<Long>> billIDSetMap = new HashMap<>(1024);
        for (DynamicObject entry : reqlenishReqCols) {
            Long baseunit = entry.getLong("entryentity.baseunit");
            BigDecimal baseqty = entry.getBigDecimal("entryentity.baseqty");
            BigDecimal orderedbaseqty = entry.getBigDecimal("entryentity.orderedbaseqty");
            // The open quantity is in the base unit: requested minus already ordered. Lines with
            // zero or negative open quantity are ignored; for example, 10 - 4 adds 6 while 5 - 5
            // adds nothing.
            BigDecimal qty = baseqty.subtract(orderedbaseqty);

            // Keys here are "org_material", the reverse of the "material_org" order used for
            // inventory grouping, so org_material must be passed in this order.
            String keyStr = entry.getString("entryentity.invorg") + "_"
                    + entry.getString("entryentity.material");

            if (!reqQtyMap.containsKey(keyStr)) {
                if (qty.compareTo(BigDecimal.ZERO) > 0) {
                    reqQtyMap.put(keyStr, qty);
                    baseUnitMap.put(keyStr, baseunit);
                    Set<Long> billIdSet = new HashSet<>(1024);
                    billIdSet.add(entry.getLong("id"));
                    billIDSetMap.put(keyStr, billIdSet);
                }
            } else {
                if (qty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal invQty = reqQtyMap.get(keyStr);
                    reqQtyMap.put(keyStr, invQty.add(qty));
                    Set<Long> billIdSet = billIDSetMap.get(keyStr);
                    billIdSet.add(entry.getLong("id"));
                    billIDSetMap.put(keyStr, billIdSet);
                    // The stored base unit is updated from each later positive line that has one,
                    // so the last such line decides the unit used for conversion.
                    if (baseunit != null) {
                        baseUnitMap.put(keyStr, baseunit);
                    }
                }
            }
        }

        Set<Long> billIDSet = new HashSet<>(1024);
        if (null != pur_iminventorys) {
            for (DynamicObject dyn : pur_iminventorys) {
                Long recorg = dyn.getLong("recorg.id");
                Long material = dyn.getLong("material.id");
                Long unit = dyn.getLong("unit.id");
                int precision = dyn.getInt("unit.precision");
                String keyStr = recorg + "_" + material;
                if (reqQtyMap.containsKey(keyStr)) {
                    Long baseunit = baseUnitMap.get(keyStr);
                    BigDecimal qty = reqQtyMap.get(keyStr);
                    // The total is converted from the stored base unit into the row's unit and
                    // rounded to unit.precision, which initImInventory adds to the selected
                    // fields.
                    BigDecimal reqQty = getDesQtyConv(material, baseunit, qty, unit,precision);
                    dyn.set("repqty", reqQty);

                    billIDSet.addAll(billIDSetMap.get(keyStr));
                }
            }
        } else {
            for (Map.Entry<String, Set<Long>> key : billIDSetMap.entrySet()) {
                if (key.getKey().equals(org_material)) {
                    billIDSet.addAll(key.getValue());
                }
            }
        }

        return billIDSet;
    }

    /**
     * 在建采购订单信息
     *
     * @param pur_iminventorys 库存数据集合
     */
    public static Set<Long> doDealOrderQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter, String org_material) {

        // Same flow as doDealReqQty, but it reads purchase orders and writes the open order
        // quantity into orderqty. Only order lines with status A count, and the supplier filter is
        // the partner filter without an order-status condition.
        Set<Long> materialIdSet = new HashSet<>(1024);
        Set<Long> orgIdSet = new HashSet<>(1024);
        if (null != pur_iminventorys) {
            setFilterValue(materialIdSet, orgIdSet, pur_iminventorys);
        }

        //处理是取近12个月的数据
        Date startDate = DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(new Date(), -12)), null);
        QFilter qFilter = new QFilter("billdate", ">=", startDate);

        //供应商的范围
        Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();
        qFilter.and(new QFilter("bizpartner", QFilter.in, idSet));

        qFilter.and(new QFilter("billstatus", QFilter.equals, "C"));

        if (null != bizQFilter) {
            qFilter.and(bizQFilter);
        } else {
            qFilter.and(new QFilter("materialentry.entryrcvorg", "in", orgIdSet));
            qFilter.and(new QFilter("materialentry.material", "in", materialIdSet));
        }

        DynamicObjectCollection reqlenishReqCols = QueryServiceHelper.query(
                "pur_order", "id,materialentry.entryrcvorg,materialentry." +
                        "material,materialentry.basicqty,materialentry.sumoutstockbaseqty,materialentry.entrystatus,materialentry.basicunit", qFilter.toArray());

        // 注：这里是对基本数量来计算，只统计"未完成"的行
        Map<String, BigDecimal> reqQtyMap = new HashMap<>(1024);
        Map<String, Long> baseUnitMap = new HashMap<>(1024);
        Map<String, Set<Long>> billIDSetMap = new HashMap<>(1024);
        for (DynamicObject entry : reqlenishReqCols) {

            long invorg = entry.getLong("materialentry.entryrcvorg");
            long material = entry.getLong("materialentry.material");

            long baseunit = entry.getLong("materialentry.basicunit");
            BigDecimal baseqty = entry.getBigDecimal("materialentry.basicqty");
            BigDecimal orderedbaseqty = entry.getBigDecimal("materialentry.sumoutstockbaseqty");
            // The open quantity is the ordered base quantity minus the quantity already delivered
            // out, both in the base unit.
            BigDecimal qty = baseqty.subtract(orderedbaseqty);

            // Zero ids are written as "0" in the key, so such lines collect under keys like
            // "0_1001".
            String invorgStr = (invorg == 0) ? "0" : entry.getString("materialentry.entryrcvorg");
            String materialStr = (material == 0) ? "0" : entry.getString("materialentry.material");
            String keyStr = invorgStr + "_" + materialStr;

            //订单行状态：A-未完成；B-己完成；C-关闭
            if ("A".equals(entry.getString("materialentry.entrystatus"))) {
                if (!reqQtyMap.containsKey(keyStr)) {
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        reqQtyMap.put(keyStr, qty);
                        baseUnitMap.put(keyStr, baseunit);
                        Set<Long> billIdSet = new HashSet<>(1024);
                        billIdSet.add(entry.getLong("id"));
                        billIDSetMap.put(keyStr, billIdSet);
                    }
                } else {
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal invQty = reqQtyMap.get(keyStr);
                        reqQtyMap.put(keyStr, invQty.add(qty));
                        Set<Long> billIdSet = billIDSetMap.get(keyStr);
                        billIdSet.add(entry.getLong("id"));
                        billIDSetMap.put(keyStr, billIdSet);
                    }
                }
            }
        }

        Set<Long> billIDSet = new HashSet<>(1024);
        if (null != pur_iminventorys) {
            for (DynamicObject dyn : pur_iminventorys) {
                long recorg = dyn.getLong("recorg.id");
                long material = dyn.getLong("material.id");
                long unit = dyn.getLong("unit.id");
                int precision = dyn.getInt("unit.precision");
                String keyStr = recorg + "_" + material;
                if (reqQtyMap.containsKey(keyStr)) {
                    // Unboxing is fine here because every key in reqQtyMap is written to
                    // baseUnitMap in the same step.
                    long baseunit = baseUnitMap.get(keyStr);
                    BigDecimal qty = reqQtyMap.get(keyStr);
                    BigDecimal reqQty = getDesQtyConv(material, baseunit, qty, unit,precision);
                    dyn.set("orderqty", reqQty);
                    billIDSet.addAll(billIDSetMap.get(keyStr));
                }
            }
        } else {
            for (Map.Entry<String, Set<Long>> key : billIDSetMap.entrySet()) {
                if (key.getKey().equals(org_material)) {
                    billIDSet.addAll(key.getValue());
                }
            }
        }

        return billIDSet;
    }

    /**
     * 累计收货信息
     *
     * @param pur_iminventorys 库存数据集合
     */
    public static Set<Long> doDealInQty(DynamicObjectCollection pur_iminventorys, QFilter bizQFilter, String org_material) {
        // Same flow as the two methods above, but it reads delivery bills and writes into inqty
        // the quantity still to be received for lines with status A.
        Set<Long> materialIdSet = new HashSet<>(1024);
        Set<Long> orgIdSet = new HashSet<>(1024);
        if (null != pur_iminventorys) {
            setFilterValue(materialIdSet, orgIdSet, pur_iminventorys);
        }

        //处理是取近12个月的数据
        Date startDate = DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(new Date(), -12)), null);
        QFilter qFilter = new QFilter("billdate", ">=", startDate);

        if (null != bizQFilter) {
            qFilter.and(bizQFilter);
        } else {
            qFilter.and(new QFilter("materialentry.entryrcvorg", "in", orgIdSet));
            qFilter.and(new QFilter("materialentry.material", "in", materialIdSet));
        }

        Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();
        qFilter.and(new QFilter("bizpartner", QFilter.in, idSet));
        qFilter.and(new QFilter("billstatus", QFilter.equals, "C"));

        DynamicObjectCollection reqlenishReqCols = QueryServiceHelper.query(
                "pur_saloutstock", "id,materialentry.unit.precision,materialentry.entryrcvorg,materialentry." +
                        "material,materialentry.unit,materialentry.basicqty,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.basicunit,materialentry.entrystatus", qFilter.toArray());

        // 注：这里是对基本数量来计算
        Map<String, BigDecimal> reqQtyMap = new HashMap<>(1024);
        Map<String, Long> baseUnitMap = new HashMap<>(1024);

        Map<String, Set<Long>> billIDSetMap = new HashMap<>(1024);
        for (DynamicObject entry : reqlenishReqCols) {
            //订单行状态：A-未完成；B-己完成；C-关闭
            if (!"A".equals(entry.getString("materialentry.entrystatus"))) {
                continue;
            }

            long invorg = entry.getLong("materialentry.entryrcvorg");
            long material = entry.getLong("materialentry.material");
            long baseunit = entry.getLong("materialentry.basicunit");
            long unit = entry.getLong("materialentry.unit");
            BigDecimal baseqty = entry.getBigDecimal("materialentry.basicqty");
            BigDecimal suminstockqty = entry.getBigDecimal("materialentry.suminstockqty");
            BigDecimal sumreceiptqty = entry.getBigDecimal("materialentry.sumreceiptqty");
            // Received progress is the larger of the received and stocked-in sums in the line
            // unit, converted to the base unit before it is subtracted. For example, basicqty 100,
            // sums 3 and 2, and 1 line unit = 12 base units give 100 - 36 = 64.
            BigDecimal sumQty = getMaxSumQty(suminstockqty, sumreceiptqty);
            int precision = entry.getInt("materialentry.unit.precision");
            BigDecimal sumBaseQty = getDesQtyConv(material, unit, sumQty, baseunit,precision);

            BigDecimal qty = baseqty.subtract(sumBaseQty);

            String keyStr = invorg + "_" + material;

            if (!reqQtyMap.containsKey(keyStr)) {
                if (qty.compareTo(BigDecimal.ZERO) > 0) {
                    reqQtyMap.put(keyStr, qty);
                    baseUnitMap.put(keyStr, baseunit);
                    Set<Long> billIdSet = new HashSet<>(1024);
                    billIdSet.add(entry.getLong("id"));
                    billIDSetMap.put(keyStr, billIdSet);

                }
            } else {
                if (qty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal invQty = reqQtyMap.get(keyStr);
                    reqQtyMap.put(keyStr, invQty.add(qty));
                    Set<Long> billIdSet = billIDSetMap.get(keyStr);
                    billIdSet.add(entry.getLong("id"));
                    billIDSetMap.put(keyStr, billIdSet);
                }
            }
        }

        Set<Long> billIDSet = new HashSet<>(1024);
        if (null != pur_iminventorys) {
            for (DynamicObject dyn : pur_iminventorys) {
                long recorg = dyn.getLong("recorg.id");
                long material = dyn.getLong("material.id");
                long unit = dyn.getLong("unit.id");
                int precision = dyn.getInt("unit.precision");
                String keyStr = recorg + "_" + material;
                if (reqQtyMap.containsKey(keyStr)) {
                    long baseunit = baseUnitMap.get(keyStr);
                    BigDecimal qty = reqQtyMap.get(keyStr);
                    BigDecimal reqQty = getDesQtyConv(material, baseunit, qty, unit, precision);
                    dyn.set("inqty", reqQty);
                    billIDSet.addAll(billIDSetMap.get(keyStr));
                }
            }
        } else {
            for (Map.Entry<String, Set<Long>> key : billIDSetMap.entrySet()) {
                if (key.getKey().equals(org_material)) {
                    billIDSet.addAll(key.getValue());
                }
            }
        }
        return billIDSet;
    }

    /**
     * Returns the larger of the two values; on a tie it returns suminstockqty. Both arguments must
     * be non-null.
     */
    private static BigDecimal getMaxSumQty(BigDecimal suminstockqty, BigDecimal sumreceiptqty) {
        if (suminstockqty.compareTo(sumreceiptqty) == 0) {
            return suminstockqty;
        } else if (suminstockqty.compareTo(sumreceiptqty) > 0) {
            return suminstockqty;
        } else {
            return sumreceiptqty;
        }
    }

    /**
     * 状态信息
     *
     * @param pur_iminventorys 库存数据集合
     */
    public static void doDealStatus(DynamicObjectCollection pur_iminventorys) {
        // Status A means below minqty, C means above maxqty, and B covers everything else,
        // including every row whose minqty is zero or negative. For example, with min 10 and max
        // 50, qty 5 gives A, 60 gives C and 30 gives B.
        log.info("$$$$doDealStatus$$$$");
        for (DynamicObject dyn : pur_iminventorys) {
            BigDecimal minqty = dyn.getBigDecimal("minqty");
            BigDecimal maxqty = dyn.getBigDecimal("maxqty");
            BigDecimal qty = dyn.getBigDecimal("qty");
            // 安全库存未设置
            if (minqty.compareTo(BigDecimal.ZERO) <= 0) {
                dyn.set("status", "B");
                continue;
            }
            if (qty.compareTo(minqty) < 0) {
                dyn.set("status", "A");
            } else if (qty.compareTo(maxqty) > 0) {
                dyn.set("status", "C");
            } else {
                dyn.set("status", "B");
            }
        }
        log.info("$$$$doDealStatus--end$$$$");
    }

    /**
     * 基于单位精度的单位转换
     *
     * @param materialId
     * @param srcUnit
     * @param srcQty
     * @param desUnit
     * @param unitPrecision
     * @return
     */
    public static BigDecimal getDesQtyConv(Long materialId, Long srcUnit, BigDecimal srcQty, Long desUnit, Integer unitPrecision) {
        // Returns 0 for any null argument, and the source quantity unrounded when the units match.
        // Otherwise it returns srcQty × numerator ÷ denominator rounded half-up to unitPrecision;
        // a missing conversion or a zero denominator also yields 0. For example, 25 with 1/12 and
        // precision 2 gives 2.08. unitPrecision is unboxed, so it must be non-null when the units
        // differ.
        BigDecimal desQty = BigDecimal.ZERO;
        if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.equals(desUnit)) {
            desQty = srcQty;
        } else {
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnit, desUnit);
            if (muConv != null) {
                int numerator = muConv.getInt("numerator");
                int denominator = muConv.getInt("denominator");
                if (denominator != 0) {
                    // 单位精度
                    desQty = srcQty.multiply(new BigDecimal(numerator))
                            .divide(new BigDecimal(denominator), unitPrecision, RoundingMode.HALF_UP);

                }
            }
        }
        return desQty;
    }

    /*
     * 收集库存数据中的物料和组织ID
     */
    private static void setFilterValue(Set<Long> materialIdSet, Set<Long> orgIdSet, DynamicObjectCollection pur_iminventorys) {
        // Zero material and org ids are skipped; unlike doDealMinMaxQty, material groups are not
        // collected here.
        for (int i = 0; i < pur_iminventorys.size(); i++) {
            DynamicObject iminv = pur_iminventorys.get(i);
            if (0 != iminv.getLong("material.id")) {
                materialIdSet.add(iminv.getLong("material.id"));
            }

            if (0 != iminv.getLong("recorg.id")) {
                orgIdSet.add(iminv.getLong("recorg.id"));
            }
        }
    }


}
