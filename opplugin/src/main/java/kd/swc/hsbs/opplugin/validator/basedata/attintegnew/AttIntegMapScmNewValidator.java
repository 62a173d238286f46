/*
 * Checks attendance-payroll integration mapping schemes on save, submit and change-confirmation
 * operations. checkSave first gathers, across the whole batch, the item ids used by summary and
 * detail entries and the payroll orgs the current user may access. It then loads the matching
 * attendance items through a remote service, and the attendance business items through a
 * permission-filtered query. Each entity is then checked in turn: a missing org permission is
 * fatal and ends its checks, the entries are checked against the item scope, and only after that
 * do single entry rows get matched against the loaded items. The maps are built once and shared by
 * every entity in the batch.
 */
package kd.swc.hsbs.opplugin.validator.basedata.attintegnew;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 考勤薪资集成映射方案校验器
 */
public class AttIntegMapScmNewValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The base validator's checks run before the operation-specific ones.
        super.validate();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            // All six operation keys share the same save checks; any other key passes through
            // unchanged.
            case "save":
            case "submit":
            case "donothing_confirmchange":
            case "confirmchange":
            case "auditconfirmchange":
            case "changesave":
            
                checkSave(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 保存校验
     * 
     * @param dataEntities
     */
    private void checkSave(ExtendedDataEntity[] dataEntities) {
        // 记录考勤项目，key：项目id
        Map<Long, DynamicObject> attItemMap = new HashMap<>(16);
        // 记录考勤业务项目，key：项目id
        Map<Long, DynamicObject> attBizItemMap = new HashMap<>(16);
        // 记录有权限的算发薪组织
        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);

        // 收集考勤项目、考勤业务项目
        this.collectAttItemAndAttBizItem(dataEntities, attItemMap, attBizItemMap, orgIdSet);

        // This loop runs only after all lookups are done, so the remote call and the database
        // query each happen once per batch rather than once per entity.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            // 算发薪组织，无权限则报错
            Long orgId = data.getDynamicObject("org").getLong("id");
            // An org that is absent from orgIdSet means the user has no permission for it; the
            // entity gets a fatal error and skips all entry checks, so it gets no row-level
            // messages.
            if (!orgIdSet.contains(orgId)) {
                String errorMsg = ResManager.loadKDString("用户没有该算发薪管理组织权限。", "AttIntegMapScmNewValidator_0",
                    "swc-hsbs-opplugin", new Object[]{});
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                continue;
            }

            // 分录检查
            boolean entryValid = this.checkEntryEmpty(dataEntity);
            // Row checks run only when the entries required by the item scope are present, which
            // avoids row messages for an entry that is missing.
            if (entryValid) {
                this.checkEntryItem(dataEntity, attItemMap, attBizItemMap);
            }
        }
    }

    /**
     * 收集考勤项目、考勤业务项目
     * 
     * @param dataEntities
     * @param attItemMap
     * @param attBizItemMap
     * @param orgIdSet 有权限的算发薪组织
     */
    private void collectAttItemAndAttBizItem(ExtendedDataEntity[] dataEntities, Map<Long, DynamicObject> attItemMap,
        Map<Long, DynamicObject> attBizItemMap, Set<Long> orgIdSet) {

        // 收集考勤项目、考勤业务项目id，有权限的算发薪组织id
        Set<Long> attItemIdSet = new HashSet<>(16);
        Set<Long> attBizItemIdSet = new HashSet<>(16);
        // One pass over the entities fills both id sets and the set of permitted orgs.
        this.collectEntryCheckInfo(dataEntities, attItemIdSet, attBizItemIdSet, orgIdSet);

        // 获取考勤项目
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(3);
        // Attendance items must be enabled, in status "C" and the current version; an item that
        // fails any of these is absent from attItemMap and is later reported as not existing.
        QFilter attItemFilter = new QFilter("enable", "=", "1");
        attItemFilter.and(new QFilter("status", "=", "C"));
        attItemFilter.and(new QFilter("iscurrentversion", "=", "1"));
        attItemFilter.and("id", "in", attItemIdSet);
        param.put("filters", new QFilter[] {attItemFilter});
        // Start 0 and end equal to the id count ask for at most as many rows as there are distinct
        // ids.
        param.put("start", 0);
        param.put("end", attItemIdSet.size());
        DynamicObject[] attItems = null;
        // With no ids the service is not called and attItems stays null, leaving attItemMap empty.
        if (attItemIdSet.size() > 0) {
            attItems = (DynamicObject[])DispatchServiceHelper.invokeBizService("wtc", "wtis", "ISalaryIntegrationService",
                "getAttitem", new Object[] {param});
        }
        if (attItems != null && attItems.length > 0) {
            // Collectors.toMap throws IllegalStateException if the service returns two items with
            // the same id.
            attItemMap.putAll(Arrays.stream(attItems)
                .collect(Collectors.toMap(attItem -> attItem.getLong("id"), attItem -> attItem)));
        }

        // 通过权限过滤器，获取考勤业务项目
        SWCDataServiceHelper attBizItemHelper = new SWCDataServiceHelper("hsbs_attbizitem");
        // The filter is built for the permitted orgs only, so business items outside the user's
        // data permission are not found and are later reported as not existing.
        QFilter bizItemFilter =
            SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", new ArrayList<>(orgIdSet), true);
        // When no permission filter comes back, only the status, enable and id conditions limit
        // the query.
        if (bizItemFilter == null) {
            bizItemFilter = new QFilter("status", "=", "C");
        }else{
            bizItemFilter.and(new QFilter("status", "=", "C"));
        }
        bizItemFilter.and(new QFilter("enable", "=", "1"));
        bizItemFilter.and(new QFilter("id", "in", attBizItemIdSet));
        DynamicObjectCollection attBizItems =
            attBizItemHelper.queryOriginalCollection("id,attitemtype", new QFilter[] {bizItemFilter});

        if (!CollectionUtils.isEmpty(attBizItems)) {
            attBizItemMap.putAll(attBizItems.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o)));
        }
    }

    /**
     * 收集考勤项目、考勤业务项目id
     * 
     * @param dataEntities
     * @param attItemIdSet
     * @param attBizItemIdSet
     * @param orgIdSet 有权限的算发薪组织
     */
    private void collectEntryCheckInfo(ExtendedDataEntity[] dataEntities, Set<Long> attItemIdSet,
        Set<Long> attBizItemIdSet, Set<Long> orgIdSet) {

        // 获取当前用户有权限的算发薪管理组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ",
            "hsbs_attintegmapscmnew", "47150e89000000ac");
        // With full org permission every entity's org counts as permitted, whatever the returned
        // list holds.
        boolean hasAllOrg = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIdList = hasPermOrgResult.getHasPermOrgs();
        // The list is copied into a set so each entity's org is looked up in constant time.
        Set<Long> allOrgSet = new HashSet<>(allOrgIdList);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection sumEntry = data.getDynamicObjectCollection("sumentryentity");
            DynamicObjectCollection detailEntry = data.getDynamicObjectCollection("detailentryentity");

            // 收集汇总分录的考勤项目、考勤业务项目
            for (DynamicObject sumData : sumEntry) {
                // Ids are pooled from every entity, including entities whose org is not permitted
                // and entries that checkEntryEmpty may clear later.
                attItemIdSet.add(sumData.getLong("sumattitem.id"));
                attBizItemIdSet.add(sumData.getLong("sumattbizitem.id"));
            }
            // 收集明细分录的考勤项目、考勤业务项目
            for (DynamicObject detailData : detailEntry) {
                attItemIdSet.add(detailData.getLong("detailattitem.id"));
                attBizItemIdSet.add(detailData.getLong("detailattbizitem.id"));
            }

            // 收集有权限的算发薪组织
            Long orgId = data.getDynamicObject("org").getLong("id");
            // An org with no permission is simply not added; checkSave turns its absence into the
            // fatal error.
            if (hasAllOrg) {
                orgIdSet.add(orgId);
            } else {
                if (allOrgSet.contains(orgId)) {
                    orgIdSet.add(orgId);
                }
            }
        }

    }

    /**
     * 校验分录有填写
     * 
     * @param dataEntity
     * @return 分录是否已按项目范围填写
     */
    private boolean checkEntryEmpty(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection sumEntry = data.getDynamicObjectCollection("sumentryentity");
        DynamicObjectCollection detailEntry = data.getDynamicObjectCollection("detailentryentity");
        // The item scope decides which entries are required and which are discarded.
        String itemScope = data.getString("itemscope");

        boolean result = true;
        // Scope "0" requires summary entries. Any detail entries are cleared on the data object
        // itself, so they are neither row-checked later nor kept with the data.
        if ("0".equals(itemScope)) {
            if (CollectionUtils.isEmpty(sumEntry)) {
                result = false;
                String errorMsg = ResManager.loadKDString("请填写“汇总项目分录”。", "AttIntegMapScmNewValidator_1", "swc-hsbs-opplugin", new Object[]{});
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
            if (!CollectionUtils.isEmpty(detailEntry)) {
                detailEntry.clear();
            }
        } else if ("1".equals(itemScope)) {
            if (CollectionUtils.isEmpty(detailEntry)) {
                result = false;
                String errorMsg = ResManager.loadKDString("请填写“明细项目分录”。", "AttIntegMapScmNewValidator_2", "swc-hsbs-opplugin", new Object[]{});
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
            if (!CollectionUtils.isEmpty(sumEntry)) {
                sumEntry.clear();
            }
        } else {
            // Any other scope value, including null, requires both entries; the message names
            // whichever entry is missing, or both.
            if (CollectionUtils.isEmpty(sumEntry) && CollectionUtils.isEmpty(detailEntry)) {
                result = false;
                String errorMsg = ResManager.loadKDString("请填写“汇总项目分录”，“明细项目分录”。", "AttIntegMapScmNewValidator_3", "swc-hsbs-opplugin", new Object[]{});
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else if (CollectionUtils.isEmpty(sumEntry)) {
                result = false;
                String errorMsg = ResManager.loadKDString("请填写“汇总项目分录”。", "AttIntegMapScmNewValidator_1", "swc-hsbs-opplugin", new Object[]{});
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else if (CollectionUtils.isEmpty(detailEntry)) {
                result = false;
                String errorMsg = ResManager.loadKDString("请填写“明细项目分录”。", "AttIntegMapScmNewValidator_2", "swc-hsbs-opplugin", new Object[]{});
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }

        // The result is false exactly when a fatal message was added in this method.
        return result;
    }

    /**
     * 分录校验
     * 
     * @param dataEntity
     * @param attItemMap
     * @param attBizItemMap
     */
    private void checkEntryItem(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> attItemMap,
        Map<Long, DynamicObject> attBizItemMap) {

        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection sumEntry = data.getDynamicObjectCollection("sumentryentity");
        DynamicObjectCollection detailEntry = data.getDynamicObjectCollection("detailentryentity");

        // Summary and detail rows go through the same steps but apply opposite type rules.
        if (!CollectionUtils.isEmpty(sumEntry)) {
            for (DynamicObject sumData : sumEntry) {
                int seq = sumData.getInt("seq");

                // 考勤项目必填，须存在且类型符合筛选规则
                Long attItemId = sumData.getLong("sumattitem.id");
                DynamicObject attItem = attItemMap.get(attItemId);
                // Absence from the map covers both an empty item field and an item excluded by the
                // enable, status or version conditions.
                if (attItem == null) {
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，必填项“考勤项目.名称”不存在，请调整。",
                        "AttIntegMapScmNewValidator_4", "swc-hsbs-opplugin", new Object[]{}), seq), ErrorLevel.Error);
                    // Each row gets at most one message, because checking stops at the first
                    // failing rule.
                    continue;
                }
                // Summary rows reject attendance items whose itemtype is "1".
                if ("1".equals(attItem.getString("itemtype"))) {
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，必填项“考勤项目.名称”不符合字段筛选规则，请调整。",
                        "AttIntegMapScmNewValidator_5", "swc-hsbs-opplugin", new Object[]{}), seq), ErrorLevel.Error);
                    continue;
                }

                // 考勤业务项目必填，须存在且类型符合筛选规则
                Long attBizItemId = sumData.getLong("sumattbizitem.id");
                DynamicObject attBizItem = attBizItemMap.get(attBizItemId);
                if (attBizItem == null) {
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，必填项“考勤业务项目.名称”不存在，请调整。",
                        "AttIntegMapScmNewValidator_6", "swc-hsbs-opplugin", new Object[]{}), seq), ErrorLevel.Error);
                    continue;
                }
                // Summary rows reject business items whose attitemtype is "0". These row messages
                // use ErrorLevel.Error, while the org and empty-entry messages are FatalError.
                if ("0".equals(attBizItem.getString("attitemtype"))) {
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，必填项“考勤业务项目.名称”不符合字段筛选规则，请调整。",
                        "AttIntegMapScmNewValidator_7", "swc-hsbs-opplugin", new Object[]{}), seq), ErrorLevel.Error);
                }
            }
        }

        if (!CollectionUtils.isEmpty(detailEntry)) {
            for (DynamicObject detailData : detailEntry) {
                // The row's seq value is put into the messages so the user can find the row.
                int seq = detailData.getInt("seq");

                // 考勤项目必填，须存在且类型符合筛选规则
                Long attItemId = detailData.getLong("detailattitem.id");
                DynamicObject attItem = attItemMap.get(attItemId);
                if (attItem == null) {
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，必填项“考勤项目.名称”不存在，请调整。",
                        "AttIntegMapScmNewValidator_4", "swc-hsbs-opplugin", new Object[]{}), seq), ErrorLevel.Error);
                    continue;
                }
                // Detail rows reject attendance items whose itemtype is "3".
                if ("3".equals(attItem.getString("itemtype"))) {
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，必填项“考勤项目.名称”不符合字段筛选规则，请调整。",
                        "AttIntegMapScmNewValidator_5", "swc-hsbs-opplugin", new Object[]{}), seq), ErrorLevel.Error);
                    continue;
                }

                // 考勤业务项目必填，须存在且类型符合筛选规则
                Long attBizItemId = detailData.getLong("detailattbizitem.id");
                DynamicObject attBizItem = attBizItemMap.get(attBizItemId);
                if (attBizItem == null) {
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，必填项“考勤业务项目.名称”不存在，请调整。",
                        "AttIntegMapScmNewValidator_6", "swc-hsbs-opplugin", new Object[]{}), seq), ErrorLevel.Error);
                    continue;
                }
                // Detail rows reject business items whose attitemtype is "1", the reverse of the
                // summary rule.
                if ("1".equals(attBizItem.getString("attitemtype"))) {
                    this.addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行分录，必填项“考勤业务项目.名称”不符合字段筛选规则，请调整。",
                        "AttIntegMapScmNewValidator_7", "swc-hsbs-opplugin", new Object[]{}), seq), ErrorLevel.Error);
                }
            }
        }

    }

}
