/*
 * Blocks enabling, auditing or confirming a change of a salary–insurance item mapping scheme when
 * another audited, enabled scheme exists for the same payroll management organization and
 * country/region. Conflicts are looked for in two places. For enable and audit it first checks the
 * entities of the current batch. It then checks stored data through getInsuranceItemMappingInfo,
 * which excludes the scheme's own boid. Any other operation key skips the entity entirely.
 */
package kd.swc.hsbs.opplugin.validator.insurancemap;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 校验算发薪-社保项目映射方案：相同算发薪管理组织，相同国家/地区下不允许存在多个已审核可用数据
 */
public class InsuranceItemMappingSchemeValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String errorMsg = ResManager.loadKDString(
                "相同算发薪管理组织、相同国家/地区下已存在已审核可用的社保项目映射方案，操作失败。",
                "InsuranceItemMappingSchemeValidator_0", "swc-hsbs-opplugin");

        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            long orgId = obj.getLong("org.id");
            long countryId = obj.getLong("country.id");
            // boid identifies the scheme across its history versions. It is passed to the query so
            // the scheme's own versions are not counted as conflicts.
            Long boId = obj.getLong("boid");
            // 与本数据相同算发薪管理组织、相同国家/地区下的已审核可用数据行数（批量）
            long sameObj = 0L;
            // 操作
            String operateKey = getOperateKey();
            // 状态
            String status = dataEntity.getDataEntity().getString("status");

            // 启用
            if(SWCStringUtils.equals(operateKey, "enable")
                    && SWCStringUtils.equals(status, "C")
                    && SWCStringUtils.equals(dataEntity.getDataEntity().getString("enable"), "0")) {
                // The entity itself matches this filter, so a count of 1 means no other batch
                // entity conflicts. If two audited, disabled schemes for org 10 and country 86 are
                // enabled together, the count is 2 and both fail.
                sameObj = Arrays.stream(dataEntities)
                        .filter(entity -> entity.getDataEntity().getLong("org.id") == orgId
                                && entity.getDataEntity().getLong("country.id") == countryId
                                && SWCStringUtils.equals(entity.getDataEntity().getString("status"), "C")
                                && SWCStringUtils.equals(entity.getDataEntity().getString("enable"), "0")).count();
                // 审核：保存或提交
            } else if(SWCStringUtils.equals(operateKey, "audit")
                    && SWCStringUtils.equals(dataEntity.getDataEntity().getString("status"), "B")) {
                sameObj = Arrays.stream(dataEntities)
                        .filter(entity -> entity.getDataEntity().getLong("org.id") == orgId
                                && entity.getDataEntity().getLong("country.id") == countryId
                                && SWCStringUtils.equals(entity.getDataEntity().getString("enable"), "1")
                                && SWCStringUtils.equals(entity.getDataEntity().getString("status"), "B")).count();
                // 变更生效时只查询已有数据，其他操作不校验
            } else if(!SWCStringUtils.equals(operateKey, "auditconfirmchange")
                    && !SWCStringUtils.equals(operateKey, "audithisconfirmchange")) {
                continue;
            }
            // A batch conflict reports the error and skips the database query, so each entity gets
            // at most one copy of the message.
            if(sameObj > 1) {
                this.addErrorMessage(dataEntity, errorMsg);
                continue;
            }

            // 查询其他方案中已审核可用数据
            DynamicObjectCollection insuranceItemMappingInfo = getInsuranceItemMappingInfo(orgId, countryId, boId);
            // Even one stored row is a conflict, because the query already excludes this scheme's
            // own boid.
            if(insuranceItemMappingInfo.size() > 0) {
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 查询算发薪-社保项目映射方案中，相同：
     * 1)算发薪管理组织
     * 2)国家和地区
     * 且不属于当前方案的已审核可用数据
     * @param orgId 算发薪管理组织
     * @param countryId 国家/地区
     * @param boId 当前方案的boid
     * @return 符合条件的数据
     */
    private DynamicObjectCollection getInsuranceItemMappingInfo(Long orgId, Long countryId, Long boId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_insurproscheme");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("country", "=", countryId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("boid", "!=", boId);
        // 查询当前日期有效的数据
        BaseDataHisHelper.addHisCurrFilter(filter);
        // Only ids are selected, since the caller needs to know only whether the result is empty.
        return helper.queryOriginalCollection("id",new QFilter[] {filter});
    }
}
