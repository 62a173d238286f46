package kd.swc.hsbp.business.servicehelper;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/** Stand-in for the sibling module's permission service: every org is permitted, no base data is filtered out. */
public class SWCPermissionServiceHelper {

    public static HasPermOrgResult getPermOrgs(String viewNumber, String appId, String entityId, String permItemId) {
        return new HasPermOrgResult();
    }

    /** No filter (null): the user sees all base data of every org. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
        return null;
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityId) {
        return new HasPermOrgResult();
    }

    /** The payroll groups the user may use: null, meaning all of them. */
    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entityId, String permItemId) {
        return null;
    }

    /** The base data the org may use: all of it, as a filter every record passes. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("id", "is not null", null);
    }
}
