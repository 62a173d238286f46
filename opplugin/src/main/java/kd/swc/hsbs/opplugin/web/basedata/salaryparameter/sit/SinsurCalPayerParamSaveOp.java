/*
 * The plugin registers SinsurCalPayerParamSaveValidator on its operations. On save with an "id"
 * option variable, it copies the first entity's "welfarepayerdependon" value into the node's
 * stored parameter map under the same key and writes the map back. Every other stored key is kept
 * unchanged.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter.sit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.salaryparameter.sit.SinsurCalPayerParamSaveValidator;

/**
 * <p>社保缴纳参数的操作插件</p>
 */
public class SinsurCalPayerParamSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // No operation key is checked, so the validator is added for every operation this plugin
        // is bound to, not only save.
        e.addValidator(new SinsurCalPayerParamSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String>id =new RefObject<>();
            if (option.tryGetVariableValue("id", id)){
                // Long.parseLong throws on a non-numeric id, and nothing is saved.
                Long nodeId = Long.parseLong(id.getValue());
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                if (paramMap == null){
                    // When the node has no stored parameters, the saved map ends up holding only
                    // this one key.
                    paramMap = new HashMap<>(16);
                }
                DynamicObject dynamicObject =e.getDataEntities()[0];
                String welfarePayerDependon = dynamicObject.getString("welfarepayerdependon");
                // The field's string value overwrites any earlier value stored under this key.
                paramMap.put("welfarepayerdependon", welfarePayerDependon);
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }
}
