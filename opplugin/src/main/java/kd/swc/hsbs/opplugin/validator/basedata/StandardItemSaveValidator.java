/*
 * Validates standard items on save and submit, leaving other operation keys unchecked. For each
 * entity it checks the name, reloads the stored record by primary key, and compares the two: a
 * stored area type or country cannot be changed, and business types and fixed item cannot be
 * changed unless the status is "10". It also enforces field rules: area type "1" forbids a
 * country, any other area type requires one, and a fixed item is required unless the only business
 * type is "2" or "3". Errors are attached to each entity through addErrorMessage rather than
 * thrown.
 */
package kd.swc.hsbs.opplugin.validator.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 标准项目保存校验
 *
 */
public class StandardItemSaveValidator extends SWCDataBaseValidator {

    /**
     * Business-type codes that, when one of them is the only type selected, make the fixed item
     * meaningless and cause it to be cleared.
     */
    private static final String BIZTYPE_2 = "2";
    private static final String BIZTYPE_3 = "3";

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            case "save":
            case "submit": {
                Map<String, ExtendedDataEntity> nameMap = new HashMap<>();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    validateData(dataEntity, nameMap);
                    // The stored copy is loaded per entity and can be null, which both following
                    // checks test; in that case only the field rules apply.
                    DynamicObject dbObj = new SWCDataServiceHelper(this.getEntityKey()).queryOne(dataEntity.getDataEntity().getPkValue());
                    validateCountryInfo(dataEntity, dbObj);
                    validateFixedItem(dataEntity, dbObj);
                }
                break;
            }
            default:
                break;
        }
    }

    private void validateCountryInfo(ExtendedDataEntity dataEntity, DynamicObject dbObj) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // 国家/地区类型
        String areatype = dynamicObject.getString("areatype");
        // 国家/地区
        DynamicObject country = dynamicObject.getDynamicObject("country");
        // 计算频率
        Long calFrequencyId = dynamicObject.getLong("calfrequency.id");
        // A change is rejected only when the stored record already had an area type or a country,
        // so a record stored with both empty may set them. For example, stored "1" and incoming
        // "2" gives an error, and the return skips the field rules below.
        if (dbObj != null && (!SWCStringUtils.isEmpty(dbObj.getString("areatype"))
                || !SWCObjectUtils.isEmpty(dbObj.getDynamicObject("country")))
                && (!SWCStringUtils.equals(areatype, dbObj.getString("areatype")) || !SWCObjectUtils.equals(country,
                dbObj.getDynamicObject("country")))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("不能修改国家“国家/地区类型”、“国家/地区”",
                    "StandardItemSaveValidator_5", "swc-hsbs-opplugin"));
            return;
        }
        // A null area type fails this equality and so falls into the branch that requires a
        // country.
        if (SWCStringUtils.equals(areatype, "1")) {
            if (SWCObjectUtils.isEmpty(country)) {
                return;
            } else {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为“通用”时不允许填写国家/地区信息",
                        "StandardItemSaveValidator_7", "swc-hsbs-opplugin"));
            }
        } else {
            // 判断国家/地区是否存在
            if (SWCObjectUtils.isEmpty(country)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为“指定”时国家/地区为必录信息，请录入国家/地区", "StandardItemSaveValidator_2",
                        "swc-hsbs-opplugin"));
                return;
            }
        }
    }

    private void validateData(ExtendedDataEntity dataEntity, Map<String, ExtendedDataEntity> nameMap) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String name = dynamicObject.getString("name");
        // Per its message, this flags names containing "[" or "]"; the error does not stop the
        // later checks in the loop.
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符（[、]）",
                    "SalaryItemSaveValidator_12", "swc-hsbs-opplugin"));
        }
    }

    //校验“适用业务”及“固定项目”
    private void validateFixedItem(ExtendedDataEntity dataEntity, DynamicObject dbObj) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String enable = dynamicObject.getString("enable");
        String biztype = dynamicObject.getString("biztype");
        // Splitting on commas and dropping empty pieces turns "2,,3," into the set {"2","3"}.
        Set<String> bizTypes = Arrays.stream(biztype.split(",")).filter(type -> SWCStringUtils.isNotEmpty(type))
                .collect(Collectors.toSet());
        String fixeditem = dynamicObject.getString("fixeditem");

        // For a stored item, any status other than "10" locks business types and fixed item; the set
        // comparison means reordering the types does not count as a change.
        if (dbObj != null && !SWCStringUtils.equals(enable, "10")) {
            Set<String> dbBizTypes = Arrays.stream(dbObj.getString("biztype").split(","))
                    .filter(type -> SWCStringUtils.isNotEmpty(type)).collect(Collectors.toSet());
            if (!bizTypes.equals(dbBizTypes)
                    || !SWCStringUtils.equals(fixeditem, dbObj.getString("fixeditem"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只能修改待启用数据的“适用业务类型”、“固定项目”字段！",
                        "StandardItemSaveValidator_4", "swc-hsbs-opplugin"));
                return;
            }
        }

        //若无薪酬管理的适用业务，固定项目无意义。
        if ((bizTypes.size() == 1 && bizTypes.contains(BIZTYPE_2)) || (bizTypes.size() == 1 && bizTypes.contains(BIZTYPE_3))) {
            // This writes to the entity being saved, so a fixed item entered alongside a lone type
            // "2" or "3" is discarded rather than rejected.
            dynamicObject.set("fixeditem", null);
        } else if (SWCStringUtils.isEmpty(fixeditem)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("适用业务类型为“薪酬管理”时固定项目为必录信息，请录入固定项目",
                    "StandardItemSaveValidator_3", "swc-hsbs-opplugin"));
        }
    }
}
