/*
 * Validates tax item mapping schemes for the save, submit, audit, enable and confirm-change
 * operations, and rejects unaudit for every selected scheme. For each scheme, saveValidator runs a
 * one-scheme-per-org-and-country check (not on import) and a required-entries check. It then walks
 * the salary-to-tax and tax-to-salary entry collections with two mirrored methods. These apply
 * import filter rules, enabled-and-audited checks, org permission checks and in-form duplicate
 * tracking. Imports check duplicates through checkImportOverlap instead, comparing newly imported
 * rows with id 0 against each other and against saved rows. The permitted salary item id set is
 * queried once per org and country pair and shared by all entities in the batch, and every failure
 * is reported through addErrorMessage rather than thrown.
 */
package kd.swc.hsbs.opplugin.validator.taxmap;

import com.google.common.collect.HashBasedTable;

import java.text.MessageFormat;
import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 算发薪项目到个税项目映射方案保存校验器：<br>
 * 1.同个组织下与同个国家或地区下只允许存在一条数据<br>
 * 2.算发薪项目到个税项目分录、个税项目到算发薪项目分录为必填项不能为空<br>
 * 3.算发薪项目到个税项目分录中算发薪项目是否符合过滤条件<br>
 * 4.个税项目到算发薪项目分录中算发薪项目是否符合过滤条件<br>
 * 5.算发薪项目到个税项目分录重复数据<br>
 * 6.个税项目到算发薪项目分录重复数据<br>
 */

public class TaxItemMappingSchemeValidator extends SWCDataBaseValidator {

    /**
     * 确认变更
      **/
    private static final String CONFIRMCHANGE = "confirmchange";

    /** 个税项目：用途为提交税局的个税项目 */
    private static final Long SIT_CALTAXTYPE_SUBMITTAX = 1102850557313347584L;

    /** 个税项目：用途为税局返回的个税项目 */
    private static final Long SIT_CALTAXTYPE_TAXRETURN = 1102850747902521344L;

    @Override
    public void validate() {
        // The base validation runs before the operation key selects the checks. Save, submit,
        // audit, enable and confirm-change all go through saveValidator, which narrows the
        // permission and enabled checks to save, submit and confirm-change.
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "enable":
            case CONFIRMCHANGE:
                saveValidator(dataEntities);
                break;
            case "unaudit":
                // Every selected entity gets the same refusal message. Any operation key not
                // listed above adds no checks beyond the base validation.
                for (ExtendedDataEntity entity : dataEntities) {
                    String errorMsg = ResManager.loadKDString("不支持反审核。", "TaxItemMappingSchemeValidator_8",
                        "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, errorMsg);
                }
                break;
            default:

        }
    }

    /**
     * 校验同一组织下与同一国家/地区下只允许存在一个映射方案
     * 
     * @param entity
     */
    private void checkDataOnlyOne(ExtendedDataEntity entity) {
        DynamicObject obj = entity.getDataEntity();
        // The boid is passed to the query so that rows sharing this scheme's boid are excluded and
        // the scheme does not collide with its own records.
        Long boId = obj.getLong("boid");
        Long orgId = obj.getLong("org.id");
        Long countryId = obj.getLong("country.id");
        DynamicObjectCollection taxItemMappingInfo = getTaxItemMappingInfo(orgId, countryId, boId);
        // Only whether a match exists matters. One error is added no matter how many other schemes
        // match.
        if (taxItemMappingInfo.size() > 0) {
            String errorMsg = ResManager.loadKDString(
                "相同组织与国家/地区下已存在其他映射方案，请切换算发薪管理组织或修改已有方案。", "TaxItemMappingSchemeValidator_2",
                "swc-hsbs-opplugin", new Object[0]);
            this.addErrorMessage(entity, errorMsg);
        }
    }

