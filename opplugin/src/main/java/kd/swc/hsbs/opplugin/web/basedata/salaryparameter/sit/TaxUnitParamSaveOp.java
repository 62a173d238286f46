/*
 * On save with an "id" option variable, the plugin merges every property of the first entity being
 * saved into the parameter map stored for that node, then writes the map back. Property names
 * become map keys and property values become map values. Stored keys without a matching property
 * stay as they were. getPropertyCodeSet lists the names. When it finds none, the method returns
 * and the stored map is not rewritten.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter.sit;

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
 * @Description 薪酬福利-薪资核算-参数项-个税／计税单位参数的操作插件
 */
public class TaxUnitParamSaveOp extends SWCDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<>();
            if (option.tryGetVariableValue("id", id)) {
                // A non-numeric option variable makes Long.parseLong throw NumberFormatException.
                Long nodeId = Long.parseLong(id.getValue());
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                if (paramMap == null){
                    // An empty starting map means the first save stores just the entity's
                    // properties.
                    paramMap = new HashMap<>(16);
                }
                // Entities after the first one in the batch are not read.
                DynamicObject dynamicObject = args.getDataEntities()[0];
                Set<String> properties = this.getPropertyCodeSet(dynamicObject);
                if (CollectionUtils.isEmpty(properties)) {
                    return;
                }
                for (String property : properties) {
                    // Same-named keys are overwritten. For example, stored {x=1, y=2} with
                    // properties {y} and y=7 becomes {x=1, y=7}.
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
        // This empty set is what a null entity or an entity type without properties yields.
        Set<String> propertyCodeSet = new HashSet<>(0);
        if (dynamicObject != null) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            if (properties != null && properties.size() != 0) {
                // The set keeps only distinct names; values are read later through
                // dynamicObject.get.
                propertyCodeSet = properties.stream()
                        .map(obj -> obj.getName())
                        .collect(Collectors.toSet());
            }
        }
        return propertyCodeSet;
    }
}
