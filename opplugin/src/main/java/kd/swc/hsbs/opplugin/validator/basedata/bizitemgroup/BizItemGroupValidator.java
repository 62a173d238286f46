/*
 * Checks business data templates (hsbs_bizitemgroup records) before save, submit, audit and
 * enable, and attaches every failure to the record through addMessage. validate picks the checks
 * by operation key: save and submit share the entry-count, duplicate, cycle and value/date range
 * checks, and both run the currency-fill rules. Save also checks organization permission and
 * whether period types and items are available, and submit requires a view style. Audit and enable
 * only recheck that submit ranges fit inside each item's own range. The option variable "save"
 * equal to "true" skips the permission and currency checks, and it turns off the import mode that
 * changes how range messages are worded.
 */
package kd.swc.hsbs.opplugin.validator.basedata.bizitemgroup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.common.enums.DataTypeEnum;
import kd.swc.hsbs.service.BizItemGroupService;

/**
 * 业务数据模板校验器
 **/
public class BizItemGroupValidator extends SWCDataBaseValidator {

    /**
     * 业务数据模板，业务项目最多100个
     */
    public static int BIZITEM_MAX_NUMBER = 100;

    /**
     * Runs the base class checks first, then adds template-specific messages for the four known
     * operation keys; any other key adds nothing here.
     */
    @Override
    public void validate() {
        super.validate();
        switch (getOperateKey()) {
            case "save":
                // The checks do not stop each other: a record that fails the entry-count check
                // still goes through the range and currency checks, so one record can collect
                // messages from several methods.
                saveOrSubmitCheck();
                // Save passes false and submit passes true; submitValueAndDateCheck uses this flag
                // to decide whether the batch runs in import mode.
                submitValueAndDateCheck(false);
                checkImportData();
                currencyValidator();
                break;
            case "submit":
                saveOrSubmitCheck();
                submitValueAndDateCheck(true);
                importAndViewStyleCheck();
                currencyValidator();
                break;
            case "audit":
            case "enable":
                // Audit and enable share one path that only returns pass/fail per row, so these
                // operations report at most one range message per record.
                auditAndEnableCheck();
                break;
            default:
                break;
        }

    }

