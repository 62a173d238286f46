/*
 * Audit operation for standard dimensions. Before the transaction it sets enable to "1" on every
 * entity when the operation key is "audit"; any other key leaves the entities untouched.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @description 标准维度-审核
 */
public class StandardItemAuditOp extends SWCDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        DynamicObject[] entities = args.getDataEntities();
        String opKey = args.getOperationKey();
        for (DynamicObject dynamicObject : entities) {
            // 审核时变更为生效状态
            if (SWCStringUtils.equals(opKey, "audit")) {
                dynamicObject.set("enable", "1");
            }
        }
    }
}
