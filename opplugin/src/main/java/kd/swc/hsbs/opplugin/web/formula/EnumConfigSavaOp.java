/*
 * Save operation plugin whose only job is to register EnumConfigSaveValidator, which runs on the
 * entities before the save goes through.
 */
package kd.swc.hsbs.opplugin.web.formula;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.formula.EnumConfigSaveValidator;

public class EnumConfigSavaOp extends SWCDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EnumConfigSaveValidator());
    }
}
