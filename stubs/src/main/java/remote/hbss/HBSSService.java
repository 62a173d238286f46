package remote.hbss;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Small replacement of the HR base-data app's (hbss) service: records which legal entity each
 * business record relates to, as hbss_lawentityrel records {entity, boid, lawentity, operation},
 * one per business object.
 */
public class HBSSService {

    public void relLawEntity(String entityName, String operationKey, DynamicObject[] records) {
        for (DynamicObject record : records) {
            long boid = record.getLong("boid") != 0L ? record.getLong("boid") : record.getLong("id");
            Store.delete("hbss_lawentityrel", new QFilter("entity", "=", entityName).and("boid", "=", boid));
            DynamicObject relation = new DynamicObject("hbss_lawentityrel");
            relation.set("entity", entityName);
            relation.set("boid", boid);
            relation.set("lawentity", record.getLong("lawentity.id"));
            relation.set("operation", operationKey);
            Store.save("hbss_lawentityrel", relation);
        }
    }
}
