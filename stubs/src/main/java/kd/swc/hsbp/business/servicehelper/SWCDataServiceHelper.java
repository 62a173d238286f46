package kd.swc.hsbp.business.servicehelper;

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

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        return new DynamicObjectCollection(rows);
    }
}