    /**
     * Skipped when the "save" variable is "true". Otherwise it builds the set of creating
     * organizations the user may act on, loads the ids of enabled period types and business items
     * visible to those organizations, and then checks each record against them in a fixed order:
     * organization, period type, then each entry's item.
     */
    private void checkImportData() {
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        if (SWCStringUtils.equals(isSave, Boolean.TRUE.toString())) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The result gives either all-organization permission or an explicit list; the list is
        // only consulted when hasAllOrgPerm is false.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                "29", "/UHLXNRR9KPZ",
                "hsbs_bizitemgroup", "47150e89000000ac");
        boolean hasAllOrg = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIdList = hasPermOrgResult.getHasPermOrgs();
        Set<Long> allOrgSet = new HashSet<>(allOrgIdList);
        // orgIdSet is one union for the whole batch, so the period type and item lookups below are
        // shared by all records. A period type visible under any permitted organization in the
        // batch passes for every record in it.
        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizItemGroupObj = dataEntity.getDataEntity();
            DynamicObject orgObj = bizItemGroupObj.getDynamicObject("createorg");
            Long orgId = orgObj.getLong("id");
            if (hasAllOrg) {
                orgIdSet.add(orgId);
            } else {
                if (allOrgSet.contains(orgId)) {
                    orgIdSet.add(orgId);
                }
            }
        }

        // The same status/enable filter is reused for both the period type and the business item
        // queries.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        // A null filter from getBaseDataFilter means no organization restriction is added, and
        // only qFilter is applied in the else branch.
        QFilter periodFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                "hsbs_calperiodtype", new ArrayList<>(orgIdSet), true);
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        DynamicObjectCollection periodColl = null;
        if (periodFilter != null) {
            periodColl = periodHelper.queryOriginalCollection("id",
                    new QFilter[]{qFilter, periodFilter});
        } else {
            periodColl = periodHelper.queryOriginalCollection("id", new QFilter[]{qFilter});
        }
        Set<Long> periodIdSet = new HashSet<>(16);
        if (periodColl != null) {
            for (DynamicObject periodObj : periodColl) {
                periodIdSet.add(periodObj.getLong("id"));
            }
        }

        QFilter bizItemFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem",
                new ArrayList<>(orgIdSet), true);
        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObjectCollection bizItemColl = null;
        if (bizItemFilter != null) {
            bizItemColl = bizItemHelper.queryOriginalCollection("id",
                    new QFilter[]{qFilter, bizItemFilter});
        } else {
            bizItemColl = bizItemHelper.queryOriginalCollection("id", new QFilter[]{qFilter});
        }
        Set<Long> bizItemIdSet = new HashSet<>(16);
        if (bizItemColl != null) {
            for (DynamicObject bizItemObj : bizItemColl) {
                bizItemIdSet.add(bizItemObj.getLong("id"));
            }
        }

        // Second pass over the same records. A missing organization permission or an unavailable
        // period type ends that record's checks through continue, so its entries are not examined.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizItemGroupObj = dataEntity.getDataEntity();
            DynamicObject orgObj = bizItemGroupObj.getDynamicObject("createorg");
            Long orgId = orgObj.getLong("id");
            if (!orgIdSet.contains(orgId)) {
                String errorMsg = ResManager.loadKDString("用户没有该算发薪管理组织权限。",
                        "BizItemGroupValidator_22", "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                continue;
            }
            DynamicObject periodObj = bizItemGroupObj.getDynamicObject("calperiodtype");
            Long periodId = periodObj.getLong("id");
            if (!periodIdSet.contains(periodId)) {
                String errorMsg = ResManager.loadKDString("期间类型在该算发薪管理组织下不可用。",
                        "BizItemGroupValidator_23", "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                continue;
            }
            // A template with no entries passes once the organization and period type checks
            // succeed.
            DynamicObjectCollection bizItemEntryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
            if (bizItemEntryColl == null || bizItemEntryColl.size() == 0) {
                continue;
            }
            for (DynamicObject bizItemEntryObj : bizItemEntryColl) {
                DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
                Long bizItemId = bizItemObj.getLong("id");
                if (!bizItemIdSet.contains(bizItemId)) {
                    String errorMsg = ResManager.loadKDString("业务项目在该算发薪管理组织下不可用。",
                            "BizItemGroupValidator_25", "swc-hsbs-opplugin", new Object[0]);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    // An unavailable item skips only its own extended-property check; the loop
                    // moves on to the next entry, so one record may collect several item messages.
                    continue;
                }
                // Only items that are already available reach this point, so an item with extended
                // properties is rejected only after it passes the availability test.
                boolean isextprop = bizItemObj.getBoolean("isextprop");
                if (isextprop) {
                    String errorMsg = ResManager.loadKDString("暂不支持添加带扩展属性的业务项目。",
                            "BizItemGroupValidator_24", "swc-hsbs-opplugin", new Object[0]);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            }
        }
    }

    /**
     * Called only on submit: each record with an empty modeltype gets one fatal message, and
     * records are checked independently.
     */
    private void importAndViewStyleCheck() {
        DynamicObject data = null;
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            data = dataEntity.getDataEntity();
            String modelType = data.getString("modeltype");
            if (SWCStringUtils.isEmpty(modelType)) {
                String errorMsg = ResManager.loadKDString("请先完成业务数据样式设置后再提交和启用。",
                        "BizItemGroupValidator_19", "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }

    /**
     * For each record, walks entries in order and tests numeric items with
     * auditSubmitMaxAndMinValueCheck and date items with auditSubmitStartAndEndDateCheck; other
     * types are not checked. The first failing row adds one shared message without a row number,
     * and break stops the rest of that record's entries.
     */
    private void auditAndEnableCheck() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = data.getDynamicObjectCollection("entryentity");
            for (int index = 0; index < entryColl.size(); index++) {
                DynamicObject entryObj = entryColl.get(index);
                DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(bizItemObj)) {
                    continue;
                }
                // Reads the item's data type id through the datatype reference path, so the item
                // row must carry that reference loaded.
                Long dataTypeId = bizItemObj.getLong("datatype.id");

                // 1010：数值类型；1050：日期类型
                if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
                    boolean submitValCheck = this.auditSubmitMaxAndMinValueCheck(entryObj, bizItemObj);
                    if (!submitValCheck) {
                        String errorMsg = ResManager.loadKDString(
                                "业务数据模板中的提报最大/最小输入值，提报最早/最晚日期与业务项目的值范围冲突（大于业务项目的值范围），请编辑调整。",
                                "BizItemGroupValidator_37", "swc-hsbs-opplugin", new Object[0]);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        break;
                    }
                } else {
                    if (dataTypeId == DataTypeEnum.DATE.getCode()) {
                        boolean submitDateCheck = this.auditSubmitStartAndEndDateCheck(entryObj, bizItemObj);
                        if (!submitDateCheck) {
                            String errorMsg = ResManager.loadKDString(
                                    "业务数据模板中的提报最大/最小输入值，提报最早/最晚日期与业务项目的值范围冲突（大于业务项目的值范围），请编辑调整。",
                                    "BizItemGroupValidator_37", "swc-hsbs-opplugin", new Object[0]);
                            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 提报最大/最小输入值，提报最早/最晚日期校验
     *
     * @param isSubmit 提交和启用
     */
    private void submitValueAndDateCheck(boolean isSubmit) {
        // import mode is true only when the "save" variable is not "true" and the operation is
        // save. For example, submit gives false, save with "save"="true" gives false, and save
        // without that variable gives true.
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        boolean isImport = true;
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            isImport = false;
        } else {
            if (isSubmit) {
                isImport = false;
            }
        }
        // Each entry is routed by its item's data type. Numeric and date items always get range
        // checks, and other types are checked for stray submit values only in import mode. The
        // zero-based index is passed on so the row prefix can show a one-based row number.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entryColl = data.getDynamicObjectCollection("entryentity");
            for (int index = 0; index < entryColl.size(); index++) {
                DynamicObject entryObj = entryColl.get(index);
                DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(bizItemObj)) {
                    continue;
                }
                Long dataTypeId = bizItemObj.getLong("datatype.id");

                // 1010：数值类型；1050：日期类型
                if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
                    this.submitMaxAndMinValueCheck(dataEntity, entryObj, bizItemObj, index, isImport);
                } else {
                    if (dataTypeId == DataTypeEnum.DATE.getCode()) {
                        this.submitStartAndEndDateCheck(dataEntity, entryObj, bizItemObj, index, isImport);
                    } else {
                        if (isImport) {
                            this.otherDataTypeCheck(dataEntity, entryObj);
                        }
                    }
                }
            }
        }
    }

    /**
     * Boolean form used by audit/enable: it tests the order of the two submit dates, then that
     * each submit date lies within the item's earliest/last range. It returns false at the first
     * failure, so later tests are not run.
     */
    private boolean auditSubmitStartAndEndDateCheck(DynamicObject entryObj, DynamicObject bizItemObj) {
        BizItemGroupService service = new BizItemGroupService();
        Date submitStartDate = entryObj.getDate("submitstartdate");
        Date submitEndDate = entryObj.getDate("submitenddate");
        Date earliestDate = bizItemObj.getDate("earliestdate");
        Date lastDate = bizItemObj.getDate("lastdate");

        // 提报最早日期小于等于提报最晚日期
        boolean dateCheck = service.checkSubmitStartAndEndDate(submitStartDate, submitEndDate);
        if (!dateCheck) {
            return false;
        }
        // 提报最早日期在项目最早、最晚日期范围内
        dateCheck = service.checkSubmitDateRange(earliestDate, lastDate, submitStartDate);
        if (!dateCheck) {
            return false;
        }
        // 提报最晚日期在项目最早、最晚日期范围内
        dateCheck = service.checkSubmitDateRange(earliestDate, lastDate, submitEndDate);
        if (!dateCheck) {
            return false;
        }
        return true;
    }

    /**
     * Same three date tests as the audit version, but it never stops early: each failed test adds
     * its own fatal message. Outside import mode each message is prefixed with the row label, for
     * example index 2 yields row 3.
     */
    private void submitStartAndEndDateCheck(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject bizItemObj,
                                            int index, boolean isImport) {
        String preErrorMsg = MessageFormat.format(ResManager.loadKDString("“业务项目构成”第{0}行：", "BizItemGroupValidator_30",
                "swc-hsbs-opplugin", new Object[0]), index + 1);
        BizItemGroupService service = new BizItemGroupService();
        Date submitStartDate = entryObj.getDate("submitstartdate");
        Date submitEndDate = entryObj.getDate("submitenddate");

        // 提报最早日期小于等于提报最晚日期
        boolean dateCheck = service.checkSubmitStartAndEndDate(submitStartDate, submitEndDate);
        if (!dateCheck) {
            String errorMsg = ResManager.loadKDString("提报最晚日期需大于等于提报最早日期。",
                    "BizItemGroupValidator_34", "swc-hsbs-opplugin", new Object[0]);
            if (isImport) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else {
                this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
            }
        }

        Date earliestDate = bizItemObj.getDate("earliestdate");
        Date lastDate = bizItemObj.getDate("lastdate");

        // 提报最早日期在项目最早、最晚日期范围内
        dateCheck = service.checkSubmitDateRange(earliestDate, lastDate, submitStartDate);
        if (!dateCheck) {
            String errorMsgStr = ResManager.loadKDString("提报最早日期需在项目最早、最晚日期范围内：{0}~{1}。",
                    "BizItemGroupValidator_35", "swc-hsbs-opplugin", new Object[0]);
            // A missing item bound is shown as a single blank character, and a present one is
            // formatted as yyyy-MM-dd, so the message can read "{blank}~2024-12-31"-style with one
            // side empty.
            String errorMsg = MessageFormat.format(errorMsgStr, (earliestDate == null ? ' ' :
                    SWCDateTimeUtils.format(earliestDate, "yyyy-MM-dd")), (lastDate == null ? ' ' : SWCDateTimeUtils.format(lastDate, "yyyy-MM-dd")));
            if (isImport) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else {
                this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
            }
        }
        // 提报最晚日期在项目最早、最晚日期范围内
        dateCheck = service.checkSubmitDateRange(earliestDate, lastDate, submitEndDate);
        if (!dateCheck) {
            String errorMsgStr = ResManager.loadKDString("提报最晚日期需在项目最早、最晚日期范围内：{0}~{1}。",
                    "BizItemGroupValidator_36", "swc-hsbs-opplugin", new Object[0]);
            String errorMsg = MessageFormat.format(errorMsgStr, (earliestDate == null ? ' ' :
                    SWCDateTimeUtils.format(earliestDate, "yyyy-MM-dd")), (lastDate == null ? ' ' : SWCDateTimeUtils.format(lastDate, "yyyy-MM-dd")));
            if (isImport) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else {
                this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
            }
        }
    }

    /**
     * Boolean form used by audit/enable for numeric items. It tests that the submit minimum does
     * not exceed the submit maximum, then that each submit value lies within the item's
     * minimum/maximum, and it returns false at the first failure.
     */
    private boolean auditSubmitMaxAndMinValueCheck(DynamicObject entryObj, DynamicObject bizItemObj) {
        BizItemGroupService service = new BizItemGroupService();
        BigDecimal submitMinVal = entryObj.getBigDecimal("submitminvalue");
        BigDecimal submitMaxVal = entryObj.getBigDecimal("submitmaxvalue");
        String isMinValNull = bizItemObj.getString("isminvalnull");
        String isMaxValNull = bizItemObj.getString("ismaxvalnull");
        BigDecimal itemMinVal = null;
        // When the item flags its minimum as null ("1"), the stored minvalue is ignored and null
        // is passed as that bound to the service; the maximum below follows the same rule.
        if (!SWCStringUtils.equals(isMinValNull, "1")) {
            itemMinVal = bizItemObj.getBigDecimal("minvalue");
        }
        BigDecimal itemMaxVal = null;
        if (!SWCStringUtils.equals(isMaxValNull, "1")) {
            itemMaxVal = bizItemObj.getBigDecimal("maxvalue");
        }

        //  提报最大输入值大于等于提报最小输入值
        boolean maxAndMinCheck = service.checkSubmitMaxAndMinVal(submitMinVal, submitMaxVal);
        if (!maxAndMinCheck) {
            return false;
        }
        //  提报最小输入值范围需在项目最大、最小值范围内
        maxAndMinCheck = service.checkSubmitValueRange(itemMinVal, itemMaxVal, submitMinVal);
        if (!maxAndMinCheck) {
            return false;
        }
        //  提报最大输入值范围需在项目最大、最小值范围内
        maxAndMinCheck = service.checkSubmitValueRange(itemMinVal, itemMaxVal, submitMaxVal);
        if (!maxAndMinCheck) {
            return false;
        }
        return true;
    }

    /**
     * Runs only in import mode for items that are neither numeric nor date. It adds a fatal
     * message if either submit value is filled and another if either submit date is filled, so one
     * row can add two messages.
     */
    private void otherDataTypeCheck(ExtendedDataEntity dataEntity, DynamicObject entryObj) {
        BigDecimal submitMinVal = entryObj.getBigDecimal("submitminvalue");
        BigDecimal submitMaxVal = entryObj.getBigDecimal("submitmaxvalue");
        if (submitMinVal != null || submitMaxVal != null) {
            String errorMsg = ResManager.loadKDString("业务项目为非数值类型，请勿填写提报最大/最小输入值。",
                    "BizItemGroupValidator_40", "swc-hsbs-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }
        Date submitStartDate = entryObj.getDate("submitstartdate");
        Date submitEndDate = entryObj.getDate("submitenddate");
        if (submitStartDate != null || submitEndDate != null) {
            String errorMsg = ResManager.loadKDString("业务项目为非日期类型，请勿填写提报最早/最晚日期。",
                    "BizItemGroupValidator_41", "swc-hsbs-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }
    }

    /**
     * Numeric-item range checks with messages. scalelimit is parsed with Integer.parseInt, which
     * throws NumberFormatException when the item's value is null or not an integer string. Unlike
     * the audit form, every failed test adds a message and later tests still run.
     */
    private void submitMaxAndMinValueCheck(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject bizItemObj,
                                           int index, boolean isImport) {
        String preErrorMsg = MessageFormat.format(ResManager.loadKDString("“业务项目构成”第{0}行：", "BizItemGroupValidator_30",
                "swc-hsbs-opplugin", new Object[0]), index + 1);
        BizItemGroupService service = new BizItemGroupService();
        String scaleLimit = bizItemObj.getString("scalelimit");
        int scale = Integer.parseInt(scaleLimit);
        BigDecimal submitMinVal = entryObj.getBigDecimal("submitminvalue");
        BigDecimal submitMaxVal = entryObj.getBigDecimal("submitmaxvalue");
        // Decimal places are checked only in import mode. The value is stripped of trailing zeros
        // and written without exponent, and then the digits after the point are counted. With
        // scale 2, 12.3400 becomes "12.34", which has 2 digits and passes, while 12.345 has 3 and
        // fails; 100 has no point and always passes.
        if (isImport) {
            if (submitMinVal != null) {
                String submitMinValStr = submitMinVal.stripTrailingZeros().toPlainString();
                if (submitMinValStr.indexOf('.') != -1) {
                    String minValScale = submitMinValStr.substring(submitMinValStr.indexOf('.') + 1, submitMinValStr.length());
                    if (minValScale.length() > scale) {
                        String errorMsg = ResManager.loadKDString("提报最小输入值不符合小数位数限制。",
                                "BizItemGroupValidator_38", "swc-hsbs-opplugin", new Object[0]);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    }
                }
            }
            if (submitMaxVal != null) {
                String submitMaxValStr = submitMaxVal.stripTrailingZeros().toPlainString();
                if (submitMaxValStr.indexOf('.') != -1) {
                    String maxValScale = submitMaxValStr.substring(submitMaxValStr.indexOf('.') + 1, submitMaxValStr.length());
                    if (maxValScale.length() > scale) {
                        String errorMsg = ResManager.loadKDString("提报最大输入值不符合小数位数限制。",
                                "BizItemGroupValidator_39", "swc-hsbs-opplugin", new Object[0]);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    }
                }
            }
        }

        //  提报最大输入值大于等于提报最小输入值
        boolean maxAndMinCheck = service.checkSubmitMaxAndMinVal(submitMinVal, submitMaxVal);
        if (!maxAndMinCheck) {
            String errorMsg = ResManager.loadKDString("提报最大输入值需大于等于提报最小输入值。",
                    "BizItemGroupValidator_31", "swc-hsbs-opplugin", new Object[0]);
            if (isImport) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else {
                this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
            }
        }

        // Same null-flag handling as the audit form: a bound flagged "1" is replaced by null
        // before the range tests.
        String isMinValNull = bizItemObj.getString("isminvalnull");
        String isMaxValNull = bizItemObj.getString("ismaxvalnull");
        BigDecimal itemMinVal = null;
        if (!SWCStringUtils.equals(isMinValNull, "1")) {
            itemMinVal = bizItemObj.getBigDecimal("minvalue");
        }
        BigDecimal itemMaxVal = null;
        if (!SWCStringUtils.equals(isMaxValNull, "1")) {
            itemMaxVal = bizItemObj.getBigDecimal("maxvalue");
        }
        //  提报最小输入值范围需在项目最大、最小值范围内
        maxAndMinCheck = service.checkSubmitValueRange(itemMinVal, itemMaxVal, submitMinVal);
        if (!maxAndMinCheck) {
            String errorMsgStr = ResManager.loadKDString("提报最小输入值范围需在项目最大、最小值范围内：{0}~{1}。",
                    "BizItemGroupValidator_32", "swc-hsbs-opplugin", new Object[0]);
            // Rounding is half up, so with scale 2 an item bound of 1.005 is shown as "1.01". A null
            // bound, including one dropped because isminvalnull or ismaxvalnull is "1", is shown as a
            // single blank character.
            String errorMsg = MessageFormat.format(errorMsgStr, (itemMinVal == null ? ' ' : itemMinVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()),
                    (itemMaxVal == null ? ' ' : itemMaxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
            if (isImport) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else {
                this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
            }
        }
        //  提报最大输入值范围需在项目最大、最小值范围内
        maxAndMinCheck = service.checkSubmitValueRange(itemMinVal, itemMaxVal, submitMaxVal);
        // Tests the submit maximum against the same item bounds, and its message shows the bounds
        // with the same formatting as the minimum's message.
        if (!maxAndMinCheck) {
            String errorMsgStr = ResManager.loadKDString("提报最大输入值范围需在项目最大、最小值范围内：{0}~{1}。",
                    "BizItemGroupValidator_33", "swc-hsbs-opplugin", new Object[0]);
            String errorMsg = MessageFormat.format(errorMsgStr, (itemMinVal == null ? ' ' : itemMinVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()),
                    (itemMaxVal == null ? ' ' : itemMaxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString()));
            if (isImport) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            } else {
                this.addMessage(dataEntity, preErrorMsg + errorMsg, ErrorLevel.FatalError);
            }
        }
    }

    /**
     * Runs on save and submit for each record. A template with more than BIZITEM_MAX_NUMBER
     * entries gets one message and skips the remaining checks. Otherwise it flags duplicate items,
     * forbids mixing item cycle values, and forbids cycle items with modeltype "2".
     */
    private void saveOrSubmitCheck() {
        DynamicObject data = null;
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            data = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
            // With 101 entries the limit of 100 is exceeded, the message is formatted with 100,
            // and continue skips the duplicate and cycle checks for that record.
            if (entryEntity != null && entryEntity.size() > BIZITEM_MAX_NUMBER) {
                String errorMsg = ResManager.loadKDString("业务项目个数不能超过{0}个。", "BizItemGroupValidator_21",
                        "swc-hsbs-opplugin", new Object[0]);
                this.addMessage(dataEntity, MessageFormat.format(errorMsg, BIZITEM_MAX_NUMBER),
                        ErrorLevel.FatalError);
                continue;
            }
            // Both sets are created fresh per record, so duplicates and cycle mixes are only
            // detected within one template.
            Set<String> bizItemNumberSet = new HashSet<>(16);
            Set<String> isCycleSet = new HashSet<>(2);
            if (!SWCListUtils.isEmpty(entryEntity)) {
                for (DynamicObject entry : entryEntity) {
                    this.checkInputValue(dataEntity, entry, bizItemNumberSet);
                    String bizitemCycle = entry.getString("bizitem.cycle");
                    isCycleSet.add(bizitemCycle);
                }
            }
            // Two distinct cycle strings across the entries mean the template mixes item kinds; a
            // single value, or no entries, passes.
            if (isCycleSet.size() == 2) {
                this.addMessage(dataEntity, ResManager.loadKDString("一个业务数据模板请勿同时包含循环/非循环的业务项目。",
                        "BizItemGroupValidator_18", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }

            DynamicObjectCollection entryColl = data.getDynamicObjectCollection("entryentity");
            String modelType = data.getString("modeltype");
            boolean isContainsCycle = false;
            // Second pass over the same entries: the first item with cycle "1" is enough, so the
            // loop breaks there.
            for (DynamicObject entryObj : entryColl) {
                DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(bizItemObj)) {
                    continue;
                }
                String cycle = bizItemObj.getString("cycle");
                if (SWCStringUtils.equals(cycle, "1")) {
                    isContainsCycle = true;
                    break;
                }
            }
            // Only the combination of a cycle item and modeltype "2" is rejected; a cycle item
            // with an empty modeltype passes this check.
            if (isContainsCycle && SWCStringUtils.equals(modelType, "2")) {
                this.addMessage(dataEntity, ResManager.loadKDString("含循环项的业务数据模板的“引入查看样式”需设置为“纵表”。",
                        "BizItemGroupValidator_29", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }
    }

    /**
     * Skipped when the "save" variable is "true". Otherwise each record's currency fill type and
     * system fill currency are checked against each other, and then the system currency is checked
     * against every amount-type item's allowed currencies.
     */
    private void currencyValidator() {
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        if (SWCStringUtils.equals(isSave, Boolean.TRUE.toString())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bizItemGroupObj = dataEntity.getDataEntity();
            String currencyfilltype = bizItemGroupObj.getString("currencyfilltype");
            // An empty fill type is written back as "1" on the record itself, so the saved data
            // carries the default and the rules below see "1".
            if (SWCStringUtils.isEmpty(currencyfilltype)) {
                currencyfilltype = "1";
                bizItemGroupObj.set("currencyfilltype", currencyfilltype);
            }

            DynamicObject currencyObj = bizItemGroupObj.getDynamicObject("sysfillcurrency");
            // Any fill type other than "2" must leave the system currency empty; a record that
            // breaks this rule gets one message and no item check.
            if (!SWCStringUtils.equals(currencyfilltype, "2") && !SWCObjectUtils.isEmpty(currencyObj)) {
                this.addMessage(dataEntity, ResManager.loadKDString("币别填充方式为空或“人工填写”不能指定系统填充币别。",
                        "BizItemGroupValidator_26", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                continue;
            }

            // Fill type "2" requires a system currency.
            if (SWCStringUtils.equals(currencyfilltype, "2")) {
                if (SWCObjectUtils.isEmpty(currencyObj)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("币别填充方式为 “系统填充（不开放人工填写）”时，请填写“系统填充币别”。",
                            "BizItemGroupValidator_27", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                    continue;
                }
            }

            // After the two rules above, a non-empty currency here implies fill type "2"; without
            // one there is nothing to compare.
            if (SWCObjectUtils.isEmpty(currencyObj)) {
                continue;
            }
            DynamicObjectCollection entryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
            if (entryColl == null || entryColl.size() == 0) {
                continue;
            }

            // Names are collected in a set, so an item listed twice is named once. HashSet order
            // is not fixed, so the names appear in no set order.
            Set<String> notContainCurrencySet = new HashSet<>(entryColl.size());
            for (DynamicObject entryObj : entryColl) {
                DynamicObject bizItemObj = entryObj.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(bizItemObj)) {
                    continue;
                }

                // 仅校验金额类型的业务项目
                long dataTypeId = bizItemObj.getLong("datatype.id");
                if (dataTypeId != DataTypeEnum.AMOUNT.getCode()) {
                    continue;
                }

                // Amount items with no allowed-currency rows are not checked, so they never appear
                // in the message.
                DynamicObjectCollection inputCurrencyColl = bizItemObj.getDynamicObjectCollection("currency");
                if (inputCurrencyColl == null || inputCurrencyColl.size() == 0) {
                    continue;
                }
                if (!containCurrency(inputCurrencyColl, currencyObj)) {
                    notContainCurrencySet.add(bizItemObj.getString("name"));
                }
            }
            int size = notContainCurrencySet.size();
            if (size == 0) {
                continue;
            }
            String msg = ResManager.loadKDString("系统填充币别不在业务项目的可输入币别范围内：",
                    "BizItemGroupValidator_28", "swc-hsbs-opplugin", new Object[0]);
            StringBuilder sb = new StringBuilder();
            sb.append(msg);
            int index = 0;
            // Names are joined with the enumeration comma and none trails the last name. For names
            // A and B with size 2, index 0 adds the separator and index 1 does not, which gives
            // "…：A、B".
            for (String notContainCurrencyName : notContainCurrencySet) {
                sb.append(notContainCurrencyName);
                if (index != size - 1) {
                    sb.append('、');
                }
                index++;
            }
            this.addMessage(dataEntity, sb.toString(), ErrorLevel.FatalError);
        }
    }

    /**
     * Compares the system currency id with the id of each row's fbasedataid reference and returns
     * true on the first match. An empty collection returns false, but the caller already skips
     * empty ones.
     */
    private boolean containCurrency(DynamicObjectCollection inputCurrencyColl, DynamicObject currencyObj) {
        long currencyId = currencyObj.getLong("id");
        for (DynamicObject inputCurrencyObj : inputCurrencyColl) {
            DynamicObject obj = inputCurrencyObj.getDynamicObject("fbasedataid");
            long inputCurrencyId = obj.getLong("id");
            if (currencyId == inputCurrencyId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the first entry for each item number and flags each later entry with the same number.
     * If item X sits at seq 1 and seq 3, only seq 3 is reported. This message uses
     * ErrorLevel.Error while the other checks use FatalError.
     */
    private void checkInputValue(ExtendedDataEntity dataEntity, DynamicObject entry, Set<String> bizItemNumberSet) {
        int seq = entry.getInt("seq");
        String bizItemNumber = entry.getString("bizitem.number");
        if (bizItemNumberSet.contains(bizItemNumber)) {
            // The localized text uses %s, so it is filled with String.format under Locale.ROOT
            // rather than MessageFormat.
            this.addMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("第%s行分录，业务项目已存在业务数据模版中，不可重复引入",
                    "BizItemGroupValidator_17", "swc-hsbs-opplugin", new Object[0]), seq), ErrorLevel.Error);
        } else {
            bizItemNumberSet.add(bizItemNumber);
        }
    }
}