    /**
     * 保存校验器：
     * 1、算发薪到个税分录和个税到算发薪分录录入
     * 2、校验导入时业务冲突数据
     * 
     * @param dataEntities
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        // 导入标识
        boolean isImport = this.getOption().containsVariable("importtype");
        // Lazily filled cache of permitted salary item ids, keyed by org id as row and country id
        // as column. If ten schemes in one batch all use org 1 and country 2, the permission query
        // runs once and all ten share the result set.
        HashBasedTable<Long, Long, Set<Long>> orgIdAndCountryIdToSalaryItemIdSet =
            HashBasedTable.create();

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject obj = entity.getDataEntity();
            DynamicObjectCollection salaryItemMapEntrys = obj.getDynamicObjectCollection("salarymapentry");
            DynamicObjectCollection taxItemMapEntrys = obj.getDynamicObjectCollection("taxmapentry");

            // 同一组织下与同一国家/地区下只允许存在一个映射方案
            if (!isImport) {
                // Uniqueness per org and country is checked only for manual operations, not when
                // the data arrives through import.
                this.checkDataOnlyOne(entity);
            }
            // These two ids are the cache key and must match the values that
            // getSalaryItemWhichHasOrgPerms filters on.
            Long orgId = obj.getLong("org.id");
            Long countryId = obj.getLong("country.id");
            // 校验薪资项目和个税项目过滤规则
            boolean isSave = "save".equals(this.getOperateKey())
                || "submit".equals(this.getOperateKey())
                || CONFIRMCHANGE.equals(this.getOperateKey());

            // 当前额orgId下所有有权限的薪资项目
            Set<Long> hasOrgPermsItemIdSet;
            // Only save, submit and confirm-change load permissions. Audit and enable get an empty
            // set, which is never consulted because each permission check is guarded by isSave.
            if (isSave) {
                hasOrgPermsItemIdSet = orgIdAndCountryIdToSalaryItemIdSet.get(orgId, countryId);
                if (hasOrgPermsItemIdSet == null) {
                    hasOrgPermsItemIdSet = this.getSalaryItemWhichHasOrgPerms(orgId, countryId);
                    // The set stored here is the same instance later entities with the same org
                    // and country read, so it must not be modified by the entry checks.
                    orgIdAndCountryIdToSalaryItemIdSet.put(orgId, countryId, hasOrgPermsItemIdSet);
                }
            } else {
                hasOrgPermsItemIdSet = new HashSet<>(0);
            }

            // 分录必填校验
            this.checkEntryMustInput(entity, salaryItemMapEntrys, taxItemMapEntrys);

            // 算发薪到个税分录校验
            this.checkSalaryItemToTaxItemEntry(entity, salaryItemMapEntrys, isImport, hasOrgPermsItemIdSet,
                isSave);

            // 个税到算发薪分录校验
            this.checkTaxItemToSalaryItemEntry(entity, taxItemMapEntrys, isImport, hasOrgPermsItemIdSet, isSave);

            // 导入校验重复数据
            if (isSave && isImport) {
                // 校验薪资到个税导入重复数据
                // 薪资到个税纳税人类型
                this.checkImportOverlap(entity, salaryItemMapEntrys, "presalaryitem.id",
                    "pretaxcategory.taxpayertype.id",
                    ResManager.loadKDString("薪酬项目到个税项目设置中，引入的薪酬项目对应的纳税人类型在导入模板中存在重复数据，请检查引入数据。",
                        "TaxItemMappingSchemeValidator_28", "swc-hsbs-opplugin", new Object[0]),
                    ResManager.loadKDString("薪酬项目到个税项目设置中，引入的薪酬项目对应的纳税人类型不能与已有数据相同，请检查引入数据。",
                        "TaxItemMappingSchemeValidator_29", "swc-hsbs-opplugin", new Object[0]));
                // 薪资到个税税目
                this.checkImportOverlap(entity, salaryItemMapEntrys, "pretaxcategory.id", "pretaxitem.id",
                    ResManager.loadKDString("薪酬项目到个税项目设置中，引入的个税种类和个税项目在导入模板中存在重复数据，请检查引入数据。",
                        "TaxItemMappingSchemeValidator_30", "swc-hsbs-opplugin", new Object[0]),
                    ResManager.loadKDString("薪酬项目到个税项目设置中，引入的个税种类和个税项目不能与已有数据完全相同，请检查引入数据。",
                        "TaxItemMappingSchemeValidator_31", "swc-hsbs-opplugin", new Object[0]));
                // 个税到薪资导入重复数据
                this.checkImportOverlap(entity, taxItemMapEntrys, "aftersalaryitem.id", "aftertaxcategory.taxpayertype.id",
                    ResManager.loadKDString("个税项目设置到薪酬项目中，引入的薪酬项目对应的纳税人类型在导入模板中存在重复数据，请检查引入数据。",
                        "TaxItemMappingSchemeValidator_32", "swc-hsbs-opplugin", new Object[0]),
                    ResManager.loadKDString("个税项目设置到薪酬项目中，引入的薪酬项目对应的纳税人类型不能与已有数据相同，请检查引入数据。",
                        "TaxItemMappingSchemeValidator_33", "swc-hsbs-opplugin", new Object[0]));
                // 个税到算发薪税目
                this.checkImportOverlap(entity, taxItemMapEntrys, "aftertaxcategory.id", "aftertaxitem.id",
                    ResManager.loadKDString("个税项目设置到薪酬项目中，引入的个税种类和个税项目在导入模板中存在重复数据，请检查引入数据。",
                        "TaxItemMappingSchemeValidator_34", "swc-hsbs-opplugin", new Object[0]),
                    ResManager.loadKDString("个税项目设置到薪酬项目中，引入的个税种类和个税项目不能与已有数据完全相同，请检查引入数据。",
                        "TaxItemMappingSchemeValidator_35", "swc-hsbs-opplugin", new Object[0]));
            }

        }
    }

    /**
     * 获取当前组织有权限的、经过过滤的薪资项目
     * 
     * @param orgId 组织id
     * @param countryId 国家id
     * @return
     */
    private Set<Long> getSalaryItemWhichHasOrgPerms(Long orgId, Long countryId) {
        // The platform base-data filter limits items to those the org may use. The item must also
        // be enabled ("1"), in status C, and have country id 0 or the scheme's country id. For
        // example, with country 5, items with country 0 or 5 pass.
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and("country", "in", new Long[] {0L, countryId});
        filter.and(useOrgFilter);
        return getSalaryItemIdSet(filter);
    }

