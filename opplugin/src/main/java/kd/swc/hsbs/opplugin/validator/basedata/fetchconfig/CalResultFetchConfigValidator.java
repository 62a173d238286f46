/*
 * Applies operation-specific checks to calc result fetch configs. Save requires calc item match
 * rows. Enable accepts only one record, then asks FetchConfigHelper whether the record's status
 * matches "0" and whether any of its fetch items are already used. Disable asks the same helper
 * whether the record's status matches "1". Status is read from storage through the helper by
 * record id, not from the submitted data.
 */
package kd.swc.hsbs.opplugin.validator.basedata.fetchconfig;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

/**
 * Validator for calc result fetch configs. It checks save, enable and disable, and lets every
 * other operation pass.
 */
public class CalResultFetchConfigValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        final String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            case "save":
                saveValidator(dataEntities);
                break;
            case "enable":
                // Enabling more than one record throws for the whole operation instead of adding a
                // per-record message, so no record is checked in that case.
                if (dataEntities.length > 1) {
                    throw new KDBizException(
                        ResManager.loadKDString("不允许批量启用，请重新选择数据。",
                            "FetchConfigValidator_11", "swc-hsbs-opplugin", new Object[0]));
                }
                validFetchItemEnable(dataEntities);
                break;
            case "disable":
                checkResultFetchConfigEnable(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Each record's stored status is tested against "1"; a false answer adds the error to that
     * record only.
     */
    private void checkResultFetchConfigEnable(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long fetchConfigId = data.getLong("id");
            boolean isEnabled = FetchConfigHelper.checkResultFetchConfigEnable(fetchConfigId, "1");
            if (!isEnabled) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只能禁用已启用的数据", "CalResultFetchConfigValidator_4", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

    private void validFetchItemEnable(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long fetchConfigId = data.getLong("id");
            // If the helper reports no match for "0", the method returns without checking any
            // remaining records; because enable accepts only one record, that record is the only
            // one affected.
            boolean isDisabled = FetchConfigHelper.checkResultFetchConfigEnable(fetchConfigId, "0");
            if (!isDisabled) {
                return;
            }
            // A non-empty result names the fetch items already in use and is inserted at {0} in
            // the message.
            String resultMsg = FetchConfigHelper.checkConfigFetchItemEnable(fetchConfigId, "1");
            if (SWCStringUtils.isNotEmpty(resultMsg)) {
                this.addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("存在以下取数项目已经被使用：{0}，请确认后重试",
                        "CalResultFetchConfigValidator_3", "swc-hsbs-opplugin", new Object[0]), resultMsg));
            }
        }
    }

    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection calItemMatchEntry = data.getDynamicObjectCollection("calitemmatchentry");
            // A missing or empty calc item match entry gives a fatal message on that record.
            if (CollectionUtils.isEmpty(calItemMatchEntry)) {
                addMessage(dataEntity, ResManager.loadKDString("计算项目映射取数项目不能为空",
                    "CalResultFetchConfigValidator_0", "swc-hsbs-opplugin", new Object[0]),
                    ErrorLevel.FatalError);
            }
        }
    }
}
