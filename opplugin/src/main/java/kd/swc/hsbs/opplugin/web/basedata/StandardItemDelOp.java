/*
 * Delete operation for standard dimensions whose only addition to SWCDataBaseOp is registering
 * StandardItemDelValidator to check records before deletion.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.StandardItemDelValidator;

/**
 * @description 标准维度-删除
 */
public class StandardItemDelOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new StandardItemDelValidator());
    }
}
