package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the sibling module's salary parameters: one parameter map per parameter node, kept
 * in the store as hsbp_salaryparam records {id, number, param}; lists of maps are entry rows.
 */
public class SWCSalaryParameterServiceHelper {

    /** The entity of the parameter nodes. */
    public static final String ENTITY = "hsbp_salaryparam";

    /** The parameter map of the node, or null when it has none. */
    public static Map<String, Object> getSalaryParam(Long nodeId) {
        List<DynamicObject> nodes = Store.query(ENTITY, new QFilter("id", "=", nodeId));
        return nodes.isEmpty() ? null : toMap(nodes.get(0).getDynamicObject("param"));
    }

    /** The value under the key in the map of the node with that number, or null. */
    public static Object getSalaryParam(String nodeNumber, String key) {
        List<DynamicObject> nodes = Store.query(ENTITY, new QFilter("number", "=", nodeNumber));
        Map<String, Object> param = nodes.isEmpty() ? null : toMap(nodes.get(0).getDynamicObject("param"));
        return param == null ? null : param.get(key);
    }

    /** Replaces the parameter map of the node. */
    public static void setSalaryParam(Long nodeId, Map<String, Object> param) {
        DynamicObject node = new DynamicObject(ENTITY);
        node.set("id", nodeId);
        node.set("param", toRecord(param));
        Store.save(ENTITY, node);
    }

    private static Map<String, Object> toMap(DynamicObject record) {
        if (record == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        record.fields().forEach((key, value) -> map.put(key, fromStored(value)));
        return map;
    }

    private static Object fromStored(Object value) {
        if (value instanceof DynamicObject) {
            return toMap((DynamicObject) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(fromStored(item)));
            return list;
        }
        return value;
    }

    private static DynamicObject toRecord(Map<?, ?> map) {
        DynamicObject record = new DynamicObject("param");
        map.forEach((key, value) -> record.set(String.valueOf(key), toStored(value)));
        return record;
    }

    private static Object toStored(Object value) {
        if (value instanceof Map) {
            return toRecord((Map<?, ?>) value);
        }
        if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((List<?>) value).forEach(item -> rows.add(toRecord((Map<?, ?>) item)));
            return rows;
        }
        return value;
    }
}
