/*
 * Maintains hsbs_fetchconfigitem rows, which link a fetch configuration to the fetch items it
 * uses, and answers queries about configurations and their items. Writes replace rows wholesale:
 * updateFetchConfigItem deletes every row of the given configurations and type, then inserts one
 * row per supplied map, and saveFetchConfigItem first renames its map keys to entity field names.
 * The configuration type decides the link field, custfetchconfig for type 2 and fetchconfig
 * otherwise, so each filter pairs the link field with configtype.
 */
package kd.swc.hsbs.business.basedata.fetchconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 取值配置项目：每个取值配置所用的每个取数项目一条，记录所属配置（fetchconfig，自定义配置为custfetchconfig）、
 * 分录行、取数项目、配置类型（0 取值配置，1 计算结果取值配置，2 自定义取值配置）和使用状态
 */
public class FetchConfigHelper {

    private static final String FETCH_CONFIG_ITEM = "hsbs_fetchconfigitem";

    private static final String CONFIG_TYPE_RESULT = "1";

    private static final String CONFIG_TYPE_CUSTOM = "2";

    private static final String FIELD_FETCH_CONFIG = "fetchconfig";

    private static final String FIELD_CUST_FETCH_CONFIG = "custfetchconfig";

    private static final String FIELD_CONFIG_TYPE = "configtype";

