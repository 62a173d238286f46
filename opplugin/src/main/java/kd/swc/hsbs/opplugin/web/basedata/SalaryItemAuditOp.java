/*
 * Audit operation for salary items: it loads the enable field, then before the transaction moves
 * every entity whose enable value is "10" to "1" and leaves every other enable value unchanged.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @description 薪酬项目-审核
 */
public class SalaryItemAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        //变更状态
        DynamicObject[] entities = args.getDataEntities();
        for (DynamicObject dynamicObject : entities) {
            String enable = dynamicObject.getString("enable");
            // Only the exact string "10" is switched; for example, an item already at "1" or at
            // "0" passes through the audit with its enable value as it was.
            if (SWCStringUtils.equals(enable, "10")) {
                dynamicObject.set("enable", "1");
            }
        }
    }

}
