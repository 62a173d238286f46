/*
 * Unaudit operation for salary items with no logic of its own: its after-transaction hook only
 * delegates to SWCDataBaseOp.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class SalaryItemUnAuditOp extends SWCDataBaseOp {

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
    }

}