    /**
     * 用配置的当前分录替换其取值配置项目，linkField为关联配置的字段
     */
    public static void updateFetchConfigItem(List<Map<String, Object>> itemList, String linkField) {
        // An empty list returns before any delete, so existing rows stay and itemList.get(0) below
        // is never reached with no items.
        if (itemList.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(FETCH_CONFIG_ITEM);
        // Each map must hold the configuration id under linkField; the set drops duplicates, so
        // ten items of one configuration give a single id.
        Set<Object> configIds = itemList.stream().map(item -> item.get(linkField)).collect(Collectors.toSet());
        QFilter filter = new QFilter(linkField, "in", configIds);
        // The type comes from the first map only, so all maps in one call should share configType;
        // rows of other types for the same configurations are not deleted.
        filter.and(new QFilter(FIELD_CONFIG_TYPE, "=", itemList.get(0).get("configType")));
        // Deleting before inserting makes this a full replacement: a fetch item dropped from the
        // configuration's entries disappears, and rerunning with the same list yields the same
        // rows.
        helper.deleteByFilter(new QFilter[] {filter});
        List<DynamicObject> items = new ArrayList<>(itemList.size());
        for (Map<String, Object> itemMap : itemList) {
            DynamicObject item = helper.generateEmptyDynamicObject();
            item.set(linkField, itemMap.get(linkField));
            item.set("fetchfieldentry", itemMap.get("fetchfieldentry"));
            item.set("fetchitem", itemMap.get("fetchitem"));
            item.set("enable", itemMap.get("enable"));
            item.set(FIELD_CONFIG_TYPE, itemMap.get("configType"));
            items.add(item);
        }
        helper.save(items.toArray(new DynamicObject[0]));
    }

    /**
     * 保存计算结果取值配置的取值配置项目
     */
    public static void saveFetchConfigItem(List<Map<String, Object>> itemList) {
        List<Map<String, Object>> items = new ArrayList<>(itemList.size());
        for (Map<String, Object> itemMap : itemList) {
            Map<String, Object> item = new HashMap<>(itemMap);
            // The copy leaves the caller's maps unchanged; remove then put moves the values, so
            // {fetchConfigId:5, fetchFieldEntryId:8} becomes {fetchconfig:5, fetchfieldentry:8}
            // plus its other keys.
            item.put(FIELD_FETCH_CONFIG, item.remove("fetchConfigId"));
            item.put("fetchfieldentry", item.remove("fetchFieldEntryId"));
            items.add(item);
        }
        updateFetchConfigItem(items, FIELD_FETCH_CONFIG);
    }

    /**
     * 更新配置的取值配置项目的使用状态
     */
    public static void batchUpdateFetchConfigItemEnable(String enable, List<Long> configIds, String configType) {
        // Only type 2 links through custfetchconfig; any other type, including 0 and 1, links
        // through fetchconfig.
        String linkField = CONFIG_TYPE_CUSTOM.equals(configType) ? FIELD_CUST_FETCH_CONFIG : FIELD_FETCH_CONFIG;
        QFilter filter = new QFilter(linkField, "in", configIds);
        filter.and(new QFilter(FIELD_CONFIG_TYPE, "=", configType));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(FETCH_CONFIG_ITEM);
        // Only enable is loaded, since it is the one field changed before the rows are saved back.
        DynamicObject[] items = helper.query("enable", new QFilter[] {filter});
        Arrays.stream(items).forEach(item -> item.set("enable", enable));
        helper.save(items);
    }

    /**
     * 更新计算结果取值配置的取值配置项目的使用状态
     */
    public static void updateFetchConfigItemEnable(String enable, List<Long> configIds, String configType) {
        batchUpdateFetchConfigItemEnable(enable, configIds, configType);
    }

    /**
     * 删除计算结果取值配置或自定义取值配置的取值配置项目
     */
    public static void deleteResultFetchConfigItem(long configId) {
        // One delete covers both kinds: a row goes if it is type 1 linked by fetchconfig, or type
        // 2 linked by custfetchconfig, to this id.
        QFilter resultFilter = new QFilter(FIELD_FETCH_CONFIG, "=", configId);
        resultFilter.and(new QFilter(FIELD_CONFIG_TYPE, "=", CONFIG_TYPE_RESULT));
        QFilter customFilter = new QFilter(FIELD_CUST_FETCH_CONFIG, "=", configId);
        customFilter.and(new QFilter(FIELD_CONFIG_TYPE, "=", CONFIG_TYPE_CUSTOM));
        resultFilter.or(customFilter);
        new SWCDataServiceHelper(FETCH_CONFIG_ITEM).deleteByFilter(new QFilter[] {resultFilter});
    }

    /**
     * 删除取值配置的使用状态为enable的取值配置项目
     */
    public static void deleteFetchConfig(List<Long> configIds, String enable) {
        QFilter filter = new QFilter(FIELD_FETCH_CONFIG, "in", configIds);
        // Type 0 rows only, and only those whose enable equals the argument; rows with another
        // status are kept.
        filter.and(new QFilter(FIELD_CONFIG_TYPE, "=", "0"));
        filter.and(new QFilter("enable", "=", enable));
        new SWCDataServiceHelper(FETCH_CONFIG_ITEM).deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 已保存的取值配置
     */
    public DynamicObject[] selectFetchConfigList(List<Long> configIds) {
        return new SWCDataServiceHelper("hsbs_fetchconfig").query("id,enable",
                new QFilter[] {new QFilter("id", "in", configIds)});
    }

    /**
     * 已保存的自定义取值配置
     */
    public DynamicObject[] selectCustFetchConfigList(List<Long> configIds) {
        return new SWCDataServiceHelper("hsbs_custfetchconfig").query("id,enable",
                new QFilter[] {new QFilter("id", "in", configIds)});
    }

    /**
     * 计算结果取值配置的使用状态是否为enable
     */
    public static boolean checkResultFetchConfigEnable(long configId, String enable) {
        // True when a hsbs_calresultfetchconfig record with this id has the given enable value;
        // false if it is missing or its status differs.
        QFilter filter = new QFilter("id", "=", configId);
        filter.and(new QFilter("enable", "=", enable));
        return new SWCDataServiceHelper("hsbs_calresultfetchconfig").isExists(new QFilter[] {filter});
    }

    /**
     * 计算结果取值配置所用的取数项目中，已被其他使用状态为enable的取值配置项目使用的名称，以“、”连接
     */
    public static String checkConfigFetchItemEnable(long configId, String enable) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(FETCH_CONFIG_ITEM);
        QFilter ownFilter = new QFilter(FIELD_FETCH_CONFIG, "=", configId);
        ownFilter.and(new QFilter(FIELD_CONFIG_TYPE, "=", CONFIG_TYPE_RESULT));
        // Step one: the fetch item ids used by this configuration's own type-1 rows.
        Set<Long> fetchItemIds = Arrays.stream(helper.query("fetchitem", new QFilter[] {ownFilter}))
                .map(item -> item.getLong("fetchitem.id")).collect(Collectors.toSet());
        QFilter usedFilter = new QFilter("fetchitem", "in", fetchItemIds);
        usedFilter.and(new QFilter("enable", "=", enable));
        // Step two keeps rows using those items with the given status, except this configuration's
        // own type-1 rows; type-2 rows always pass the second test. Example: config 5 uses items
        // 11 and 12, and an enabled row of config 7 uses 11, so only 11 is kept.
        Set<Long> usedIds = Arrays.stream(helper.query("fetchitem,fetchconfig,configtype", new QFilter[] {usedFilter}))
                .filter(item -> item.getLong(FIELD_FETCH_CONFIG + ".id") != configId
                        || !CONFIG_TYPE_RESULT.equals(item.getString(FIELD_CONFIG_TYPE)))
                .map(item -> item.getLong("fetchitem.id")).collect(Collectors.toSet());
        // Step three turns the kept ids into hsbs_fetchitem names, joined in stream order, which
        // the set does not fix.
        return Arrays.stream(new SWCDataServiceHelper("hsbs_fetchitem").query("name",
                new QFilter[] {new QFilter("id", "in", usedIds)})).map(item -> item.getString("name"))
                .collect(Collectors.joining("、"));
    }
}
