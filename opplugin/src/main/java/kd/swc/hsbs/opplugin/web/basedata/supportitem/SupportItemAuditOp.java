/*
 * When the operation key is "audit", this plugin marks every entity in the batch as enabled just
 * before the audit transaction runs. Other operation keys pass through untouched, but the enable
 * field is still requested at load time.
 */
package kd.swc.hsbs.opplugin.web.basedata.supportitem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class SupportItemAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The enable field is requested so that it is loaded on the entities and the set call in
        // the audit step can write it.
        args.getFieldKeys().add("enable");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        // The plugin may be bound to several operations, so any key other than exactly "audit"
        // returns without changes.
        if(!SWCStringUtils.equals(opKey, "audit")){
            return;
        }
        DynamicObject[] entities = args.getDataEntities();
        for (DynamicObject dynamicObject : entities) {
            dynamicObject.set("enable", "1");//审核时设置为启用
        }

    }
}
