/*
 * Operation plugin for saving a salary slip view. It registers SalarySlipViewSaveValidator and
 * loads the header fields for mail sending, the salary class reference, display names, the salary
 * item, the query duration and unlimited flag, and push notification with its message template.
 */
package kd.swc.hsbs.opplugin.web.view;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.view.SalarySlipViewSaveValidator;

/**
 * 定义工资条视图保存时执行的操作
 * 
 *
 */
public class SalarySlipViewSaveOp extends SWCDataBaseOp {
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalarySlipViewSaveValidator());
    }

    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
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
        // Entry-level settings loaded for each entryentity row: the salary item type, the
        // structure tag and the two automatic summary and top-display flags.
        fieldKeys.add("entryentity.salaryitemtype");
        fieldKeys.add("entryentity.struinstag");
        fieldKeys.add("entryentity.isautoendsummary");
        fieldKeys.add("entryentity.isautoendtopshow");
    }
    
    
}
