/*
 * Operation plugin that loads org, country, enable and boid on each mapping scheme and registers
 * InsuranceItemMappingSchemeValidator, which checks the schemes before the operation proceeds.
 */
package kd.swc.hsbs.opplugin.web.insurancemap;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceItemMappingSchemeValidator;

public class InsuranceItemMappingSchemeOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These fields are not loaded by default, so they are added here to make them readable in
        // the validator.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("country");
        fieldKeys.add("enable");
        fieldKeys.add("boid");
    }



    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InsuranceItemMappingSchemeValidator());
    }
}
