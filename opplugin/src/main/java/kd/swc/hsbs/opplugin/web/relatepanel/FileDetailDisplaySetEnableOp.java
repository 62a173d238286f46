/*
 * Enable operation plugin that sets enable to "1" on every selected row at the start of the
 * transaction. It then saves the rows itself through SWCDataServiceHelper, which mirrors the
 * disable plugin with the opposite value.
 */
package kd.swc.hsbs.opplugin.web.relatepanel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class FileDetailDisplaySetEnableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("enable");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] selectedRows = e.getDataEntities();
        // This return guards the selectedRows[0] access below, which would fail on an empty array.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        for (DynamicObject dataEntity : selectedRows) {
            dataEntity.set("enable","1");
        }
        // The helper is built for the first row's entity type and saves the whole array, so the
        // rows are expected to share that type.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(selectedRows[0].getDataEntityType().getName());
        helper.save(selectedRows);
    }
}
