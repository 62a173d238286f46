/*
 * Reads the ids of enabled statistics-tag level tables and evicts one cached statistics tag from
 * the application cache region named by CACHE_REGION.
 */
package kd.swc.hsbs.business.statistictag;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 统计类别工具类
 */
public class StatisticsTagHelper {

    /**
     * 统计类别的缓存区域，按长编码缓存
     */
    private static final String CACHE_REGION = "hsbs_statisticstag";

    /**
     * 获取可用的统计类别阶次表id
     *
     * @return the ids of the enabled statistics-tag level tables
     */
    public static Set<Long> getEffectiveTagLevelIdSet() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstaglevel");
        // Only rows with enable 1 are kept; the set drops duplicate ids.
        return Arrays.stream(helper.query("id", new QFilter[] {new QFilter("enable", "=", "1")}))
                .map(level -> level.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 移除统计类别的缓存
     *
     * @param longNumber 统计类别长编码
     */
    public static void removeCache(String longNumber) {
        // Only the entry keyed by this long number is removed; other tags in the region stay
        // cached.
        SWCAppCache.get(CACHE_REGION).remove(longNumber);
    }
}
