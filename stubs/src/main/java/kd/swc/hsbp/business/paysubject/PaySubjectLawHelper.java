package kd.swc.hsbp.business.paysubject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import remote.Services;

/** Stand-in for the sibling module's pay subject to legal entity link, handing on to the hbss service. */
public class PaySubjectLawHelper {

    /** Relates each pay subject (whose business objects are boids) to its legal entity. */
    public static void relLawEntity(DynamicObject[] paySubjects, List<Long> boids) {
        Services.invoke("hbss", "IHBSSService", "relLawEntity", new Object[] {"hsbs_paysubject", "confirmchange", paySubjects});
    }

    /** Whether a pay subject must have a legal entity: the pay subject parameter "needlaw". */
    public static boolean getLawIsMust() {
        return Boolean.parseBoolean(String.valueOf(SWCSalaryParameterServiceHelper.getSalaryParam("paysubject", "needlaw")));
    }
}
