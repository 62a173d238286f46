/*
 * Validates salary item records on save or submit and also rewrites them, clearing the precision,
 * rounding or length fields that do not fit the chosen data type. validate calls importValidate,
 * which sends the batch to checkImportData when the "importtype" option is override or
 * overridenew, and to checkDataEntity otherwise. Both paths run checkAndDealData,
 * checkAreaTypeAndCountry and checkStatisticsTag on each record. The set of allowed tag-level ids
 * is fetched once per batch, and each record's tax calculation status comes from
 * getTaxCalEnableStatus. The import path also loads the stored items by number and refuses changes
 * to the tax tag or calc block, depending on the stored item's status and enable values.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.salaryitem.SalaryItemHelper;
import kd.swc.hsbs.business.statistictag.StatisticsTagHelper;
import kd.swc.hsbs.common.enums.DataTypeEnum;

public class SalaryItemSaveValidator extends SWCDataBaseValidator {

    /**
     * A data length equal to this string counts as unset for text items.
     */
    private static final String DATALENGTH_ZERO = "0";
    //通用型
    private final static String FIELD_AREATYPE_GENERAL = "1";
    //指定国家/地区
    private final static String FIELD_AREATYPE_ASSIGN = "2";

    /**
     * 导入方式
     */
    public static final String IMPORT_TYPE_OVERRIDE = "override";

    /**
     * Either import type constant routes the batch to checkImportData.
     */
    public static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";

    /**
     * Only save and submit are checked; every other operation gets just the base class checks.
     */
    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            this.importValidate(dataEntities);
        }
    }

    /**
     * Runs three independent area and country rules, and each failing rule adds its own error to
     * the record.
     */
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity){
        DynamicObject obj = dataEntity.getDataEntity();
        String areatype = obj.getString("areatype");
        if (SWCStringUtils.isEmpty(areatype)) {
            //"请正确填写国家/地区内容。"
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。",
                    "SalaryItemSaveValidator_15", "swc-hsbs-opplugin");
            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, obj.getString("name")));
        }

        // A country id of 0 means no country is set. Example: area type "2" with id 0 fails, and
        // area type "1" with id 7 fails.
        long countryId = obj.getLong("country.id");
        //指定国家时国家必录，通用型国家必空
        if(SWCStringUtils.endsWithIgnoreCase(FIELD_AREATYPE_ASSIGN, areatype) && 0L == countryId){
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。",
                    "SalaryItemSaveValidator_15", "swc-hsbs-opplugin");
            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, obj.getString("name")));
        }

        if(SWCStringUtils.endsWithIgnoreCase(FIELD_AREATYPE_GENERAL, areatype) && 0L != countryId){
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。",
                    "SalaryItemSaveValidator_15", "swc-hsbs-opplugin");
            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, obj.getString("name")));
        }
    }

    /**
     * Besides adding errors, this method changes the record itself: it clears fields that do not
     * fit the type, and those changes are kept even when errors are added. It also stores the
     * record in nameMap under its name.
     */
    private void checkAndDealData(ExtendedDataEntity dataEntity, Map<String, ExtendedDataEntity> nameMap, Boolean taxCalEnableStatus) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        nameMap.put(dynamicObject.getString("name"), dataEntity);
        // 数据类型:基础数据检查
        DynamicObject dataTypeData = dynamicObject.getDynamicObject("datatype");
        // The id picks one of the three branches below. An id that matches none of them leaves
        // length, precision and rounding as they were entered.
        long dataTypeId = dataTypeData.getLong("id");

        // 校验数据的正确性，主要是说场景：数据长度必录，数据类型整个改成了数值类型，但是数据长度却没有清理。
        DynamicObject dataPrecisionData = dynamicObject.getDynamicObject("dataprecision");
        DynamicObject dataRoundData = dynamicObject.getDynamicObject("dataround");
        String dataLength = dynamicObject.getString("datalength");
        // Type ids are compared with the DataTypeEnum codes; 1040 and 1060 have no constant there.
        if (DataTypeEnum.TEXT.getCode() == dataTypeId) {
            //当数据类型切到 文本 的时：校验是否填写了数据长度 清空精度设置
            if(dataLength == null || DATALENGTH_ZERO.equals(dataLength)){
                String msg = ResManager.loadKDString("数据类型为文本时，数据长度不能为空且不能为0",
                        "SalaryItemSaveValidator_0",
                        "swc-hsbs-opplugin");
                this.addErrorMessage(dataEntity, msg);
            }
            dynamicObject.set("dataprecision", null);
            dynamicObject.set("dataround", null);
        }else if (DataTypeEnum.NUMBERIC.getCode() == dataTypeId || DataTypeEnum.AMOUNT.getCode() == dataTypeId) {
            // 选择数据类型为 金额 ：校验精度尾差处理是否为空
            // 选择数据类型为 数值 ：校验数据精度和精度尾差处理是否为空
            String name = DataTypeEnum.NUMBERIC.getCode() == dataTypeId ? ResManager.loadKDString("数值",
                    "SalaryItemSaveValidator_1", "swc-hsbs-opplugin")
                    : ResManager.loadKDString("金额", "SalaryItemSaveValidator_2", "swc-hsbs-opplugin");

            //金额类型不校验数据精度
            if (DataTypeEnum.AMOUNT.getCode() != dataTypeId && dataPrecisionData == null) {
                String msg = ResManager.loadKDString("数据类型为{0}时，数据精度不能为空",
                        "SalaryItemSaveValidator_5", "swc-hsbs-opplugin", name);
                this.addErrorMessage(dataEntity, msg);
            }

            //如果数据类型是金额，则数据精度设置为空
            if (DataTypeEnum.AMOUNT.getCode() == dataTypeId)
            {
                dynamicObject.set("dataprecision",null);
            }

            // Rounding is required for both numeric and amount items. Example: an amount item with
            // no rounding gets error _6 with the label for amount.
            if (dataRoundData == null) {
                String msg = ResManager.loadKDString("数据类型为{0}时，精度尾差处理不能为空",
                        "SalaryItemSaveValidator_6", "swc-hsbs-opplugin", name);
                this.addErrorMessage(dataEntity, msg);
            }
        } else if (1040L == dataTypeId || DataTypeEnum.DATE.getCode() == dataTypeId || 1060L == dataTypeId) {
            // 其他数据类型：清空精度设置，1040 以外的类型同时去除数据长度
            if(1040L != dataTypeId) {
                dynamicObject.set("datalength", null);
            }
            dynamicObject.set("dataprecision", null);
            dynamicObject.set("dataround", null);
        }

        // 校验实发项目与数据类型
        checkTagAndPayoutInfo(dataEntity, dynamicObject, dataTypeId);

        String name = dynamicObject.getString("name");
        // 判断名称是否包含:特殊字符 此操作支持上层的导入和保存校验
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("名称不能包含特殊字符（[、]）", "SalaryItemSaveValidator_12",
                            "swc-hsbs-opplugin"));
        }

        String number = dynamicObject.getString("number");
        if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(number)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符",
                    "SalaryItemSaveValidator_14", "swc-hsbs-opplugin"));
        }

        // When tax calculation is enabled, tax tag "2" requires payout flag "0". When it is
        // disabled, any tax tag other than "0" is rejected. Example: disabled with tax tag "1"
        // adds error _23.
        if(taxCalEnableStatus){
            // 如果个税算法配置入口开关开启
            String isPayOutItem = dynamicObject.getString("ispayoutitem");
            String taxTag = dynamicObject.getString("taxtag");
            if (SWCStringUtils.equals("2", taxTag)) {
                if(!SWCStringUtils.equals("0", isPayOutItem)){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当个税标签为个税结果项目时，实发项目只能为否。",
                            "SalaryItemSaveValidator_20", "swc-hsbs-opplugin"));
                }
            }
        }else{
            // 校验个税服务开关是否开启，如果未开启，则个税标签只能为否
            String taxTag = dynamicObject.getString("taxtag");
            if (!SWCStringUtils.equals("0", taxTag)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("个税服务开关未开启，无法使用个税标签功能。",
                        "SalaryItemSaveValidator_23", "swc-hsbs-opplugin"));
            }
        }
    }

    /**
     * 校验实发项目和数据类型
     */
    private void checkTagAndPayoutInfo(ExtendedDataEntity dataEntity, DynamicObject dynamicObject, long dataTypeId) {
        // 当实发项目选是的时候，数据类型需为金额
        String ispayoutitem = dynamicObject.getString("ispayoutitem");
        // A payout flag of "1" needs the AMOUNT type. Any other flag passes whatever the type.
        if (SWCStringUtils.equals("1", ispayoutitem) && DataTypeEnum.AMOUNT.getCode() != dataTypeId) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("薪酬项目如果是实发项目，数据类型需为金额型",
                    "SalaryItemSaveValidator_10", "swc-hsbs-opplugin"));
        }
    }

    /**
     * 导入校验
     */
    private void importValidate(ExtendedDataEntity[] dataEntities) {
        // One map is shared by every record in the batch. A later record with the same name
        // replaces the earlier entry.
        Map<String, ExtendedDataEntity> nameMap = new HashMap<>();
        // 看一下是导入来校验，还是保存来校验，如果是导入方式过来的校验，如果有：编码，就更新，如果没有：编码就新建(需要提示）
        if (this.getOption().containsVariable("importtype")) {
            String importType = this.getOption().getVariableValue("importtype");
            if (SWCStringUtils.equals(IMPORT_TYPE_OVERRIDE, importType) || SWCStringUtils.equals(IMPORT_TYPE_OVERRIDENEW, importType)) {
                this.checkImportData(dataEntities, nameMap);
            } else {
                this.checkDataEntity(dataEntities, nameMap);
            }
        } else {
            this.checkDataEntity(dataEntities, nameMap);
        }
    }

    /**
     * 校验保存方式
     */
    private void checkDataEntity(ExtendedDataEntity[] dataEntities, Map<String, ExtendedDataEntity> nameMap) {
        // 获取统计类别阶次表id
        Set<Long> effectiveTagLevelIdSet = StatisticsTagHelper.getEffectiveTagLevelIdSet();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The tax status is read per record because it depends on that record's own area type
            // and country.
            Boolean taxCalEnableStatus = getTaxCalEnableStatus(dataEntity);
            this.checkAndDealData(dataEntity, nameMap, taxCalEnableStatus);
            this.checkAreaTypeAndCountry(dataEntity);
            this.checkStatisticsTag(dataEntity,effectiveTagLevelIdSet);
        }
    }

    /**
     * 获取个税核算引擎启用状况
     * @param dataEntity 薪酬项目实体数据对象
     * @return Boolean 个税核算引擎启用状况 true 启用 false 未启用
     */
    private Boolean getTaxCalEnableStatus(ExtendedDataEntity dataEntity) {
        // Area type empty, "1" or any unknown value gives false. Type "2" without a country also
        // gives false. Type "2" with a country asks TaxCalServiceHelper for that country's status.
        DynamicObject dataObj = dataEntity.getDataEntity();
        String areaType = dataObj.getString("areatype");
        if (SWCStringUtils.isEmpty(areaType) || SWCStringUtils.equals(areaType, "1")) {
            // 如果为通用型,则个税核算引擎取未启用状态
            return Boolean.FALSE;
        } else if (SWCStringUtils.equals(areaType, "2")) {
            // 如果为指定国家/地区,则个税核算引擎根据国家/地区取对应的启用状态
            DynamicObject countryObj = dataObj.getDynamicObject("country");
            if (SWCObjectUtils.isEmpty(countryObj)) {
                return Boolean.FALSE;
            }
            long countryId = countryObj.getLong("id");
            return TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
        } else {
            return Boolean.FALSE;
        }
    }

    

    /**
     * 校验导入方式
     */
    private void checkImportData(ExtendedDataEntity[] dataEntities, Map<String, ExtendedDataEntity> nameMap) {
        // The numbers are gathered into a set, so a number repeated in the batch is queried only
        // once.
        Set<String> numbers = Arrays.stream(dataEntities).map(param -> param.getDataEntity().getString("number"))
                .collect(Collectors.toSet());
        // 拿到所有的数据，转化为Map对象， key=number,value=SalaryItemData
        SalaryItemHelper salaryItemHelper = new SalaryItemHelper();
        DynamicObject[] salaryItemData = salaryItemHelper.getSalaryItemData(numbers);
        // Collectors.toMap throws on duplicate keys, so the stored items returned must have
        // distinct numbers.
        Map<String, DynamicObject> salaryItemMap =
            Arrays.stream(salaryItemData).collect(Collectors.toMap(key -> key.getString("number"), value -> value));
        // 获取统计类别阶次表id
        Set<Long> effectiveTagLevelIdSet = StatisticsTagHelper.getEffectiveTagLevelIdSet();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            // A record with no data object is skipped and gets no checks at all.
            if (dataEntityObj == null) {
                continue;
            }
            Boolean taxCalEnableStatus = getTaxCalEnableStatus(dataEntity);
            // checkAndDealData already applies the tax tag rules, and the last branch below
            // applies them again for stored items that allow edits.
            this.checkAndDealData(dataEntity, nameMap, taxCalEnableStatus);
            this.checkAreaTypeAndCountry(dataEntity);
            String number = dataEntityObj.getString("number");
            // For a number with no stored item, the common checks above run, then the statistics
            // tag check.
            DynamicObject dynamicObject = salaryItemMap.get(number);
            // A stored item is compared with the incoming tax tag and calc block. An item not yet
            // stored skips that comparison.
            if (dynamicObject != null) {
                // 状态
                String status = dynamicObject.getString("status");
                // 是否启用
                String enable = dynamicObject.getString("enable");
                String taxTagOld = dynamicObject.getString("taxtag");
                String calBlockOld = dynamicObject.getString("calblock");
                String taxTag = dataEntityObj.getString("taxtag");
                String calBlock = dataEntityObj.getString("calblock");

                // Stored status "A" with enable "10" and tax calculation disabled rejects any
                // change to the tax tag or calc block. Example: stored tag "0", incoming "1" gives
                // error _18. This branch and the next one skip the statistics tag check.
                if (SWCStringUtils.equals("A", status) && SWCStringUtils.equals("10", enable)&&
                        !taxCalEnableStatus && (!SWCStringUtils.equals(taxTagOld, taxTag) || !SWCStringUtils.equals(calBlockOld, calBlock))) {
                    String errorMsg = ResManager.loadKDString("未启用个税云计算服务，不能修改个税相关字段。", "SalaryItemSaveValidator_18", "swc-hsbs-opplugin");
                    this.addErrorMessage(dataEntity, errorMsg);
                } else if (SWCStringUtils.equals("A", status) && SWCStringUtils.equals("1", enable)&&
                        (!SWCStringUtils.equals(taxTagOld, taxTag) || !SWCStringUtils.equals(calBlockOld, calBlock))) {
                    String errorMsg ;
                    if (taxCalEnableStatus){
                        errorMsg = ResManager.loadKDString("不允许修改个税相关字段。", "SalaryItemSaveValidator_19", "swc-hsbs-opplugin");
                    } else {
                        errorMsg = ResManager.loadKDString("未启用个税云计算服务，不能修改个税相关字段。", "SalaryItemSaveValidator_18", "swc-hsbs-opplugin");
                    }
                    this.addErrorMessage(dataEntity, errorMsg);
                } else {
                    if (taxCalEnableStatus) {
                        // 如果个税算法配置入口开关开启
                        String isPayOutItem = dataEntityObj.getString("ispayoutitem");
                        if (SWCStringUtils.equals("2", taxTag)) {
                            if(!SWCStringUtils.equals("0", isPayOutItem)){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("当个税标签为个税结果项目时，实发项目只能为否。",
                                        "SalaryItemSaveValidator_20", "swc-hsbs-opplugin"));
                            }
                        }
                    } else {
                        // 校验个税服务开关是否开启，如果未开启，则个税标签只能为否
                        if (!SWCStringUtils.equals("0", taxTag)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("个税服务开关未开启，无法使用个税标签功能。",
                                    "SalaryItemSaveValidator_23", "swc-hsbs-opplugin"));
                        }
                    }

                    // 校验统计类别是否在用户权限内
                    checkStatisticsTag(dataEntity, effectiveTagLevelIdSet);
                }
            } else {
                checkStatisticsTag(dataEntity, effectiveTagLevelIdSet);
            }
        }

        
        
    }

    /**
     * 校验统计类别是否在用户权限内
     */
    private void checkStatisticsTag(ExtendedDataEntity dataEntity, Set<Long> effectiveTagLevelIdSet) {
        // 获取工资项目的统计类别
        DynamicObject statisticsTag = dataEntity.getDataEntity().getDynamicObject("statisticstag");
        if(statisticsTag!=null) {
            // 判断统计类别的地区是否和工资项目一致
            String areaType = statisticsTag.getString("areatype");
            DynamicObject country = statisticsTag.getDynamicObject("country");
            DynamicObject salaryItemCountry = dataEntity.getDataEntity().getDynamicObject("country");
            if("2".equals(areaType) && salaryItemCountry!=null && country.getLong("id")!=salaryItemCountry.getLong("id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("薪酬项目统计类别的国家/地区与薪酬项目的国家/地区不匹配，请重新检查后再引入数据。",
                        "SalaryItemSaveValidator_24", "swc-hsbs-opplugin"));
            }
            // 判断统计类别的阶次表id是否在用户权限集合内，否则提示
            if(effectiveTagLevelIdSet!=null && !effectiveTagLevelIdSet.contains(statisticsTag.getLong("taglevel.id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该薪酬项目统计类别不在用户权限内，请检查权限后再引入数据。",
                        "SalaryItemSaveValidator_25", "swc-hsbs-opplugin"));
            }
        }
    }
}
