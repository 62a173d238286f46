/*
 * Before the save transaction runs, and after the base class's own handling, sets the status field
 * of every entity in the operation to "C".
 */
package kd.swc.hsbs.opplugin.web.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 保存时将数据状态置为C
 */
public class OpClsTypeStatusSaveOp extends SWCDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        final DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // Any value already in status is overwritten, whatever the record held before.
            dynamicObject.set("status", "C");
        }
    }
}
