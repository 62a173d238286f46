/*
 * Blocks the delete operation for every entity flagged issyspreset, adding one error per flagged
 * entity, while other operations pass after the base validation.
 */
package kd.swc.hsbs.opplugin.validator.basedata.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class SchUseObjValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operationKey = this.getOperateKey();

        // The message is loaded once before the loop and reused for every flagged entity, even
        // when the operation is not a delete.
        String delTips = ResManager.loadKDString("系统预置数据不允许删除。", "SchUseObjValidator_0", "swc-hsbs-opplugin", new Object[0]);

        for(ExtendedDataEntity extDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            boolean isSysPreset = dataEntity.getBoolean("issyspreset");
            //删除时系统预置判断
            if(isSysPreset) {
                if("delete".equals(operationKey)) {
                    this.addErrorMessage(extDataEntity, delTips);
                }
            }
        }
    }
}
