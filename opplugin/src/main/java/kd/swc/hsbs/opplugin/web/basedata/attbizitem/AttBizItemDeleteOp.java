/*
 * Adds three validators to the delete operation of attendance business item records. It also asks
 * for the uniquecode and status fields to be loaded onto each entity first, so that the validators
 * can read them.
 */
package kd.swc.hsbs.opplugin.web.basedata.attbizitem;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.attbizitem.AttBizItemValidator;
import kd.swc.hsbs.opplugin.validator.formula.function.CommonDeleteValidator;
import kd.swc.hsbs.opplugin.validator.migrationtpl.MigrationQuoteCheckValidator;

public class AttBizItemDeleteOp extends SWCDataBaseOp{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Keys added to this list are loaded onto the entities before validation runs.
        List<String> fieldKeyList = args.getFieldKeys();
        fieldKeyList.add("uniquecode");
        fieldKeyList.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CommonDeleteValidator());
        args.addValidator(new AttBizItemValidator());
        args.addValidator(new MigrationQuoteCheckValidator());
    }
}
