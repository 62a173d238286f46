/*
 * Checks business data dimension records on save against their linked payroll group. Three checks
 * run in order. First, the group must exist, be enabled and have status "C". Second, the user must
 * hold permission on the group and on its organization. Third, a stored record may not be switched
 * to a different group. Stored copies for the last check are loaded once by id and passed in as a
 * map, permission data is fetched once per call for all entities, and no check stops the others.
 */
package kd.swc.hsbs.opplugin.validator.bizdatadim;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 业务数据维度后端校验
 */
public class BizDataDimValidator extends SWCDataBaseValidator {

    private static final Log logger = LogFactory.getLog(BizDataDimValidator.class);

    @Override
    public void validate() {
        // The base validator runs first; this class then adds its own checks only for the save
        // operation.
        super.validate();
        String operateKey = this.getOperateKey();

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // With no entities nothing is queried.
        if (SWCArrayUtils.isEmpty(extendedDataEntities)) {
            return;
        }

        switch (operateKey) {
            case "save": {
                // 保存校验
                saveValidator(extendedDataEntities);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 保存校验
     */
    private void saveValidator(ExtendedDataEntity[] extendedDataEntities) {
        // 校验算发薪核算组是否合法(是否有效、是否创建完成)
        checkPayrollGrpValid(extendedDataEntities);

        // 1、查询数据库存储数据
        Set<Long> pkIds = getPkIds(extendedDataEntities);
        // Stays empty when no ids were collected, which makes checkPayrollGrpChanged return at
        // once.
        Map<Long, DynamicObject> dbDataMap = new HashMap<>(16);
        // 数据库存储数据
        if (!CollectionUtils.isEmpty(pkIds)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizdatadim");
            QFilter filter = new QFilter("id", "in", pkIds);
            DynamicObject[] bizDataDimArr = helper.query("number, payrollgroup, org", new QFilter[]{filter});
            // If the query returns the same id twice the first object is kept, so toMap does not
            // throw.
            dbDataMap = Arrays.stream(bizDataDimArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        }

        // 校验算发薪核算组权限
        checkPayrollGrpPerm(extendedDataEntities);

        // 业务数据维度是否有改变关联的算发薪核算组，如果改变做相应的拦截提示
        checkPayrollGrpChanged(dbDataMap, extendedDataEntities);
    }

    /**
     * 校验算发薪核算组是否合法(是否有效、是否创建完成)
     */
    private void checkPayrollGrpValid(ExtendedDataEntity[] extendedDataEntities) {
        // 获取关联的算发薪核算组id
        List<Long> payrollGrpIds =
                Arrays.stream(extendedDataEntities).map(entity -> entity.getDataEntity().getLong("payrollgroup.id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(payrollGrpIds)) {
            return;
        }

        // The {0} placeholder is filled by MessageFormat with the group number of each failing
        // entity.
        String errorMsg = ResManager.loadKDString("找不到薪资核算组.编码={0}的薪资核算组", "BizDataDimValidator_2", "swc-hsbs-opplugin");

        QFilter filter = new QFilter("id", "in", payrollGrpIds);
        SWCDataServiceHelper payrollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        // One query loads every referenced group, so the check costs a single round trip whatever
        // the batch size.
        DynamicObject[] payrollGrpArr = payrollGrpHelper.query("id, enable, status", new QFilter[]{filter});
        Map<Long, DynamicObject> payrollGrpMap = Arrays.stream(payrollGrpArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject payrollGrp = payrollGrpMap.get(dataEntity.getLong("payrollgroup.id"));
            // A group is rejected when it is not found, when enable is "0", or when its status is
            // anything but "C"; all three cases give the same message.
            if (null == payrollGrp || "0".equals(payrollGrp.getString("enable")) || !"C".equals(payrollGrp.getString("status"))) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, dataEntity.getString("payrollgroup.number")));
            }
        }
    }

    /**
     * 算发薪核算组权限校验
     */
    private void checkPayrollGrpPerm(ExtendedDataEntity[] extendedDataEntities) {
        // 获取当前用户有权限的算发薪核算组，为null时表示拥有全部权限
        Set<Long> hasPermPayrollGrpIds =
                SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("/UHLXNRR9KPZ",
                        "hsbs_bizdatadim", "47150e89000000ac");

        // 获取当前用户有权限的组织
        HasPermOrgResult hasPermOrgResult =
                SWCPermissionServiceHelper.getPermOrgs("/UHLXNRR9KPZ", "hsbs_bizdatadim");
        // True only for a null set; an empty set means no group is permitted, so every entity with
        // a group fails the next check.
        boolean hasAllPayrollGrpPerm = null == hasPermPayrollGrpIds;

        // The loop is skipped only when the user has both all-group and all-organization
        // permission.
        if (hasAllPayrollGrpPerm && hasPermOrgResult.hasAllOrgPerm()) {
            logger.info("================Current Operator has all payrollGroup perm");
            return;
        }

        Set<Long> hasPermOrgs = new HashSet<>(hasPermOrgResult.getHasPermOrgs());

        String errorMsg = ResManager.loadKDString("您没有对应薪资核算组的权限", "BizDataDimValidator_1", "swc-hsbs-opplugin");
        String errorOrgMsg =
                ResManager.loadKDString("您没有对应薪资核算组的算发薪管理组织权限",
                        "BizDataDimValidator_3", "swc-hsbs-opplugin");

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject payrollGrp = dataEntity.getDynamicObject("payrollgroup");
            // Records without a group get no permission message here.
            if (SWCObjectUtils.isEmpty(payrollGrp)) {
                continue;
            }

            // 无权限
            if (!hasAllPayrollGrpPerm && !hasPermPayrollGrpIds.contains(payrollGrp.getLong("id"))) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
                // 管理组织拦截
            } else if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgs.contains(payrollGrp.getLong("org.id"))) {
                this.addErrorMessage(extendedDataEntity, errorOrgMsg);
            }
        }
    }

    /**
     * 薪资核算组是否改变校验
     */
    private void checkPayrollGrpChanged(Map<Long, DynamicObject> dbDataMap, ExtendedDataEntity[] extendedDataEntities) {
        if (dbDataMap.isEmpty()) {
            return;
        }

        String errorMsg = ResManager.loadKDString("更新引入不可修改薪资核算组", "BizDataDimValidator_0", "swc-hsbs-opplugin");
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Only records found in the database with a non-empty incoming group are compared, so
            // clearing the group or creating a record never triggers this message; equality is
            // decided by SWCObjectUtils.equals.
            if (dbDataMap.containsKey(dataEntity.getLong("id")) && !SWCObjectUtils.isEmpty(dataEntity.getDynamicObject("payrollgroup"))
                    // 算发薪核算组变更
                    && !SWCObjectUtils.equals(dataEntity.getDynamicObject("payrollgroup"),
                    dbDataMap.get(dataEntity.getLong("id")).getDynamicObject("payrollgroup"))) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * 获取所有主键id
     */
    private Set<Long> getPkIds(ExtendedDataEntity[] extendedDataEntities) {
        // Sized to the batch; the set drops duplicate ids.
        Set<Long> pkIds = new HashSet<>(extendedDataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Only non-empty entities contribute, and ids are added without a zero check.
            if (!SWCObjectUtils.isEmpty(dataEntity)) {
                pkIds.add(dataEntity.getLong("id"));
            }
        }
        return pkIds;
    }

}
