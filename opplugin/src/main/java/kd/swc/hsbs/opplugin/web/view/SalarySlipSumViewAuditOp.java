/*
 * On audit of a salary slip summary view, sets isaudit to true on every data entity inside the
 * operation transaction. onPreparePropertys makes sure isaudit is loaded, so the value can be
 * written.
 */
package kd.swc.hsbs.opplugin.web.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 定义工资条总视图审核时执行的操作
 * 
 */
public class SalarySlipSumViewAuditOp extends SWCDataBaseOp {
    
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("isaudit");
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The flag is set whatever its current value, so auditing an already audited view
            // leaves it true.
            dataEntity.set("isaudit", Boolean.TRUE);
        }
    }
    
}
