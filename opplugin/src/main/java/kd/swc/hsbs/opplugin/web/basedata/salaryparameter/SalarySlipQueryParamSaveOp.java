/*
 * On a save operation that carries an "id" option variable, the plugin loads the salary parameter
 * map stored for that node and copies in every property value of the first entity being saved. It
 * then writes the map back. Stored keys that match no property name keep their old values, so the
 * save merges into the map rather than replacing it. getPropertyCodeSet supplies the property
 * names. If it returns an empty set, the method returns before anything is written.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬福利-薪资核算-参数项-薪资条查询参数的操作插件
 */
public class SalarySlipQueryParamSaveOp extends SWCDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<>();
            if (option.tryGetVariableValue("id", id)) {
                // Long.parseLong throws NumberFormatException if the option variable is not a
                // decimal number, and that ends the operation.
                Long nodeId = Long.parseLong(id.getValue());
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                if (paramMap == null){
                    // If the node has no stored parameters yet, the merge starts from an empty
                    // map, so the first save creates it.
                    paramMap = new HashMap<>(16);
                }
                // Only the first entity of the batch is read.
                DynamicObject dynamicObject = e.getDataEntities()[0];
                Set<String> properties = this.getPropertyCodeSet(dynamicObject);
                if (CollectionUtils.isEmpty(properties)) {
                    return;
                }
                for (String property : properties) {
                    // A property overwrites a stored key with the same name. For example, stored
                    // {a=1, b=2}, properties {a} and a=5 give {a=5, b=2}.
                    paramMap.put(property, dynamicObject.get(property));
                }
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }

    /**
     * 获取单据所有属性字段编码
     *
     * @param dynamicObject
     * @return Set<String>
     */
    protected Set<String> getPropertyCodeSet(DynamicObject dynamicObject) {
        // Null entities and entities with no properties both yield this empty set.
        Set<String> propertyCodeSet = new HashSet<>(0);
        if (dynamicObject != null) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            if (properties != null && properties.size() != 0) {
                // Only property names are collected here, and the set collapses any repeated
                // names.
                propertyCodeSet = properties.stream()
                        .map(obj -> obj.getName())
                        .collect(Collectors.toSet());
            }
        }
        return propertyCodeSet;
    }
}
