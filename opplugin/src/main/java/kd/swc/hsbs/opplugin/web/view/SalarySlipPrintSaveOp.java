/*
 * Operation plugin for saving salary slip print templates. It registers
 * SalarySlipPrintSaveValidator and loads the country, the print template's form id and name, and
 * each entry's display name and salary item.
 */
package kd.swc.hsbs.opplugin.web.view;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.view.SalarySlipPrintSaveValidator;

/**
 * kd.swc.hsbs.opplugin.web.view.SalarySlipPrintSaveOp<br>
 * 工资条打印模板
 * 
 */
public class SalarySlipPrintSaveOp extends SWCDataBaseOp {
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalarySlipPrintSaveValidator());
    }
    
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("country");
        fieldKeys.add("printtpl.formid");
        fieldKeys.add("printtpl.name");
        fieldKeys.add("entryentity.displayname");
        fieldKeys.add("entryentity.salaryitem");
        // Loads the country of each entry's salary item alongside the template's own country.
        fieldKeys.add("entryentity.salaryitem.country");
    }
    
}
