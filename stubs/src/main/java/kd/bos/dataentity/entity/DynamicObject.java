package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityType;

/**
 * Stand-in for the host platform's record: a schemaless map of field name to value, with the
 * name of its entity. References are nested DynamicObjects, entries DynamicObjectCollections.
 * Field names match whatever their case; dotted paths ("country.id") resolve through references.
 */
public class DynamicObject {

    private final DataEntityType dataEntityType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object parent;

    public DynamicObject(String entityName) {
        this.dataEntityType = new DataEntityType(entityName, values);
    }

    public DataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /** The live field map, in the order fields were first set; the stand-in's store and runner read it. */
    public Map<String, Object> fields() {
        return values;
    }

    /** The "id" value: a Long, or the text of a text id. */
    public Object getPkValue() {
        Object id = get("id");
        return id instanceof Number ? (Object) getLong("id") : id;
    }

    /** Whether the record was loaded from the store: here, whether it has an id already. */
    public DataEntityState getDataEntityState() {
        Object id = getPkValue();
        return new DataEntityState(id != null && !"".equals(id) && !Long.valueOf(0L).equals(id));
    }

    public Object get(String name) {
        String key = keyOf(name);
        if (key != null) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(name.substring(dot + 1));
            }
            // a reference field may hold just the id of the record it refers to
            return "id".equalsIgnoreCase(name.substring(dot + 1)) ? ref : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = keyOf(name);
        values.put(key == null ? name : key, value);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
    }

    /** The record whose entry holds this row, or null. */
    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** Records with a non-zero id are equal when entity and id are; others only to themselves. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || !hasId()) {
            return false;
        }
        DynamicObject record = (DynamicObject) other;
        return dataEntityType.getName().equals(record.dataEntityType.getName()) && getPkValue().equals(record.getPkValue());
    }

    @Override
    public int hashCode() {
        return hasId() ? getPkValue().hashCode() : System.identityHashCode(this);
    }

    private boolean hasId() {
        return getDataEntityState().getFromDatabase();
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** null when unset or blank. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        set(name, collection);
        return collection;
    }

    private String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }
}
