/*
 * Blocks saving any record whose "enablerange" is "2" while its "entryentity" list is empty,
 * adding one error to that record. Other records and other operations get only the base class
 * checks.
 */
package kd.swc.hsbs.opplugin.validator.adjsalsyn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 保存操作校验器
 */
public class AdjSalSynSaveValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                String enableRange = obj.getString("enablerange");
                DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
                // The entry list is checked only for range "2"; any other range value lets an
                // empty list through.
                if (SWCStringUtils.equals("2", enableRange)){
                    if(SWCListUtils.isEmpty(entryEntity)){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“启用列表”。", "AdjSalSynSaveValidator_0", "swc-hsbs-opplugin"));
                    }
                }

            }
        }

    }
}
