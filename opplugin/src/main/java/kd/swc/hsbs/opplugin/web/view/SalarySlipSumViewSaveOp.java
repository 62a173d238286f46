/*
 * Operation plugin for saving the salary slip summary view. It registers
 * SalarySlipSumViewSaveValidator and loads the group display name, each entry's subgroup display
 * name and salary item, and the seq fields of both entry levels.
 */
package kd.swc.hsbs.opplugin.web.view;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.view.SalarySlipSumViewSaveValidator;

/**
 * 定义工资条总视图保存时执行的操作
 * 
 */
public class SalarySlipSumViewSaveOp extends SWCDataBaseOp {
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalarySlipSumViewSaveValidator());
    }

    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("groupdisplayname");
        fieldKeys.add("entryentity.subgroupdisplayname");
        fieldKeys.add("entryentity.salaryitem");
        // The seq of both entryentity and subentryentity is loaded, so row order is available at
        // each level.
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("subentryentity.seq");
    }
    
}
