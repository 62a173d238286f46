/*
 * Delete operation plugin that adds the enable field to the loaded properties and registers two
 * validators, SupportItemValidator and MigrationQuoteCheckValidator, which the framework runs
 * against the selected entities before they are deleted.
 */
package kd.swc.hsbs.opplugin.web.basedata.supportitem;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.supportitem.SupportItemValidator;
import kd.swc.hsbs.opplugin.validator.migrationtpl.MigrationQuoteCheckValidator;

public class SupportItemDelOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SupportItemValidator());
        args.addValidator(new MigrationQuoteCheckValidator());
    }
}
