/*
 * Save operation for change reasons. It makes sure number, name, description and bussinessfield
 * are loaded onto the entities being processed, and it registers ChangeReasonValidator, so the
 * validator can check those fields before the save goes through.
 */
package kd.swc.hsbs.opplugin.web.basedata.changereason;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.changereason.ChangeReasonValidator;

/**
 * @ClassName ChangeReasonSaveOp
 * @Description 变动原因字段保存处理
 */
public class ChangeReasonSaveOp extends SWCDataBaseOp {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("description");
        fieldKeys.add("bussinessfield");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new ChangeReasonValidator());
    }
}
