/*
 * Rejects saving a salary–insurance item mapping scheme whose mapping entries repeat a salary item
 * number. Each scheme in the batch is checked on its own, with a fresh set of numbers per scheme.
 */
package kd.swc.hsbs.opplugin.validator.insurancemap;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 保存算发薪-社保项目映射方案时进行数据校验
 */
public class InsuranceItemMappingSchemeSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 遍历所有数据
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            // 映射设置
            DynamicObjectCollection entityColl = obj.getDynamicObjectCollection("entityentity");
            // 映射设置行数据
            if(entityColl != null) {
                Set<String> salaryItemNumbers = new HashSet<>(16);
                for(DynamicObject entry : entityColl) {
                    String number = entry.getString("salaryitem.number");
                    // Set.add returns false when this number was already seen in the same scheme,
                    // so rows numbered A, B, A fail on the third row.
                    if(!salaryItemNumbers.add(number)) {
                        this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("{0}：薪酬项目重复，请调整。", "InsuranceItemMappingSchemeSaveValidator_0", "swc-hsbs-opplugin", number));
                        // Stops at the first duplicate, so a scheme gets at most one such error
                        // even if several numbers repeat.
                        break;
                    }
                }
            }
        }
    }
}
