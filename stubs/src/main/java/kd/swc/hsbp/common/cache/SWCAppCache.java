package kd.swc.hsbp.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the sibling module's app cache: named regions of key/value pairs, in memory. */
public class SWCAppCache implements ISWCAppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new LinkedHashMap<>();

    private final Map<String, Object> values;

    private SWCAppCache(Map<String, Object> values) {
        this.values = values;
    }

    public static ISWCAppCache get(String region) {
        return new SWCAppCache(REGIONS.computeIfAbsent(region, name -> new LinkedHashMap<>()));
    }

    /** Every region; the runner fills them before a run and shows them after it. */
    public static Map<String, Map<String, Object>> regions() {
        return REGIONS;
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