    /**
     * 通过过滤条件获取薪资项目id集合
     * 
     * @param filter
     * @return
     */
    private Set<Long> getSalaryItemIdSet(QFilter filter) {
        // Only the id field is fetched. An empty result gives an empty set, and then every row
        // fails the permission check for this org and country.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection result =
            helper.queryOriginalCollection("id", new QFilter[] {filter});
        // Collecting into a set drops repeated ids and makes the later contains lookups constant
        // time.
        return result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 分录必填校验：算发薪到个税分录、个税到算发薪分录不能为空
     * 
     * @param entity
     * @param salaryItemMapEntrys
     * @param taxItemMapEntrys
     */
    private void checkEntryMustInput(ExtendedDataEntity entity, DynamicObjectCollection salaryItemMapEntrys,
        DynamicObjectCollection taxItemMapEntrys) {
        // Both entry collections are required. One message is added whether one or both are empty,
        // and the row checks still run afterwards over whatever rows exist.
        if (salaryItemMapEntrys.size() == 0 || taxItemMapEntrys.size() == 0) {
            String errorMsg = ResManager.loadKDString("薪酬项目到个税项目设置分录或个税项目到薪酬项目设置分录为空，不能执行操作",
                "TaxItemMappingSchemeValidator_1", "swc-hsbs-opplugin", new Object[0]);
            this.addErrorMessage(entity, errorMsg);
        }
    }

    /**
     * 校验个税项目到薪酬项目分录
     * 
     * @param entity
     * @param taxItemMapEntrys
     * @param isImport
     * @param hasOrgPermsItemIdSet
     * @param isSave
     */
    private void checkTaxItemToSalaryItemEntry(ExtendedDataEntity entity,
        DynamicObjectCollection taxItemMapEntrys, boolean isImport, Set<Long> hasOrgPermsItemIdSet,
        boolean isSave) {
        // Per-call tables that map a (salary item id, taxpayer type id) pair and a (tax category
        // id, tax item id) pair to the seq values of the rows that use them. A list holding more
        // than one seq means a duplicate.
        HashBasedTable<Long, Long, List<Integer>> taxPayerTypeSeqTable = HashBasedTable.create();
        List<Integer> taxPayerTypeSeqList = null;
        HashBasedTable<Long, Long, List<Integer>> taxItemSeqTable = HashBasedTable.create();
        List<Integer> taxItemSeqList = null;

        long countryId = entity.getDataEntity().getLong("country.id");
        String orgName = entity.getDataEntity().getString("org.name");

        // The index is 1-based and counts every row, including rows later skipped, so it gives the
        // row's position in the collection for the permission message.
        int index = 0;
        for (DynamicObject taxItemMapEntry : taxItemMapEntrys) {
            // Each row passes through the import filters, the enabled checks, the permission check
            // and then duplicate tracking. Every stage before duplicate tracking ends the row with
            // continue on its first failure, so those stages report at most one error per row.
            index++;
            // 算发薪项目id
            Long salaryItemId = taxItemMapEntry.getLong("aftersalaryitem.id");
            // The taxpayer type is read through the row's tax category, not the tax item.
            Long taxPayerTypeId = taxItemMapEntry.getLong("aftertaxcategory.taxpayertype.id");
            String salaryItemName = taxItemMapEntry.getString("aftersalaryitem.name");
            String taxItemName = taxItemMapEntry.getString("aftertaxitem.name");

            // 导入薪资项目过滤
            if (isImport) {
                // 算发薪项目：国家/地区：与 方案的国家地区 一致，只能选择本项目地区数据和所有地区数据
                if ("2".equals(taxItemMapEntry.getString("aftersalaryitem.areatype"))
                    && taxItemMapEntry.getLong("aftersalaryitem.country.id") != countryId) {
                    // The salary item's country is compared only when its areatype is "2". Other
                    // area types pass whatever their country id.
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，薪酬项目{0}的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_17", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, salaryItemName));
                    continue;
                }
                // 1.个税标签为个税结果项目 and 计算区段为税后的薪资项目
                if (!"2".equals(taxItemMapEntry.getString("aftersalaryitem.taxtag"))
                    || !"1".equals(taxItemMapEntry.getString("aftersalaryitem.calblock"))) {
                    // Result-side rows need taxtag "2" and calblock "1". Failing either one
                    // rejects the row.
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，应使用个税标签为个税结果项目且计算区段为税后的薪酬项目，薪酬项目{0}不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_18", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, salaryItemName));
                    continue;
                }

                // 2.用途:税局返回的个税项目
                if (SIT_CALTAXTYPE_TAXRETURN != taxItemMapEntry.getLong("aftertaxitem.caltaxtype.id")) {
                    // This side requires the tax-return usage id, unlike the salary-to-tax side,
                    // which requires the submit usage id.
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，应使用用途为“税局返回”的个税项目，个税项目{0}不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_19", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName));
                    continue;
                }

                // 3.國家/地區：與 方案的國家地區 一致，只能選擇本項目地區數據和所有地區數據
                if ("1".equals(taxItemMapEntry.getString("aftertaxitem.countrytype"))
                    && taxItemMapEntry.getLong("aftertaxitem.country.id") != countryId) {
                    // Here the country rule is gated by the tax item's countrytype "1", not by an
                    // areatype as for the salary item.
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，个税项目{0}的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_20", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName));
                    continue;
                }

                // 5.薪資項目與個稅項目數據類型相同
                if (taxItemMapEntry.getLong("aftersalaryitem.datatype.id") != taxItemMapEntry
                    .getLong("aftertaxitem.datatype.id")) {
                    // The data type ids of the two items must be equal, and the message names both
                    // items.
                    String errorMsg = ResManager.loadKDString("薪酬项目{0}与个税项目{1}的数据类型不一致，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_21", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity,
                        MessageFormat.format(errorMsg, salaryItemName, taxItemName));
                    continue;
                }

                // 6.個稅項目中明細行稅目種類包含個稅項目到薪酬項目導入列表中個稅種類
                DynamicObjectCollection taxCategories =
                    taxItemMapEntry.getDynamicObjectCollection("aftertaxitem.taxcategories");
                // The tax item's taxcategories entries hold the referenced category ids under
                // fbasedataid_id. The row's chosen category must be one of them: categories {7, 9}
                // accept 9 and reject 8.
                Set<Long> taxCategoryIdSet = taxCategories.stream()
                    .map(taxCategory -> taxCategory.getLong("fbasedataid_id"))
                    .collect(Collectors.toSet());
                if (!taxCategoryIdSet.contains(taxItemMapEntry.getLong("aftertaxcategory.id"))) {
                    String errorMsg = ResManager.loadKDString("个税项目到薪酬项目设置中，个税项目{0}未包含个税种类{1}，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_22", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName,
                        taxItemMapEntry.getString("aftertaxcategory.name")));
                    continue;
                }
            }

            // 保存校验
            if (isSave) {
                // 校验算发薪项目
                if (!"1".equals(taxItemMapEntry.getString("aftersalaryitem.enable"))
                    || !"C"
                    .equals(taxItemMapEntry.getString("aftersalaryitem.status"))) {
                    // A salary item fails if it is not enabled or if its status is not C. The
                    // message shows the item number.
                    String errorMsg = ResManager.loadKDString(
                        "找不到薪酬项目编码为{0}的薪酬项目，请检查该数据是否为已审核且可用的状态。",
                        "TaxItemMappingSchemeValidator_24", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg,
                        taxItemMapEntry.getString("aftersalaryitem.number")));
                    continue;
                }

                // 校验个税项目是否可用
                if (!"1".equals(taxItemMapEntry.getString("aftertaxitem.enable"))
                    || !"C"
                    .equals(taxItemMapEntry.getString("aftertaxitem.status"))) {
                    // The same enable and status rule is applied to the tax item, reporting its
                    // number.
                    String errorMsg = ResManager.loadKDString(
                        "找不到个税项目编码为{0}的个税项目，请检查该数据是否为已审核且可用的状态。",
                        "TaxItemMappingSchemeValidator_25", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg,
                        taxItemMapEntry.getString("aftertaxitem.number")));
                    continue;
                }
            }

