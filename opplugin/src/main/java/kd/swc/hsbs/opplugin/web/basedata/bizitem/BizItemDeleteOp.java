/*
 * Prepares a business item delete: unique code, status and cycle are loaded with each record, and
 * three validators are registered in the order common delete check, business item check, migration
 * reference check.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizitem;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.bizitem.BizItemValidator;
import kd.swc.hsbs.opplugin.validator.formula.function.CommonDeleteValidator;
import kd.swc.hsbs.opplugin.validator.migrationtpl.MigrationQuoteCheckValidator;

/**
 * 业务项目删除
 */
public class BizItemDeleteOp extends SWCDataBaseOp {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("uniquecode");
        fieldKeyList.add("status");
        fieldKeyList.add("cycle");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // These are added in this order without calling the base onAddValidators, so the
        // validators for this delete come from this list.
        args.addValidator(new CommonDeleteValidator());
        args.addValidator(new BizItemValidator());
        args.addValidator(new MigrationQuoteCheckValidator());
    }
}
