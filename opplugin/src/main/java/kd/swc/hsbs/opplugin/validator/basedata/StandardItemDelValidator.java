/*
 * Allows deletion only of records whose "enable" value is "10". Every other record in the batch
 * gets its own error, and operations other than delete get only the base class checks.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class StandardItemDelValidator extends SWCDataBaseValidator {
            @Override
            public void validate() {
                super.validate();
                String operateKey = this.getOperateKey();
                if("delete".equals(operateKey)) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for(ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject obj = dataEntity.getDataEntity();
                        String enable = obj.getString("enable");
                        // Each record is checked on its own, so one blocked record does not add
                        // errors to the other records in the batch.
                        if(!SWCStringUtils.equals(enable, "10")) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("只能删除待启用数据", "StandardItemDelValidator_0", "swc-hsbs-opplugin"));
                        }
                    }
                }
            }
        }
