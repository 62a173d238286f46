/*
 * Operation plugin for submitting a salary slip view. It registers the same
 * SalarySlipViewSaveValidator that the save operation uses, and it loads the same field list.
 */
package kd.swc.hsbs.opplugin.web.view;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.view.SalarySlipViewSaveValidator;

/**
 *  工资条视图提交时执行的操作
 *
 */
public class SalarySlipViewSubmitOp extends SWCDataBaseOp {
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Reusing the save validator means submit applies the same checks as save.
        args.addValidator(new SalarySlipViewSaveValidator());
    }
    
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // This list matches the one in SalarySlipViewSaveOp entry for entry, so a field added to
        // one must also be added here for the shared validator to read it on submit.
        fieldKeys.add("issendbymail");
        fieldKeys.add("emailcontent");
        fieldKeys.add("salaryclassref");
        fieldKeys.add("itemdisplayname");
        fieldKeys.add("groupdisplayname");
        fieldKeys.add("salaryitem");
        fieldKeys.add("queryduration");
        fieldKeys.add("isunlimited");
        fieldKeys.add("ispushnotify");
        fieldKeys.add("msgtemplate");
        fieldKeys.add("entryentity.salaryitemtype");
        fieldKeys.add("entryentity.struinstag");
        fieldKeys.add("entryentity.isautoendsummary");
        fieldKeys.add("entryentity.isautoendtopshow");
    }
    
}
