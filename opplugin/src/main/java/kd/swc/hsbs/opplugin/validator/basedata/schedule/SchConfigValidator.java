/*
 * Rejects save, submit and audit of any entity whose "schedule" value is empty or no longer found
 * in sch_schedule, attaching the same localized message to each such entity. validate runs the
 * base checks first and calls doValidate only for those three operation keys.
 */
package kd.swc.hsbs.opplugin.validator.basedata.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class SchConfigValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operationKey = this.getOperateKey();
        //保存、提交、审核时校验
        if("save".equals(operationKey) || "submit".equals(operationKey) || "audit".equals(operationKey)) {
            doValidate();
        }
    }

    private void doValidate() {
        String delTips = ResManager.loadKDString("调度计划对应数据被删除，请重新维护。", "SchConfigValidator_0", "swc-hsbs-opplugin", new Object[0]);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        for(ExtendedDataEntity extDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            String schedule = dataEntity.getString("schedule");
            // An empty value short-circuits, so isExists is only queried with a non-empty schedule
            // string; a missing value and a deleted schedule get one shared message.
            if(StringUtils.isEmpty(schedule) || !helper.isExists(schedule)) {
                this.addErrorMessage(extDataEntity, delTips);
            }
        }
    }
}
