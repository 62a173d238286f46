package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

/**
 * Stand-in for the sibling module's tax calculation service: whether tax calculation is on for a
 * country, as the salary tax parameter stores it (param.countryInfo rows of the parameter nodes
 * of SWCSalaryParameterServiceHelper).
 */
public class TaxCalServiceHelper {

    public static Boolean getTaxCalEnableStatusByCountryId(long countryId) {
        for (DynamicObject node : Store.query(SWCSalaryParameterServiceHelper.ENTITY)) {
            DynamicObject param = node.getDynamicObject("param");
            if (param == null) {
                continue;
            }
            for (DynamicObject country : param.getDynamicObjectCollection("countryInfo")) {
                if (country.getLong("countryId") == countryId) {
                    return country.getBoolean("enableTaxCal");
                }
            }
        }
        return Boolean.FALSE;
    }
}
