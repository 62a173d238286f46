/*
 * Prepares a business item group save: it loads the group's model type, currency fill settings and
 * creating org, each entry row with its sequence and submit bounds and dates, and the referenced
 * business item's type, cycle, currency, name, extension flag and value limits, then registers
 * BizItemGroupValidator.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizitemgroup;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.bizitemgroup.BizItemGroupValidator;

/**
 * 业务项目分组保存
 */
public class BizItemGroupSaveOp extends SWCDataBaseOp {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Dotted keys such as entryentity.bizitem.datatype load properties of the business item
        // referenced from each entry row, not just the reference itself.
        e.getFieldKeys().add("entryentity.bizitem");
        e.getFieldKeys().add("entryentity.bizitem.datatype");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.seq");
        // 增加数据周期的选择字段
        e.getFieldKeys().add("entryentity.bizitem.cycle");
        e.getFieldKeys().add("modeltype");

        e.getFieldKeys().add("currencyfilltype");
        e.getFieldKeys().add("sysfillcurrency");
        e.getFieldKeys().add("entryentity.bizitem.currency");
        e.getFieldKeys().add("entryentity.bizitem.name");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("entryentity.bizitem.isextprop");
        // The row's own submit bounds and dates are loaded next to the item's minvalue, maxvalue
        // and null flags, so both sides are present on the entity.
        e.getFieldKeys().add("entryentity.submitmaxvalue");
        e.getFieldKeys().add("entryentity.submitminvalue");
        e.getFieldKeys().add("entryentity.submitstartdate");
        e.getFieldKeys().add("entryentity.submitenddate");
        e.getFieldKeys().add("entryentity.bizitem.datatype");
        e.getFieldKeys().add("entryentity.bizitem.minvalue");
        e.getFieldKeys().add("entryentity.bizitem.maxvalue");
        e.getFieldKeys().add("entryentity.bizitem.isminvalnull");
        e.getFieldKeys().add("entryentity.bizitem.ismaxvalnull");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizItemGroupValidator());
    }
}
