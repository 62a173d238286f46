package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's business database: an in-memory table of records per entity
 * name. Queries give copies that always carry "id"; saving merges the given fields over the stored
 * record, new records and new entry rows getting ids from DB.genLongIds; deletes remove.
 */
public final class Store {

    private static Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();

    private Store() {
    }

    /** Empties every table, and the database, and starts the id counter past the given largest id in use. */
    public static void reset(long maxIdInUse) {
        tables = new LinkedHashMap<>();
        DB.reset(maxIdInUse);
    }

    public static Map<String, List<DynamicObject>> tables() {
        return tables;
    }

    public static List<DynamicObject> query(String entity, QFilter... filters) {
        return tables.getOrDefault(entity, new ArrayList<>()).stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row)))
                .map(Store::copy).collect(Collectors.toList());
    }

    public static void save(String entity, DynamicObject... records) {
        List<DynamicObject> table = table(entity);
        Map<Object, DynamicObject> byId = new HashMap<>();
        table.forEach(row -> byId.put(row.getPkValue(), row));
        for (DynamicObject record : records) {
            giveIds(record);
            DynamicObject stored = byId.get(record.getPkValue());
            if (stored == null) {
                stored = copy(record);
                table.add(stored);
                byId.put(stored.getPkValue(), stored);
            } else {
                DynamicObject target = stored;
                record.fields().forEach((field, value) -> target.set(field, copyValue(value)));
            }
        }
    }

    public static void delete(String entity, QFilter... filters) {
        tables.getOrDefault(entity, new ArrayList<>()).removeIf(row -> Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row)));
    }

    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> copy.put(entity, rows.stream().map(Store::copy).collect(Collectors.toList())));
        return copy;
    }

    public static void restore(Map<String, List<DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType().getName());
        record.fields().forEach((field, value) -> copy.set(field, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(Store::copy).collect(Collectors.toCollection(
                    value instanceof MulBasedataDynamicObjectCollection ? MulBasedataDynamicObjectCollection::new
                            : DynamicObjectCollection::new));
        }
        return value;
    }

    private static void giveIds(DynamicObject record) {
        if (!record.getDataEntityState().getFromDatabase()) {
            record.set("id", DB.genLongIds(record.getDataEntityType().getName(), 1)[0]);
        }
        for (Object value : record.fields().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::giveIds);
            }
        }
    }

    private static List<DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, key -> new ArrayList<>());
    }
}
