/*
 * Before the social insurance calculation payer parameter is saved, counts social insurance tasks
 * whose task status is not the closed code. If any exist, every entity in the batch is rejected
 * with the same message.
 */
package kd.swc.hsbs.opplugin.validator.salaryparameter.sit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 社保计算方案保存时验证
 */
public class SinsurCalPayerParamSaveValidator extends SWCDataBaseValidator {
    private static final String KEY_HCSI_SINSURTASK = "hcsi_sinsurtask";
    private static final String KEY_TASK_STATUS = "taskstatus";
    private static final String FIELD_TASK_STATUS_CLOSED = "1";

    @Override
    public void validate() {
        super.validate();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        if("save".equals(operateKey)){
            // 所有社保任务的计算状态都为关闭时才允许保存
            QFilter filter = new QFilter(KEY_TASK_STATUS, "!=", FIELD_TASK_STATUS_CLOSED);
            // The count covers all tasks with no filter tied to the saved parameter, so one
            // unclosed task anywhere blocks the save.
            int count = new SWCDataServiceHelper(KEY_HCSI_SINSURTASK).count(new QFilter[]{filter});
            if(count > 0){
                String errorMsg = ResManager.loadKDString("所有社保任务的计算状态都为【关闭】之后，才允许切换参数配置。", "SinsurCalPayerParamSaveValidator_0", "swc-hsbs-opplugin");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
