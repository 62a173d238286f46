/*
 * Prepares a business data rule save by requesting the match date type plus each entry row's rule
 * config and fill mode, then registering BizDataObjRuleValidator.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizdatarule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.bizdatarule.BizDataObjRuleValidator;

/**
 * An operation plugin for saving biz data rules.
 *
 */
public class BizDataRuleSaveOP extends SWCDataBaseOp {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("matchdatetype");
        // Entry fields use the entryentity prefix so that the rows of that entry collection are
        // loaded with these columns.
        e.getFieldKeys().add("entryentity.bizobjruleconf");
        e.getFieldKeys().add("entryentity.fillmode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizDataObjRuleValidator());
    }
}
