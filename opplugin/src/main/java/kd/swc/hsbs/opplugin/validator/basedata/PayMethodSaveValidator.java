/*
 * Checks saves of pay method records so that an existing record can only be saved while its
 * "enable" value is "10". New records pass. Each failing record gets its own error, and other
 * operations get only the base class checks.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 发薪方式
 *
 */
public class PayMethodSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)) {
            validateOp(this.dataEntities);
        }
    }

    private void validateOp(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // update操作数据状态为非待启用时, 则提示;
            DynamicObject data = dataEntity.getDataEntity();
            Long id = data.getLong("id");
            String enable = data.getString("enable");
            // A non-zero id is taken as an update. Example: id 5 with enable "1" is rejected,
            // while id 0 passes whatever its enable value.
            if (id != 0 && !"10".equals(enable)) {
                String msg = ResManager.loadKDString("数据不为待启用状态，不允许更新。", "PayMethodSaveValidator_0",
                        "swc-hsbs-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
