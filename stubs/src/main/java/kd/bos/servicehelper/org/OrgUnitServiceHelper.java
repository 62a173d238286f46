package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's org service: the superiors of an org, nearest first, from the
 * store's bos_org records ({id, parent}). One org tree serves every view.
 */
public class OrgUnitServiceHelper {

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        long current = orgId;
        while (true) {
            List<DynamicObject> orgs = Store.query("bos_org", new QFilter("id", "=", current));
            long parent = orgs.isEmpty() ? 0L : orgs.get(0).getLong("parent.id");
            if (parent == 0L || superiors.contains(parent)) {
                return superiors;
            }
            superiors.add(parent);
            current = parent;
        }
    }
}
