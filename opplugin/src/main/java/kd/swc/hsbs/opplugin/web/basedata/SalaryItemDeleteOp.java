/*
 * Delete operation for salary items that loads uniquecode alongside each entity and adds two
 * validators, CommonDeleteValidator and MigrationQuoteCheckValidator, which check the records
 * before the delete goes ahead.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.formula.function.CommonDeleteValidator;
import kd.swc.hsbs.opplugin.validator.migrationtpl.MigrationQuoteCheckValidator;

/**
 * @description 薪酬项目-删除
 */
public class SalaryItemDeleteOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // uniquecode is added so that it is present on the entities the two validators receive.
        fieldKeys.add("uniquecode");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new CommonDeleteValidator());
        args.addValidator(new MigrationQuoteCheckValidator());
    }

}
