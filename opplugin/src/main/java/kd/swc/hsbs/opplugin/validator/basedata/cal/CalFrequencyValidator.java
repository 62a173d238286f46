/*
 * Runs the base validation, then on save asks CalFrequencyServiceHelper.checkUnique about all
 * entities in one call and attaches each returned message to its entity.
 */
package kd.swc.hsbs.opplugin.validator.basedata.cal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.service.CalFrequencyServiceHelper;

/**
 * 算薪频次保存校验：同一国家/地区下可用的频度类型、名称不能重复
 */
public class CalFrequencyValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // Other operations keep only the base checks.
        if (!"save".equals(this.getOperateKey())) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<DynamicObject> calFrequencies = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        Map<Long, String> result = CalFrequencyServiceHelper.checkUnique(calFrequencies);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Messages are keyed by primary key; an entity absent from the map passes.
            String msg = result.get(dataEntity.getDataEntity().getPkValue());
            if (msg != null) {
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
