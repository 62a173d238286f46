/*
 * Save operation plugin for mapping schemes that loads the salary item on each entry row and
 * registers InsuranceItemMappingSchemeSaveValidator to check the rows before saving.
 */
package kd.swc.hsbs.opplugin.web.insurancemap;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.insurancemap.InsuranceItemMappingSchemeSaveValidator;

public class InsuranceItemMappingSchemeSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // The dotted key asks for the salaryitem field of the entityentity entry rows, not a field
        // on the header.
        fieldKeys.add("entityentity.salaryitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InsuranceItemMappingSchemeSaveValidator());
    }

}
