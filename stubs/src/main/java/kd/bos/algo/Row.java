package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the host platform's query row: column values by name, whatever their case. */
public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).longValue();
    }
}
