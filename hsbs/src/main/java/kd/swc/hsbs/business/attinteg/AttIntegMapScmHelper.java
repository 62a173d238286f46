/*
 * Reads rows of the hsbs_attintegmapscm entity that match one caller-supplied filter, returning
 * their id, number, organization id, country id and enable status as a DynamicObjectCollection.
 */
package kd.swc.hsbs.business.attinteg;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 考勤集成映射方案查询
 */
public class AttIntegMapScmHelper {

    private static final String ATT_INTEG_MAP_SCM = "hsbs_attintegmapscm";

    /**
     * 按条件查询映射方案的组织、国家/地区和使用状态
     */
    public static DynamicObjectCollection queryAttIntegMapScmList(QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ATT_INTEG_MAP_SCM);
        return helper.queryOriginalCollection("id,number,org.id,country.id,enable", new QFilter[] {filter});
    }
}
