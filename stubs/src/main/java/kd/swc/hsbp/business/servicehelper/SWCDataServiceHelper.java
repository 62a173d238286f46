package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the sibling module's data service of one entity, over the stand-in store. Queries
 * give whole copies of the matching records, so every selected field, dotted ones included, reads
 * back; the field lists are not needed to find them.
 */
public class SWCDataServiceHelper {

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** A new, empty record of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** Query ordered by "field [asc|desc], ..." (the fields need not be selected). */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        Comparator<DynamicObject> order = (left, right) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        rows.sort(order);
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        List<DynamicObject> rows = Store.query(entityName, new QFilter("id", "=", pk));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return new DynamicObjectCollection(Store.query(entityName, filters));
    }

    public int count(QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }

    public boolean isExists(Object pk) {
        return queryOne(pk) != null;
    }

    public void save(DynamicObject[] records) {
        Store.save(entityName, records);
    }

    public void update(DynamicObject[] records) {
        Store.save(entityName, records);
    }

    public void delete(Object[] pks) {
        Store.delete(entityName, new QFilter("id", "in", Arrays.asList(pks)));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(entityName, filters);
    }

    public void deleteOne(DynamicObject record) {
        Store.delete(entityName, new QFilter("id", "=", record.getPkValue()));
    }
}
