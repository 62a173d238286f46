/*
 * Save operation plugin that only registers FuncDefineSaveValidator, so that each function
 * definition is validated before it is saved.
 */
package kd.swc.hsbs.opplugin.web.formula.function;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.formula.function.FuncDefineSaveValidator;

/**
 * 函数定义保存
 * 
 */
public class FuncDefineSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new FuncDefineSaveValidator());
    }

}