            // 薪资项目权限校验
            if (isSave && !hasOrgPermsItemIdSet.contains(salaryItemId)) {
                // A salary item missing from the permitted set for this org and country fails the
                // row. Manual edits get a row-numbered message, so the third row reports 3, while
                // imports name the creating org instead.
                String errorMsg;
                if (!isImport) {
                    errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置：第{0}行，薪酬项目{1}不在当前算发薪管理组织权限中，请更换薪酬项目后再重新操作。",
                        "TaxItemMappingSchemeValidator_10", "swc-hsbs-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, index, salaryItemName);
                } else {
                    errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，薪酬项目{0}不在创建组织{1}权限内，不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_16", "swc-hsbs-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, salaryItemName, orgName);
                }
                this.addErrorMessage(entity, errorMsg);
                continue;
            }

            // 重复项目校验
            if (!isImport) {
                // 校验纳税人类型与薪资项目的重复性
                taxPayerTypeSeqList = taxPayerTypeSeqTable.get(salaryItemId, taxPayerTypeId);
                // The first row with a given salary item and taxpayer type starts a list with its
                // seq and reports nothing. A later match appends its seq and reports the whole
                // list: seq 2 and 5 give "[2, 5]", and a third match at seq 6 reports again with
                // "[2, 5, 6]".
                if (taxPayerTypeSeqList == null) {
                    taxPayerTypeSeqList = new ArrayList<>(10);
                    taxPayerTypeSeqList.add(taxItemMapEntry.getInt("seq"));
                    // 存在重复数据时
                } else if (taxPayerTypeSeqList.size() > 0) {
                    taxPayerTypeSeqList.add(taxItemMapEntry.getInt("seq"));
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，第{0}行薪酬项目对应的纳税人类型不能相同", "TaxItemMappingSchemeValidator_5",
                        "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity,
                        MessageFormat.format(errorMsg, String.valueOf(taxPayerTypeSeqList)));
                }
                // On repeats the same list object is stored again, so later matches keep extending
                // it. Rows rejected earlier by continue never enter these tables.
                taxPayerTypeSeqTable.put(salaryItemId, taxPayerTypeId, taxPayerTypeSeqList);

                // 校验个税种类和个税项目与算发薪项目的重复性
                Long afterTaxCategoryId = taxItemMapEntry.getLong("aftertaxcategory.id");
                Long afterTaxItemId = taxItemMapEntry.getLong("aftertaxitem.id");
                // Keyed only by tax category and tax item, so two rows mapping different salary
                // items to the same category and item still count as duplicates.
                taxItemSeqList = taxItemSeqTable.get(afterTaxCategoryId, afterTaxItemId);
                if (taxItemSeqList == null) {
                    taxItemSeqList = new ArrayList<>(10);
                    taxItemSeqList.add(taxItemMapEntry.getInt("seq"));
                    // 存在重复数据
                } else if (taxItemSeqList.size() > 0) {
                    taxItemSeqList.add(taxItemMapEntry.getInt("seq"));
                    String errorMsg = ResManager.loadKDString(
                        "个税项目到薪酬项目设置中，第{0}行个税种类和个税项目不能完全相同", "TaxItemMappingSchemeValidator_6",
                        "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity,
                        MessageFormat.format(errorMsg, String.valueOf(taxItemSeqList)));
                }
                // As with the taxpayer table, a pair seen three times produces two error messages,
                // each listing the seqs gathered so far.
                taxItemSeqTable.put(afterTaxCategoryId, afterTaxItemId, taxItemSeqList);
            }

        }
    }

    /**
     * 导入模板数据与已存在数据的业务主键重复性校验
     * 
     * @param entity
     * @param entrys
     * @param key1
     * @param key2
     * @param importDataOverlapMsg
     * @param totalDataOverlapMsg
     */
    private void checkImportOverlap(ExtendedDataEntity entity, DynamicObjectCollection entrys,
        String key1, String key2, String importDataOverlapMsg, String totalDataOverlapMsg) {
        // 存储新引入的数据
        Map<Long, Set<Long>> newMap = new HashMap<>(entrys.size());
        // 存储已有的数据
        Map<Long, Set<Long>> oldMap = new HashMap<>(entrys.size());
        // 引入是否和导入数据重复
        boolean isImportDataOverlap = false;
        // 是否和总数据重复
        boolean isTotalDataOverlap = false;
        // Rows with id 0 are treated as newly imported and the rest as already saved. For each
        // key1 value, newMap holds key2 values from new rows and oldMap holds those from saved
        // rows. For example, with rows (5, 7, new) then (5, 7, saved), the saved row finds 7 in
        // newMap[5] and sets the total flag. The same happens in the reverse order through the
        // check on new rows.
        for (DynamicObject entry : entrys) {
            // 如果重复标志均为true，跳出
            if (isImportDataOverlap && isTotalDataOverlap) {
                // Once both flags are set nothing more can change, so scanning stops early.
                break;
            }
            Long value1 = entry.getLong(key1);
            Long value2 = entry.getLong(key2);
            Set<Long> newIdSet = newMap.get(value1);
            Set<Long> oldIdSet = oldMap.get(value1);
            // Both maps get an entry for every key1 seen, so the contains checks below never meet
            // null.
            if (newIdSet == null) {
                newIdSet = new HashSet<>(16);
                newMap.put(value1, newIdSet);
            }
            if (oldIdSet == null) {
                oldIdSet = new HashSet<>(16);
                oldMap.put(value1, oldIdSet);
            }

            // 新引入数据
            if (entry.getLong("id") == 0L) {
                // Set.add returns false when the value is already present, which signals a repeat
                // among the imported rows themselves.
                if (!newIdSet.add(value2)) {
                    isImportDataOverlap = true;
                }
                if (oldIdSet.contains(value2)) {
                    isTotalDataOverlap = true;
                }
                // 已有数据
            } else {
                // Saved rows are not compared with each other; only their overlap with new rows
                // counts.
                oldIdSet.add(value2);
                if (newIdSet.contains(value2)) {
                    isTotalDataOverlap = true;
                }
            }
        }
        // Each message is added at most once per call, however many overlaps were found.
        if (isImportDataOverlap) {
            this.addErrorMessage(entity, importDataOverlapMsg);
        }
        if (isTotalDataOverlap) {
            this.addErrorMessage(entity, totalDataOverlapMsg);
        }
    }

    /**
     * 校验算发薪到个税分录
     *
     * @param entity
     * @param salaryItemMapEntrys
     * @param isImport
     * @param hasOrgPermsItemIdSet
     * @param isSave
     */
    private void checkSalaryItemToTaxItemEntry(ExtendedDataEntity entity,
        DynamicObjectCollection salaryItemMapEntrys, boolean isImport, Set<Long> hasOrgPermsItemIdSet,
        boolean isSave) {
        // Mirrors checkTaxItemToSalaryItemEntry on the source side, reading presalaryitem,
        // pretaxcategory and pretaxitem. The duplicate tables and seq lists work the same way.
        HashBasedTable<Long, Long, List<Integer>> taxPayerTypeSeqTable = HashBasedTable.create();
        List<Integer> taxPayerTypeSeqList = null;
        HashBasedTable<Long, Long, List<Integer>> taxItemSeqTable = HashBasedTable.create();
        List<Integer> taxItemSeqList = null;

        long countryId = entity.getDataEntity().getLong("country.id");
        String orgName = entity.getDataEntity().getString("org.name");

        int index = 0;
        for (DynamicObject salaryItemMapEntry : salaryItemMapEntrys) {
            index++;
            // 算发薪项目id
            Long salaryItemId = salaryItemMapEntry.getLong("presalaryitem.id");
            Long taxPayerTypeId = salaryItemMapEntry.getLong("pretaxcategory.taxpayertype.id");
            String salaryItemName = salaryItemMapEntry.getString("presalaryitem.name");
            String taxItemName = salaryItemMapEntry.getString("pretaxitem.name");
            // 导入薪资项目过滤
            if (isImport) {
                // 算发薪项目：国家/地区：与 方案的国家地区 一致，只能选择本项目地区数据和所有地区数据
                if ("2".equals(salaryItemMapEntry.getString("presalaryitem.areatype"))
                    && salaryItemMapEntry.getLong("presalaryitem.country.id") != countryId) {
                    // As on the result side, the salary item's country is compared only when its
                    // areatype is "2".
                    String errorMsg = ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，薪酬项目{0}的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_12", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, salaryItemName));
                    continue;
                }

                // 1.个税标签为个税源项目 and 计算区段为税前的薪资项目
                if (!"1".equals(salaryItemMapEntry.getString("presalaryitem.taxtag"))
                    || !"0".equals(salaryItemMapEntry.getString("presalaryitem.calblock"))) {
                    // Source-side rows need taxtag "1" and calblock "0", the opposite pairing from
                    // the tax-to-salary side.
                    String errorMsg = ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，应使用个税标签为个税源项目且计算区段为税前的薪酬项目，薪酬项目{0}不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_13", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, salaryItemName));
                    continue;
                }

                // 2.用途:提交税局
                if (SIT_CALTAXTYPE_SUBMITTAX != salaryItemMapEntry.getLong("pretaxitem.caltaxtype.id")) {
                    // The tax item's caltaxtype id must equal the submit usage constant.
                    String errorMsg = ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，应使用用途为“提交税局”的个税项目，个税项目{0}不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_14", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName));
                    continue;
                }

                // 3.國家/地區：與 方案的國家地區 一致，只能選擇本項目地區數據和所有地區數據
                if ("1".equals(salaryItemMapEntry.getString("pretaxitem.countrytype"))
                    && salaryItemMapEntry.getLong("pretaxitem.country.id") != countryId) {
                    // The tax item country rule applies only when its countrytype is "1".
                    String errorMsg = ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，个税项目{0}的国家/地区与映射方案的国家/地区不一致，不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_15", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName));
                    continue;
                }

                // 5.薪資項目與個稅項目數據類型相同
                if (salaryItemMapEntry.getLong("presalaryitem.datatype.id") != salaryItemMapEntry
                    .getLong("pretaxitem.datatype.id")) {
                    // This uses the same message key, TaxItemMappingSchemeValidator_21, as the
                    // other direction, so both sides show identical text for a data type mismatch.
                    String errorMsg = ResManager.loadKDString("薪酬项目{0}与个税项目{1}的数据类型不一致，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_21", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity,
                        MessageFormat.format(errorMsg, salaryItemName, taxItemName));
                    continue;
                }

                // 6.个税项目中明细行税目种类包含薪酬项目到个税项目导入列表中个税种类
                DynamicObjectCollection taxCategories =
                    salaryItemMapEntry.getDynamicObjectCollection("pretaxitem.taxcategories");
                // The chosen pretaxcategory must appear among the tax item's category references,
                // read from fbasedataid_id.
                Set<Long> taxCategoryIdSet = taxCategories.stream()
                    .map(taxCategory -> taxCategory.getLong("fbasedataid_id"))
                    .collect(Collectors.toSet());
                if (!taxCategoryIdSet.contains(salaryItemMapEntry.getLong("pretaxcategory.id"))) {
                    String errorMsg = ResManager.loadKDString("薪酬项目到个税项目设置中，个税项目{0}未包含个税种类{1}，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_23", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg, taxItemName,
                        salaryItemMapEntry.getString("pretaxcategory.name")));
                    continue;
                }
            }

            // 保存校验
            if (isSave) {
                // 校验算发薪项目
                if (!"1".equals(salaryItemMapEntry.getString("presalaryitem.enable"))
                    || !"C"
                    .equals(salaryItemMapEntry.getString("presalaryitem.status"))) {
                    // A disabled or not-yet-audited salary item ends the row here, before the
                    // permission and duplicate stages.
                    String errorMsg = ResManager.loadKDString(
                        "找不到薪酬项目编码为{0}的薪酬项目，请检查该数据是否为已审核且可用的状态。",
                        "TaxItemMappingSchemeValidator_24", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg,
                        salaryItemMapEntry.getString("presalaryitem.number")));
                    continue;
                }

                // 校验个税项目是否可用
                if (!"1".equals(salaryItemMapEntry.getString("pretaxitem.enable"))
                    || !"C"
                    .equals(salaryItemMapEntry.getString("pretaxitem.status"))) {
                    String errorMsg = ResManager.loadKDString(
                        "找不到个税项目编码为{0}的个税项目，请检查该数据是否为已审核且可用的状态。",
                        "TaxItemMappingSchemeValidator_25", "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity, MessageFormat.format(errorMsg,
                        salaryItemMapEntry.getString("pretaxitem.number")));
                }

            }

            // 薪资项目权限校验
            if (isSave && !hasOrgPermsItemIdSet.contains(salaryItemId)) {
                String errorMsg;
                if (!isImport) {
                    // Manual edits report the 1-based row index. Imports report the scheme's org
                    // name with message key 11.
                    errorMsg = ResManager.loadKDString(
                        "薪酬项目到个税项目设置：第{0}行，薪酬项目{1}不在当前算发薪管理组织权限中，请更换薪酬项目后再重新操作。",
                        "TaxItemMappingSchemeValidator_9", "swc-hsbs-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, index, salaryItemName);
                } else {
                    errorMsg = ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，薪酬项目{0}不在创建组织{1}权限内，不符合过滤条件，请重新检查后再引入数据。",
                        "TaxItemMappingSchemeValidator_11", "swc-hsbs-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, salaryItemName, orgName);
                }
                this.addErrorMessage(entity, errorMsg);
                continue;
            }

            // 重复项目校验
            if (!isImport) {
                // 校验纳税人类型与薪资项目的重复性
                taxPayerTypeSeqList = taxPayerTypeSeqTable.get(salaryItemId, taxPayerTypeId);
                // Same seq-list rule as the other direction: the second row with this salary item
                // and taxpayer type reports both seqs, and each further match reports the growing
                // list.
                if (taxPayerTypeSeqList == null) {
                    taxPayerTypeSeqList = new ArrayList<>(10);
                    taxPayerTypeSeqList.add(salaryItemMapEntry.getInt("seq"));
                    // 存在重复数据时
                } else if (taxPayerTypeSeqList.size() > 0) {
                    taxPayerTypeSeqList.add(salaryItemMapEntry.getInt("seq"));
                    String errorMsg = ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，第{0}行薪酬项目对应的纳税人类型不能相同", "TaxItemMappingSchemeValidator_3",
                        "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity,
                        MessageFormat.format(errorMsg, String.valueOf(taxPayerTypeSeqList)));
                }
                taxPayerTypeSeqTable.put(salaryItemId, taxPayerTypeId, taxPayerTypeSeqList);

                // 校验个税种类和个税项目与算发薪项目的重复性
                Long preTaxCategoryId = salaryItemMapEntry.getLong("pretaxcategory.id");
                Long preTaxItemId = salaryItemMapEntry.getLong("pretaxitem.id");
                // A tax category and tax item pair repeated on this side is reported with every
                // seq collected for it, regardless of which salary items the rows map.
                taxItemSeqList = taxItemSeqTable.get(preTaxCategoryId, preTaxItemId);
                if (taxItemSeqList == null) {
                    taxItemSeqList = new ArrayList<>(10);
                    taxItemSeqList.add(salaryItemMapEntry.getInt("seq"));
                    // 存在重复数据
                } else if (taxItemSeqList.size() > 0) {
                    taxItemSeqList.add(salaryItemMapEntry.getInt("seq"));
                    String errorMsg = ResManager.loadKDString(
                        "薪酬项目到个税项目设置中，第{0}行个税种类和个税项目不能完全相同", "TaxItemMappingSchemeValidator_4",
                        "swc-hsbs-opplugin", new Object[0]);
                    this.addErrorMessage(entity,
                        MessageFormat.format(errorMsg, String.valueOf(taxItemSeqList)));
                }
                taxItemSeqTable.put(preTaxCategoryId, preTaxItemId, taxItemSeqList);
            }
        }
    }

    /**
     * 以组织id、国家id和是否可用为条件，获取是否有含有相同组织与国家且可用的个税项目映射方案
     * 
     * @param orgId
     * @param countryId
     * @param boId
     * @return
     */
    private DynamicObjectCollection getTaxItemMappingInfo(Long orgId, Long countryId, Long boId) {
        // Only the ids of schemes with the same org and country are fetched. Rows carrying this
        // scheme's boid are left out, and the history helper narrows the filter before the enable
        // condition is added.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("country", "=", countryId);
        // 排除当前数据
        filter.and("boid", "!=", boId);
        // 历史日期筛选
        BaseDataHisHelper.addHisCurrFilter(filter);
        // Disabled schemes do not block a new one, so only enabled schemes count toward the
        // one-per-org-and-country rule.
        filter.and(new QFilter("enable", "=", "1"));
        return helper.queryOriginalCollection("id", new QFilter[] {filter});
    }

}
