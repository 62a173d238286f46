/*
 * On the save key, reads two personal bank card flags, needaudit and needupdateset, from the first
 * data entity and stores both in the salary parameter map of the node given by the option variable
 * id. The current map is loaded, or created when absent, both keys are set, and one write saves
 * the map.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 个人银行卡参数-保存
 */
public class PerBankCardParamSaveOp extends SWCDataBaseOp {

    @Override
    @SuppressWarnings("Duplicates")
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // The base class transaction logic runs before these parameters are stored.
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // 增加自定义参数
        if ("save".equals(operationKey)) {
            // 获取节点id
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<>();
            // Nothing is saved unless the id variable is present, and the id must parse as a long.
            if (option.tryGetVariableValue("id", id)) {
                // A non-numeric id makes parseLong throw, so nothing is saved.
                Long nodeId = Long.parseLong(id.getValue());
                // 获取工资表参数
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                // A missing map is replaced by an empty one, which then holds only the two flags.
                if (null == paramMap) {
                    // 没有参数新建
                    paramMap = new HashMap<>(16);
                }
                // 分别获取两个字段needaudit、needupdateset
                DynamicObject dynamicObject = args.getDataEntities()[0];
                // Only the first data entity supplies the flags.
                boolean needAudit = dynamicObject.getBoolean("needaudit");
                boolean needUpdateSet = dynamicObject.getBoolean("needupdateset");
                paramMap.put("needaudit", needAudit);
                paramMap.put("needupdateset", needUpdateSet);
                // Both keys go out in one write, and keys already in the loaded map stay
                // unchanged.
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }
}
