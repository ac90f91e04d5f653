/*
 * Supports matching delivery-schedule rows to purchase orders for supplier sales-out stock. It
 * gathers bill and entry ids from selected rows, runs order, schedule and draft-bill checks,
 * groups rows by schedule bill and entry for outbound execution, and totals available quantities
 * from sales-out, order and schedule queries. Extra query fields and filters come from plugins
 * read through a PluginProxy on the SCM_SCP_SCHEDULEMATCH_SUPPORT extension point, created with a
 * default support object. Result maps share the "succed" and "message" keys, which later putAll
 * calls overwrite. storeInitStockQty writes out-stock quantities back onto order rows and saves
 * the loaded orders.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;
import kd.scm.scp.business.sdk.ScpScheduleMatchSupportDefault;
import kd.sdk.scm.scp.extpoint.IScpScheduleMatchSupport;

public final class ScpDeliveryScheduleMatchHelper {

  /**
   * Used only by getMaxAvailableOrderQty, to trace its inputs and intermediate values at info
   * level.
   */
  private static final Log log = LogFactory.getLog(ScpDeliveryScheduleMatchHelper.class.getName());

  /**
   * Collects every material entry id of the given bills into a LinkedHashSet, so each id appears
   * once in first-seen order. It then keeps the ids that ScpDeliveryScheduleHelper reports as
   * deliverable.
   */
  public static List<Long> assembleCanDeliveryData(List<DynamicObject> dynamicObjectCollection) {
    int iniCap = 64;
    List<Long> canDeliveryEntry = new ArrayList<>(iniCap);
    Set<Long> selectRows = new LinkedHashSet<>(iniCap);
    for (DynamicObject bill : dynamicObjectCollection) {
      DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
      for (DynamicObject row : materialentry) {
        selectRows.add(row.getLong("id"));
      }
    }
    // The helper returns entry ids as strings, so the filter below compares against String.valueOf
    // of each long id.
    Set<String> canDelivery = ScpDeliveryScheduleHelper.assembleCanDeliveryData(dynamicObjectCollection.toArray(new DynamicObject[0]), selectRows);
    selectRows.stream().filter(entryId -> canDelivery.contains(String.valueOf(entryId))).forEach(canDeliveryEntry::add);
    return canDeliveryEntry;
  }

  /**
   * Returns a map from order bill id to bill number, holding only the orders referenced by
   * orderbillid1 whose cfmstatus is "A". Repeated references collapse in the id set, and orders in
   * any other status are absent from the map.
   */
  public static Map<Long, String> getUnConfirmOrderBillNos(List<DynamicObject> dynamicObjects) {

    Set<Long> orderBillIds = new HashSet<>(16);
    for (DynamicObject dynamicObject : dynamicObjects) {
      orderBillIds.add(dynamicObject.getLong("orderbillid1"));
    }
    Map<Long, String> unConfirmBillNoMap = new HashMap<>(16);
    // 是否订单未确认
    try (DataSet dataSet = QueryServiceHelper.queryDataSet("",
        "scp_order", "id,billno",
        new QFilter[] { new QFilter("id", "in", orderBillIds).and("cfmstatus", "=", "A") }, "id");) {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        unConfirmBillNoMap.put(row.getLong("id"), row.getString("billno"));
      }
    }

    return unConfirmBillNoMap;
  }

  /**
   * 校验销售出库单草稿状态的msg <br>
   *     存在交货计划分录时校验订单、交货计划及草稿状态
   */
  public static Map<String, Object> verifyDraftSaloutStockBill(List<DynamicObject> dynamicObjectCollection) {

    //校验是否存在草稿的销售出库单
    Set<String> checkScheduleEntry = new HashSet<>(dynamicObjectCollection.size());
    // All three ids are read as strings. An empty value or "0" means the row has no link, and such
    // values are not collected.
    Set<Long> scheduleBillIds = new HashSet<>(dynamicObjectCollection.size());
    Set<Long> orderBillIds = new HashSet<>(dynamicObjectCollection.size());
    for (DynamicObject dynamicObject : dynamicObjectCollection) {
      String orderbillid1 = dynamicObject.getString("orderbillid1");
      String schedulebillid1 = dynamicObject.getString("schedulebillid1");
      String scheduleentryid = dynamicObject.getString("scheduleentryid1");
      if (!orderbillid1.isEmpty() && !"0".equals(orderbillid1)) {
        orderBillIds.add(Long.parseLong(orderbillid1));
      }
      if (!scheduleentryid.isEmpty() && !"0".equals(scheduleentryid)) {
        checkScheduleEntry.add(scheduleentryid);
      }
      if (!schedulebillid1.isEmpty() && !"0".equals(schedulebillid1)) {
        scheduleBillIds.add(Long.parseLong(schedulebillid1));
      }
    }

    // "succed" defaults to true. Later putAll calls overwrite it and any other key the helpers
    // return, with the last failing helper winning: the schedule check's pass puts no "succed".
    Map<String,Object> resultMap = new HashMap<>(3);
    resultMap.put("succed",Boolean.TRUE);

    //校验订单状态
    if(!checkScheduleEntry.isEmpty()){
      resultMap.putAll(ScpOrderBillHelper.assembleEntryCheckMessage(orderBillIds));

      Map<String, Object> scheduleCheck = ScpDeliveryScheduleHelper.assembleEntryCheckMessage(scheduleBillIds);
      // The two-argument remove deletes "succed" only while it maps to TRUE, so a FALSE from the
      // schedule check survives the putAll.
      scheduleCheck.remove("succed", Boolean.TRUE);
      resultMap.putAll(scheduleCheck);

      //校验是否存在草稿销售出库单
      if (!ScpBillParamHelper.getBooleanBillParam("scp_saloutstock", "verifydraftbill")) {
        resultMap.putAll(ScpSalOutStockBillHelper.verifySalOutDraftData(checkScheduleEntry, Boolean.FALSE));
      }
      scheduleBillIds.clear();
      checkScheduleEntry.clear();
      orderBillIds.clear();
    }
    return resultMap;
  }

  /**
   *    匹配订单按日期出库
   */
  public static Map<String, Object> executeScheduleMatchOrderDeliver(List<DynamicObject> dynamicObjectCollection) {

    // Returns succed/message defaults that are overwritten by whatever keys pushMultiRowExecute
    // returns.
    Map<String, Object> returnMap = new HashMap<>(2);
    returnMap.put("succed", Boolean.TRUE);
    returnMap.put("message", "");

    //匹配的交货计划
    Map<Long, Collection<Long>> pushScheduleData = new LinkedHashMap<>(20);
    LinkedHashMap<String, List<Map<String, String>>> rowDeliverInfoMap = new LinkedHashMap<>(56);
    Collection<Long> srcOrderEntryIds = new HashSet<>(1024);
    for (DynamicObject dynamicObject : dynamicObjectCollection) {
      Long schedulebillid = dynamicObject.getLong("schedulebillid1");
      Long scheduleentryid = dynamicObject.getLong("scheduleentryid1");
      // A row missing either its schedule bill or its schedule entry id is skipped entirely, so
      // its order entry id is not collected either.
      if (!schedulebillid.equals(0L) && !scheduleentryid.equals(0L)) {
        Collection<Long> collection = pushScheduleData.get(schedulebillid);
        if (collection == null) {
          collection = new HashSet<>();
        }
        collection.add(scheduleentryid);
        // The put is required for a newly created set. Re-putting an existing set leaves the map
        // unchanged.
        pushScheduleData.put(schedulebillid, collection);


        List<Map<String, String>> salOutInfoS = rowDeliverInfoMap.get(scheduleentryid.toString());
        if (salOutInfoS != null) {
          salOutInfoS.add(assembleCosmicSelfParam(dynamicObject));
        } else {
          salOutInfoS = new ArrayList<>();
          salOutInfoS.add(assembleCosmicSelfParam(dynamicObject));
          rowDeliverInfoMap.put(scheduleentryid.toString(),salOutInfoS);
        }
        srcOrderEntryIds.add(dynamicObject.getLong("orderentryid1"));
      }
    }

    returnMap.putAll(ScpDeliveryScheduleHelper.pushMultiRowExecute(pushScheduleData, rowDeliverInfoMap, srcOrderEntryIds));
    return returnMap;
  }

  /**
   * 构建匹配出库交货计划参数
   */
  private static Map<String, String> assembleCosmicSelfParam(DynamicObject dynamicObject) {
    // Every key is suffixed with the schedule entry id, so rows for entry 100 produce keys such as
    // "billid_100" and "matchorderbasicqty_100".
    Map<String, String> orderInfoMap = new LinkedHashMap<>(64);
    String scheduleentryid = dynamicObject.getString("scheduleentryid1");
    String billId = dynamicObject.getString("orderbillid1");
    String billNo = dynamicObject.getString("orderbillno1");
    String entryId = dynamicObject.getString("orderentryid1");
    String unit = dynamicObject.getString("unit1.id");
    BigDecimal matchorderbasicqty = dynamicObject.getBigDecimal("matchorderbasicqty1");
    orderInfoMap.put("billid_" + scheduleentryid, billId);
    orderInfoMap.put("billno_" + scheduleentryid, billNo);
    orderInfoMap.put("entryid_" + scheduleentryid, entryId);
    // toPlainString avoids exponent notation, so a quantity held as 1E+2 is passed as "100".
    orderInfoMap.put("matchorderbasicqty_" + scheduleentryid, matchorderbasicqty.toPlainString());
    orderInfoMap.put("unit_" + scheduleentryid, unit);
    return orderInfoMap;
  }

  /**
   * Sums, per delivery schedule entry id (dsentryid), a quantity contributed by every sales-out
   * material row linked to that id. Rows with a status other than "A" or "B" contribute zero but
   * still leave an entry in the map.
   */
  public static Map<String, BigDecimal> getSalOutAvailableQtyMap(List<String> dsEntryIds) {
    Map<String, BigDecimal> availableQtyMap = new HashMap<>(16);
    try (DataSet salOutDataSet = QueryServiceHelper.queryDataSet("",
        "scp_saloutstock",
        "materialentry.basicqty basicqty,"
            + "materialentry.entrystatus entrystatus,"
            + "materialentry.sumreceiptqty sumreceiptqty,"
            + "materialentry.suminstockqty suminstockqty,"
            + "materialentry.dsentryid dsentryid,"
            + "materialentry.sumreceiptbaseqty sumreceiptbaseqty,"
            + "materialentry.suminstockbaseqty suminstockbaseqty",
        new QFilter[] { new QFilter("materialentry.dsentryid", "in", dsEntryIds) }, "id")) {
      while (salOutDataSet.hasNext()) {
        Row row = salOutDataSet.next();
        String dsentryid = row.getString("dsentryid");
        BigDecimal basicqty = row.getBigDecimal("basicqty");
        String entrystatus = row.getString("entrystatus");
        // These variables hold the base-unit in-stock and receipt sums.
        BigDecimal suminstockqty = row.getBigDecimal("suminstockbaseqty");
        BigDecimal sumreceiptqty = row.getBigDecimal("sumreceiptbaseqty");

        //原可用数量
        BigDecimal availableQty = availableQtyMap.get(dsentryid);
        if (availableQty == null) {
          availableQty = BigDecimal.ZERO;
        }
        BigDecimal maxStockQty = null;
        // maxStockQty is basicqty minus the larger of the two sums. For example, basicqty 10 with
        // in-stock 3 and receipt 7 gives 10 - 7 = 3.
        if(suminstockqty.compareTo(sumreceiptqty)>=0){
          maxStockQty = basicqty.subtract(suminstockqty);
        }else{
          maxStockQty = basicqty.subtract(sumreceiptqty);
        }
        //可用数量规则：状态为“B”时累加出库单基本数量减去未入库/未签收的剩余数量
        // 状态为“A”时累加出库单基本数量减去已入库、已签收中较大的数量
        if ("B".equals(entrystatus)) {
          //剩余数量等于0 表明全部入库 则累加原基本数量
          if(maxStockQty.compareTo(BigDecimal.ZERO)==0){
            availableQty = availableQty.add(basicqty);
          }else{
            availableQty = availableQty.add(basicqty.subtract(maxStockQty));
          }
        } else if ("A".equals(entrystatus)) {
          // Status "A" adds the remainder itself, for example 4 for basicqty 10 with receipt 6.
          availableQty = availableQty.add(maxStockQty);
        }
        availableQtyMap.put(dsentryid, availableQty);
      }
    }
    return availableQtyMap;
  }

  /**
   * 查询交货计划单据
   */
  public static DataSet getScheduleDeliverData(List<Long> entryIds) {
    // Builds the field list from fixed names plus the keys of the plugin extension map, resolves
    // it through ScpBillTypeHelper.getEntityFields, and queries schedule entries by entry id
    // ordered by billno. The returned DataSet is not closed here, so the caller must close it.
    Set<String> properties = new HashSet<>(64);
    properties.add("billno");
    properties.add("org");
    properties.add("supplier");
    properties.add("material");
    properties.add("basicunit");
    properties.add("unit");
    properties.add("deliverydate");
    properties.add("promisebasicqty");
    properties.add("promiseqty");
    properties.add("promisedate");
    properties.add("entryrcvorg");
    properties.add("estimateddeliverydate");
    properties.add("warehouse");
    properties.add("deliaddr");
    //订单关联信息
    properties.add("pobillno");
    properties.add("poentryid");
    //获取扩展字段
    Map<String, String> assembleExtPro = assembleExtPro();
    if (assembleExtPro != null && !assembleExtPro.isEmpty()) {
      for (Map.Entry<String, String> entry : assembleExtPro.entrySet()) {
        // Only the keys of the extension map are used. The set drops a key that repeats a fixed
        // name.
        properties.add(entry.getKey());
      }
    }
    String entityFields = ScpBillTypeHelper.getEntityFields("scp_scheduledelivery", properties);
    return QueryServiceHelper.queryDataSet("", "scp_scheduledelivery",
        "id"
            + " schedulebillid,"
            + "materialentry.id"
            + " scheduleentryid,"+entityFields,
        new QFilter[] { new QFilter("materialentry.id", "in", entryIds) }, "billno");
  }

  /**
   * 查询（订单单据信息可用数量信息）
   */
  @Deprecated
  public static DataSet getDeliverOrderData(QFilter qFilter) {
    // The available quantities are computed in the query as basic minus the out-stock, receipt or
    // in-stock base sum, plus refunds. For example, 100 - 30 + 5 gives 75. Rows come oldest audit
    // date first.
    Collection<String> properties = OrderAvailableStockQtyHelper.assmibleMustProperties();
    properties.add("org");
    properties.add("supplier");
    properties.add("entryrcvorg");
    properties.add("qty");
    String entityFields = ScpBillTypeHelper.getEntityFields("scp_order", properties);
    return QueryServiceHelper.queryDataSet("", "scp_order",
      "id orderbillid,"
            + "billno orderbillno,"
            + "auditdate orderauditdate,"
            + "materialentry.id orderentryid,"
            + "materialentry.seq orderseq,"
            + "( materialentry.basicqty - materialentry.sumoutstockbaseqty + materialentry.sumrefundbaseqty) availableqty,"
            + "( materialentry.basicqty - materialentry.sumreceiptbaseqty + materialentry.sumrefundbaseqty) availablereceiptqty,"
            + "( materialentry.basicqty - materialentry.suminstockbaseqty + materialentry.sumrefundbaseqty) availableinstockqty,"
      +entityFields, new QFilter[] { qFilter }, "auditdate asc");
  }

  public static List<DynamicObject> getDeliverOrderCollectionData(QFilter qFilter) {
    Collection<String> properties = OrderAvailableStockQtyHelper.assmibleMustProperties();
    properties.add("org");
    properties.add("supplier");
    properties.add("entryrcvorg");
    properties.add("qty");
    String entityFields = ScpBillTypeHelper.getEntityFields("scp_order", properties);
    // Uses the same quantity expressions as getDeliverOrderData but loads through
    // OrderAvailableStockQtyHelper.queryOrderData. This select string does not include
    // materialentry.id orderentryid, and an empty map is passed as the last argument.
    return OrderAvailableStockQtyHelper.queryOrderData(qFilter,
      "id orderbillid,"
            + "billno orderbillno,"
            + "auditdate orderauditdate,"
            + "materialentry.seq orderseq,"
            + "( materialentry.basicqty - materialentry.sumoutstockbaseqty + materialentry.sumrefundbaseqty) availableqty,"
            + "( materialentry.basicqty - materialentry.sumreceiptbaseqty + materialentry.sumrefundbaseqty) availablereceiptqty,"
            + "( materialentry.basicqty - materialentry.suminstockbaseqty + materialentry.sumrefundbaseqty) availableinstockqty,"
      +entityFields, "auditdate asc", new HashMap<>());
  }

  /**
   * 调用匹配扩展入口-类方法
   */
  public static Map<String, String> assembleExtPro() {
    // A new proxy is built on every call, and the merged plugin field map is returned.
    IScpScheduleMatchSupport defaultSupport = new ScpScheduleMatchSupportDefault();
    PluginProxy<IScpScheduleMatchSupport> pluginProxy = PluginProxy
        .create(defaultSupport, IScpScheduleMatchSupport.class, "SCM_SCP_SCHEDULEMATCH_SUPPORT", null);
    List<IScpScheduleMatchSupport> plugins = pluginProxy.getPlugins();
    return assembleExtPro(plugins);
  }

  /**
   * 构造基础数据过滤条件
   */
  public static QFilter fixExtQFilter() {
    IScpScheduleMatchSupport defaultSupport = new ScpScheduleMatchSupportDefault();
    PluginProxy<IScpScheduleMatchSupport> pluginProxy = PluginProxy
            .create(defaultSupport, IScpScheduleMatchSupport.class, "SCM_SCP_SCHEDULEMATCH_SUPPORT", null);
    List<IScpScheduleMatchSupport> plugins = pluginProxy.getPlugins();
    return fixExtQFilter(plugins);
  }

  /**
   * 获取扩展插件扩展字段
   */
  private static Map<String, String> assembleExtPro(List<IScpScheduleMatchSupport> plugin) {
    Map<String, String> extendFields = new HashMap<String, String>(10);
    if (plugin != null && !plugin.isEmpty()) {
      plugin.forEach(p -> {
        Map<String, String> tempFields = p.assembleExtPro();
        if (tempFields != null && !tempFields.isEmpty()) {
          // When plugins return the same key, the later plugin's value replaces the earlier one.
          extendFields.putAll(tempFields);
        }
      });
    }
    return extendFields;
  }

  /**
   * 获取基础数据过滤条件
   */
  private static QFilter fixExtQFilter(List<IScpScheduleMatchSupport> plugin) {
    // Starting from "1=1" means that with no plugins, or with only null filters, the result
    // matches every row. Each non-null plugin filter is joined with AND.
    QFilter extendQFilter = QFilter.of("1=1");
    if (plugin != null && !plugin.isEmpty()) {
      plugin.forEach(p -> {
        QFilter tempQFilter = p.fixExtQFilter();
        if (tempQFilter != null) {
          extendQFilter.and(tempQFilter);
        }
      });
    }
    return extendQFilter;
  }

  /**
   * 调用匹配扩展入口-类方法 查询订单信息字段
   */
  public static Map<String, String> assembleExtPro2Order() {
    IScpScheduleMatchSupport defaultSupport = new ScpScheduleMatchSupportDefault();
    PluginProxy<IScpScheduleMatchSupport> pluginProxy = PluginProxy
            .create(defaultSupport, IScpScheduleMatchSupport.class, "SCM_SCP_SCHEDULEMATCH_SUPPORT", null);
    List<IScpScheduleMatchSupport> plugins = pluginProxy.getPlugins();
    return assembleExtPro2Order(plugins);
  }

  private static Map<String, String> assembleExtPro2Order(List<IScpScheduleMatchSupport> plugins) {
    Map<String, String> extendFields = new HashMap<String, String>(10);
    if (plugins != null && !plugins.isEmpty()) {
      plugins.forEach(p -> {
        // Merges order-side extension fields the same way assembleExtPro merges schedule fields,
        // with later plugins overriding duplicate keys.
        Map<String, String> tempFields = p.assembleExtPro2Order();
        if (tempFields != null && !tempFields.isEmpty()) {
          extendFields.putAll(tempFields);
        }
      });
    }
    return extendFields;
  }

  public static BigDecimal getMaxAvailableOrderQty(BigDecimal basicQty, BigDecimal relateoutstockbaseqty, BigDecimal sumrefundbaseqty,
                                                   BigDecimal availableSalOutQty, BigDecimal availableReceiptQty, BigDecimal availableInStockQty) {
    // Double.MAX_VALUE acts as the "no limit yet" sentinel. If both receipt and in-stock
    // availability are null and the block below is skipped, the sentinel itself is returned.
    BigDecimal minQty = BigDecimal.valueOf(Double.MAX_VALUE);
    if (log.isInfoEnabled()) {
      log.info("MaxAvailableOrderQty#basicQty:{},relateoutstockbaseqty:{},sumrefundbaseqty:{},availableSalOutQty:{},availableReceiptQty:{},availableInStockQty:{}",
          String.valueOf(basicQty),String.valueOf(relateoutstockbaseqty),String.valueOf(sumrefundbaseqty),String.valueOf(availableSalOutQty),
          String.valueOf(availableReceiptQty),String.valueOf(availableInStockQty));
    }
    // minQty becomes the smaller non-null value of in-stock and receipt availability, for example
    // 40 when receipt is 40 and in-stock is 60.
    if (availableInStockQty != null && minQty.compareTo(availableInStockQty) > 0) {
      minQty = availableInStockQty;
    }
    if (availableReceiptQty != null && minQty.compareTo(availableReceiptQty) > 0) {
      minQty = availableReceiptQty;
    }
    //差额 = 出库关联数量 - (订单基本数量 + 退货基本数量 - 入库/收货可用数量较小值)
    //差额大于0：订单基本数量 + 退货基本数量 - 出库关联数量
    //差额小于0：入库/收货可用数量较小值
    //差额等于0：可出库数量
    BigDecimal fixedAvailableSalOutQty = BigDecimal.ZERO;
    // The sales-out correction runs only when all three of its inputs are non-null, and its result
    // replaces minQty. Example with basic 100, refund 0 and minQty 40, so actMaxStockBillQty is
    // 60: relate 70 gives sub 10 and the result 100 - 70 = 30. Relate 50 gives sub -10 and the
    // result 100 - 10 - 50 = 40. Relate 60 gives sub 0, so availableSalOutQty is returned.
    if (availableSalOutQty != null && relateoutstockbaseqty != null && sumrefundbaseqty != null) {
      BigDecimal actOrderBasicQty = basicQty.add(sumrefundbaseqty);
      BigDecimal actMaxStockBillQty = actOrderBasicQty.subtract(minQty);
      BigDecimal subBasicQty = relateoutstockbaseqty.subtract(actMaxStockBillQty);
      if (subBasicQty.compareTo(BigDecimal.ZERO) > 0) {
        fixedAvailableSalOutQty = actOrderBasicQty.subtract(relateoutstockbaseqty);
      } else if (subBasicQty.compareTo(BigDecimal.ZERO) < 0) {
        fixedAvailableSalOutQty = actOrderBasicQty.subtract(subBasicQty.abs()).subtract(relateoutstockbaseqty);
      } else {
        fixedAvailableSalOutQty = availableSalOutQty;
      }
      minQty = fixedAvailableSalOutQty;
      if (log.isInfoEnabled()) {
        log.info("actOrderBasicQty:{},actMaxStockBillQty:{}:subBasicQty:{},fixedAvailableSalOutQty:{}",
            String.valueOf(actOrderBasicQty),String.valueOf(actMaxStockBillQty), String.valueOf(subBasicQty), String.valueOf(fixedAvailableSalOutQty));
      }
    }
    return minQty;
  }

  /**
   * 已收货或已入库但出库数量为0的订单行，把出库数量设置成收货、入库数量中的较大值
   */
  public static void storeInitStockQty(QFilter qFilter) {
    // Narrows the filter to orders with a positive receipt or in-stock base sum and a zero related
    // or summed out-stock base quantity.
    qFilter.and(new QFilter("materialentry.sumreceiptbaseqty",">",BigDecimal.ZERO).or(new QFilter("materialentry.suminstockbaseqty",">",BigDecimal.ZERO)))
            .and(new QFilter("materialentry.relateoutstockbaseqty","=",BigDecimal.ZERO).or(new QFilter("materialentry.sumoutstockbaseqty","=",BigDecimal.ZERO)));
    DynamicObject[] orders = BusinessDataServiceHelper.load("scp_order", "materialentry.material,materialentry.basicunit,materialentry.unit," +
            "materialentry.relateoutstockqty,materialentry.sumoutstockqty,materialentry.relateoutstockbaseqty,materialentry.sumoutstockbaseqty," +
            "materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty," ,new QFilter[] { qFilter });
    if(orders != null){
      for (DynamicObject order:orders) {
        DynamicObjectCollection rows = order.getDynamicObjectCollection("materialentry");
        DynamicObjectType rowsDynamicObjectType = rows.getDynamicObjectType();
        // Property handles are fetched once per order's entry type and reused to set values on
        // every row.
        DynamicProperty relateoutstockbaseqtyPro = rowsDynamicObjectType.getProperty("relateoutstockbaseqty");
        DynamicProperty relateoutstockqtyPro = rowsDynamicObjectType.getProperty("relateoutstockqty");
        DynamicProperty sumoutstockqtyPro = rowsDynamicObjectType.getProperty("sumoutstockqty");
        DynamicProperty sumoutstockbaseqtyPro = rowsDynamicObjectType.getProperty("sumoutstockbaseqty");
        for (DynamicObject row : rows) {
          BigDecimal relateoutstockbaseqty = row.getBigDecimal("relateoutstockbaseqty");
          BigDecimal relateoutstockqty = row.getBigDecimal("relateoutstockqty");
          BigDecimal sumoutstockqty = row.getBigDecimal("sumoutstockqty");
          BigDecimal sumoutstockbaseqty = row.getBigDecimal("sumoutstockbaseqty");

          DynamicObject material = row.getDynamicObject("material");
          DynamicObject basicunit = row.getDynamicObject("basicunit");
          DynamicObject unit = row.getDynamicObject("unit");

          BigDecimal sumreceiptbaseqty = row.getBigDecimal("sumreceiptbaseqty");
          BigDecimal suminstockbaseqty = row.getBigDecimal("suminstockbaseqty");
          BigDecimal maxStockBasicQty;
          // Takes the larger base sum, for example 8 when receipt is 8 and in-stock is 5. It is
          // then converted into the row's order unit for the non-base fields.
          if(sumreceiptbaseqty.compareTo(suminstockbaseqty)>=0){
            maxStockBasicQty = sumreceiptbaseqty;
          }else{
            maxStockBasicQty = suminstockbaseqty;
          }

          BigDecimal maxStockQty = CommonUtil.getDesQtyConv(material, basicunit, maxStockBasicQty, unit);
          // Rows with both related quantities non-zero keep them. Their summed out-stock fields
          // are filled only when one of the two sums is zero, and rows with both sums already set
          // are left unchanged.
          if(relateoutstockbaseqty.compareTo(BigDecimal.ZERO)!=0 && relateoutstockqty.compareTo(BigDecimal.ZERO)!=0){
            if(sumoutstockqty.compareTo(BigDecimal.ZERO)!=0 && sumoutstockbaseqty.compareTo(BigDecimal.ZERO)!=0){
              continue;
            }
            sumoutstockbaseqtyPro.setValue(row,maxStockBasicQty);
            sumoutstockqtyPro.setValue(row,maxStockQty);
            continue;
          }

          // If either related quantity is zero, all four out-stock fields are overwritten with the
          // larger receipt or in-stock quantity.
          relateoutstockbaseqtyPro.setValue(row,maxStockBasicQty);
          sumoutstockbaseqtyPro.setValue(row,maxStockBasicQty);
          relateoutstockqtyPro.setValue(row,maxStockQty);
          sumoutstockqtyPro.setValue(row,maxStockQty);
        }

      }
      // All loaded orders are passed to saveStoreData in one call, including rows that were not
      // changed.
      SRMStoreDataTraceHelper.saveStoreData(orders);
    }
  }

}
