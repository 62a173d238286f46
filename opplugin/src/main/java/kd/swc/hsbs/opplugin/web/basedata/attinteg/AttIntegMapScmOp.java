/*
 * Registers AttIntegMapScmValidator for this operation. Before the validator runs, it asks the
 * framework to load the number, org and country fields onto every entity; these are the only
 * fields this class adds.
 */
package kd.swc.hsbs.opplugin.web.basedata.attinteg;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.attinteg.AttIntegMapScmValidator;

public class AttIntegMapScmOp extends SWCDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 准备校验字段。
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("org");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AttIntegMapScmValidator());
    }
}
