package remote.wtis;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Small replacement of the time and attendance app's (wtc/wtis) salary integration service: the
 * stored attendance items (wtc_attitem records) that pass the given filters, from "start" to "end".
 */
public class SalaryIntegrationService {

    public DynamicObject[] getAttitem(Map<String, Object> param) {
        List<DynamicObject> items = Store.query("wtc_attitem", (QFilter[]) param.get("filters"));
        int start = Math.min((Integer) param.get("start"), items.size());
        int end = Math.min((Integer) param.get("end"), items.size());
        return items.subList(start, Math.max(start, end)).toArray(new DynamicObject[0]);
    }
}
