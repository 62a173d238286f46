/*
 * Checks business data object rule records by scanning the rows of each record's "entryentity"
 * collection twice, once for each rule. validate runs the base class checks first and then both
 * row checks in turn. Each check adds its own error to the record, so one record can carry both
 * messages.
 */
package kd.swc.hsbs.opplugin.validator.basedata.bizdatarule;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class BizDataObjRuleValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        // Both checks walk the same rows but report independently, and neither stops the other
        // from running.
        validateMustInput();
        validateBizDate();
    }

    private void validateMustInput() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String errorMsg = ResManager.loadKDString("人员任职显示及引入字段”{0}“的“引入填写方式“不能为空。",
            "BizDataObjRuleValidator_1", "swc-hsbs-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizDataObjRule = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntities = bizDataObjRule.getDynamicObjectCollection("entryentity");
            // sb collects the config name of every row whose fillmode is empty, joined with '、',
            // so each record gets at most one message listing all such rows; rows named A and B
            // give "A、B" at {0}.
            StringBuilder sb = new StringBuilder();
            for (DynamicObject entry : entryEntities) {
                if (SWCStringUtils.isEmpty(entry.getString("fillmode"))) {
                    if (sb.length() > 0) {
                        sb.append('、');
                    }

                    sb.append(entry.getString("bizobjruleconf.name"));
                }
            }

            // A record with no row missing its fill mode gets no message.
            if (sb.length() > 0) {
                addErrorMessage(dataEntity, MessageFormat.format(errorMsg, sb.toString()));
            }
        }
    }

    private void validateBizDate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        String errorMsg = ResManager.loadKDString("业务归属日期为输入字段，请勿设置为“不填写”。",
            "BizDataObjRuleValidator_0", "swc-hsbs-opplugin", new Object[0]);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bizDataObjRule = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntities = bizDataObjRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntities) {
                // Only the row whose config number is exactly "bizdate" is checked; every other
                // row is skipped.
                if (!"bizdate".equals(entry.getString("bizobjruleconf.number"))) {
                    continue;
                }

                // A fillmode of "2" on that row is the case this message rejects.
                if ("2".equals(entry.getString("fillmode"))) {
                    addErrorMessage(extendedDataEntity, errorMsg);
                }

                // The loop stops at the first "bizdate" row, so each record gets at most one
                // message from this check even if several such rows exist.
                break;
            }
        }
    }
}
