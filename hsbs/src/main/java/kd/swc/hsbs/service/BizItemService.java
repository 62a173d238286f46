/*
 * Collects the hsbs_bizitemgroup template entries that reference the given business items and
 * folds their submit limits into caller-owned maps, one inner map per item. The result is the
 * widest range any template allows for each item.
 */
package kd.swc.hsbs.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务项目服务：业务数据模板中各业务项目允许的最宽提报范围
 */
public class BizItemService {

    /**
     * 按业务项目汇总模板分录的提报最小值（最小者）、提报最大值（最大者），键为submitMinValue、submitMaxValue
     */
    public void getBizItemGroupSubmitVal(Set<Long> bizItemIds, Map<Long, Map<String, BigDecimal>> submitValMap) {
        for (DynamicObject entry : queryGroupEntries(bizItemIds)) {
            // Results merge into whatever the map already holds, so an existing value also takes
            // part in the min/max; items with no entry get no key.
            Map<String, BigDecimal> values = submitValMap.computeIfAbsent(entry.getLong("bizitem.id"), id -> new HashMap<>(2));
            // Example: entries for one item with minimums 10 and 5 and maximums 50 and 80 give
            // submitMinValue 5 and submitMaxValue 80.
            widen(values, "submitMinValue", entry.getBigDecimal("submitminvalue"), BinaryOperator.minBy(BigDecimal::compareTo));
            widen(values, "submitMaxValue", entry.getBigDecimal("submitmaxvalue"), BinaryOperator.maxBy(BigDecimal::compareTo));
        }
    }

    /**
     * 按业务项目汇总模板分录的提报最早日期（最早者）、提报最晚日期（最晚者），键为submitStartDate、submitEndDate
     */
    public void getBizItemGroupSubmitDate(Set<Long> bizItemIds, Map<Long, Map<String, Date>> submitDateMap) {
        for (DynamicObject entry : queryGroupEntries(bizItemIds)) {
            Map<String, Date> dates = submitDateMap.computeIfAbsent(entry.getLong("bizitem.id"), id -> new HashMap<>(2));
            widen(dates, "submitStartDate", entry.getDate("submitstartdate"), BinaryOperator.minBy(Date::compareTo));
            widen(dates, "submitEndDate", entry.getDate("submitenddate"), BinaryOperator.maxBy(Date::compareTo));
        }
    }

    private static <T> void widen(Map<String, T> values, String key, T value, BinaryOperator<T> wider) {
        // A null limit is skipped rather than merged, so an unset entry never replaces a real
        // bound, and the key stays absent if every entry is null.
        if (value != null) {
            values.merge(key, value, wider);
        }
    }

    /**
     * 引用了这些业务项目的模板分录
     */
    private static List<DynamicObject> queryGroupEntries(Set<Long> bizItemIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        List<DynamicObject> entries = new ArrayList<>();
        for (DynamicObject group : helper.query("entryentity.bizitem,entryentity.submitminvalue,entryentity.submitmaxvalue,"
                + "entryentity.submitstartdate,entryentity.submitenddate",
                new QFilter[] {new QFilter("entryentity.bizitem", "in", bizItemIds)})) {
            for (DynamicObject entry : group.getDynamicObjectCollection("entryentity")) {
                // The query returns whole templates, whose entries can name other items, so each
                // entry is checked against the set again.
                if (bizItemIds.contains(entry.getLong("bizitem.id"))) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }
}
