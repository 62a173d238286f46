/*
 * Save operation plugin for the on-hold message configuration that registers
 * OnHoldMsgConfigValidator on top of the parent's validators.
 */
package kd.swc.hsbs.opplugin.web.basedata.onholdmsgcfg;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.onholdmsgcfg.OnHoldMsgConfigValidator;

public class OnHoldMsgConfigSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Calling the parent first keeps whatever validators SWCDataBaseOp registers, and this one
        // is appended after them.
        super.onAddValidators(args);
        args.addValidator(new OnHoldMsgConfigValidator());
    }
}
