/*
 * Prepares a business data dimension save: it asks for number, name, payroll group and org to be
 * loaded with each record, and registers BizDataDimValidator after the base class's validators.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizdatadim;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.bizdatadim.BizDataDimValidator;

/**
 * 业务数据维度 保存
 */
public class BizDataDimSaveOp extends SWCDataBaseOp {

    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");

        fieldKeys.add("payrollgroup");
        fieldKeys.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        // Calling the base first keeps its validators in place; the dimension check is then
        // appended after them.
        super.onAddValidators(e);
        e.addValidator(new BizDataDimValidator());
    }
}
