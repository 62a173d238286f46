package kd.swc.hsbp.common.cache;

/** Stand-in for the sibling module's app cache region. */
public interface ISWCAppCache {

    void put(String key, Object value);

    void remove(String key);
}
