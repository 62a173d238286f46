/*
 * On save, copies the controltypegroup value of the first data entity into the salary parameters
 * stored for a node. The node id comes from the operation option variable "id", and every other
 * parameter already stored for that node is kept.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizdatabill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据调整单-分组字段-保存
 *
 */
public class BizDataBillParameterSaveOp extends SWCDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            // Long.parseLong throws NumberFormatException if the id variable is absent or not
            // numeric.
            Long nodeId = Long.parseLong(option.getVariableValue("id"));

            Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
            // A node with no stored parameters starts from an empty map, so the put below still
            // works.
            if (paramMap == null) {
                paramMap = new HashMap<>(16);
            }
            DynamicObject dynamicObject = args.getDataEntities()[0];
            String controlType = dynamicObject.getString("controltypegroup");
            paramMap.put("controltypegroup", controlType);

            SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
        }
    }
}
