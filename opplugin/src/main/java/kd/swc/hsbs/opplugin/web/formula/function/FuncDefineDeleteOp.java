/*
 * Delete operation plugin that makes sure uniquecode is loaded on each selected record and
 * registers CommonDeleteValidator to check the records before they are removed.
 */
package kd.swc.hsbs.opplugin.web.formula.function;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.formula.function.CommonDeleteValidator;

/**
 * 自定义函数定义 删除
 * 
 */
public class FuncDefineDeleteOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added to this list are loaded on the data entities, which gives the validator
        // access to uniquecode.
        List<String> fieldKeys=e.getFieldKeys();
        fieldKeys.add("uniquecode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CommonDeleteValidator());
    }
}
