/*
 * Validates support item records on save and submit. Both operations check the code, the name and
 * that a specified area type has a country. Save also compares each stored record with its
 * database copy, so the ids gathered by the first pass feed the query in the second. The second
 * pass also normalizes fields by data type: numeric items have their default rounded to the
 * configured precision and their length cleared, and text and date items have precision and
 * rounding cleared. Errors are added per entity and the loops never stop early, so one record can
 * collect several messages.
 */
package kd.swc.hsbs.opplugin.validator.basedata.supportitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.common.enums.DataTypeEnum;

public class SupportItemValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Only "save" and "submit" are validated; any other operation key passes with no checks.
        String operateKey = this.getOperateKey();
        switch (operateKey) {
            case "save": {
                // checkNumber runs first on save because it also returns the ids of records
                // already stored, which checkImportData needs to load their database copies.
                List<Long> idList = checkNumber();
                checkImportData(idList);
                break;
            }
            case "submit": {
                checkNumber();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void checkImportData(List<Long> idList) {
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        // 选项 save 为 true 时跳过以下校验
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            // The code, name and country checks in checkNumber have already run by this point, so
            // they still apply when this pass is skipped.
            return;
        }
        DynamicObject[] existData = null;
        // Unsaved records have id 0 and are left out of idList, so an all-new batch makes no query
        // and existMap stays empty.
        if (idList.size() > 0) {
            // 获取数据库
            SWCDataServiceHelper supportHelper = new SWCDataServiceHelper("hsbs_supportitem");
            String fields = "country,datatype,enable";
            // Only country, data type and enable state are loaded, which is what
            // checkFieldIsModify compares.
            existData = supportHelper.query(fields, new QFilter[]{new QFilter("id", "in", idList)});
        }
        Map<Long, DynamicObject> existMap = arrayToMap(existData);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject existObj = null;
        String defaultValue = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            // 是否通用
            String areaType = obj.getString("areatype");
            long countryId = obj.getLong("country.id");
            // 当地区类型为通用时;国家/地区字段应该为空
            if (SWCStringUtils.equals(areaType,
                    "1") && countryId != 0L) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "国家/地区类型为通用时，国家/地区不需要填写",
                        "SupportItemValidator_3", "swc-hsbs-opplugin"));
            }
            // 当地区类型为指定时;国家/地区字段必填
            if (SWCStringUtils.equals(areaType,
                    "2") && countryId == 0L) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为指定时，国家/地区必填",
                        "SupportItemValidator_4", "swc-hsbs-opplugin"));

            }
            // existObj is null for new records, so the modification check only covers records
            // already in the database.
            existObj = existMap.get(obj.getLong("id"));
            // 检查字段是否修改；根据id
            if (null != existObj) {
                checkFieldIsModify(existObj, obj, dataEntity);
            }
            defaultValue = obj.getString("defaultValue");
            // 根据数据类型 校验输入 数据类型为数值时，默认值必须为数值类型；数据类型为文本时，默认值长度不能超过长度；数据类型为日期时，默认值必须为日期类型。
            long dataTypeId = obj.getLong("datatype.id");
            if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
                // Numeric items keep no length, so it is reset to 0 whatever was entered.
                obj.set("datalength", 0);
                if (!checkIsNumber(defaultValue)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "默认值不是数值类型，数据类型为数值时，默认值必须是数值类型。",
                            "SupportItemValidator_11", "swc-hsbs-opplugin"));
                } else {
                    if (SWCStringUtils.isNotEmpty(defaultValue)) {
                        BigDecimal defaultResult = new BigDecimal(defaultValue);
                        BigDecimal value = defaultResult.stripTrailingZeros();
                        // Precision minus scale of the stripped value is the number of integer
                        // digits. Example: "12345.6700" strips to 12345.67, with precision 7 and
                        // scale 2, so 5 integer and 2 decimal digits pass. "1000" strips to 1E+3,
                        // with precision 1 and scale -3, which still counts as 4 integer digits.
                        if (value.precision() - value.scale() > 13 || value.scale() > 10) {
                            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString(
                                    "字段默认值的值%s格式不正确,要求整数部分不能大于13位,小数部分不能大于10位。",
                                    "SupportItemValidator_15", "swc-hsbs-opplugin"), defaultValue));
                        } else {
                            // 根据精度转化默认值结果
                            defaultResult = defaultResult.setScale(obj.getInt("dataprecision.scale"),
                                    ItemDataUtils.getRoundingMode(obj.getLong("dataround.id")));
                            // The rescaled value is written back as plain text: with a
                            // dataprecision scale of 2, "3.4" is stored as "3.40", and
                            // toPlainString avoids exponent forms such as 1E+3.
                            obj.set("defaultValue", defaultResult.toPlainString());
                        }
                    }

                }
            } else if (dataTypeId == DataTypeEnum.TEXT.getCode()) {
                // 当为文本时
                int dataLength = obj.getInt("datalength");
                // A zero or negative length is reported, and the default value is then not
                // length-checked.
                if (dataLength <= 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("数据类型为文本时，数据长度值不能为空或0。",
                                    "SupportItemValidator_16", "swc-hsbs-opplugin"));

                } else {
                    // 校验文本长度
                    checkValueLength(dataEntity, defaultValue, dataLength);
                }
                // Precision and rounding only apply to numbers, so text items drop them even when
                // the length check fails.
                obj.set("dataprecision", null);
                obj.set("dataround", null);
            } else if (dataTypeId == DataTypeEnum.DATE.getCode()) {
                obj.set("dataprecision", null);
                obj.set("dataround", null);
                obj.set("datalength", 0);
                if (!checkIsDate(defaultValue)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "默认值不是日期类型，数据类型为日期时，默认值必须是日期类型。",
                            "SupportItemValidator_6", "swc-hsbs-opplugin"));
                }
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getCode()) {
                // Amount is rejected outright; a data type id matching none of the four codes gets
                // no check and no normalization.
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "数据类型只能是数值/文本/日期", "SupportItemValidator_13",
                        "swc-hsbs-opplugin"));
            }
        }
    }

    /**
     * 校验文本长度
     */
    private void checkValueLength(ExtendedDataEntity dataEntity, String defaultValue, int dataLength) {
        // An empty default value has no length limit to break.
        if (SWCStringUtils.isEmpty(defaultValue)) {
            return;
        }
        // Length counts Java chars, so with a data length of 5 the value "abcdef" (6 chars) is
        // rejected.
        if (defaultValue.length() > dataLength) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("默认值不能超过支持项目设置的数据长度。",
                    "SupportItemValidator_17", "swc-hsbs-opplugin"));
        }
    }

    /**
     * 校验字符串是否为数值类型
     */
    private boolean checkIsNumber(String defaultValue) {
        boolean isNumber = true;
        // Empty counts as numeric, so an item may have no default value.
        if (SWCStringUtils.isEmpty(defaultValue)) {
            return isNumber;
        }
        try {
            // BigDecimal accepts forms such as "-1.5" and "1E+3", so the later digit check works
            // on the parsed value, not on the raw text.
            new BigDecimal(defaultValue);
        } catch (Exception e) {
            isNumber = false;
        }
        return isNumber;
    }

    /**
     * 校验字符串是否为日期类型
     */
    private boolean checkIsDate(String defaultValue) {
        boolean isDate = true;
        if (SWCStringUtils.isEmpty(defaultValue)) {
            return isDate;
        }
        try {
            // Only text that SWCDateTimeUtils parses with the pattern yyyy-MM-dd passes; any
            // exception marks it as not a date.
            SWCDateTimeUtils.parseDate(defaultValue, "yyyy-MM-dd");
        } catch (Exception e) {
            isDate = false;
        }
        return isDate;
    }

    /**
     * 检查字段是否修改
     * 国家/地区不允许修改；当使用状态为可用时，数据类型不允许修改
     *
     * @param existObj       已经存在的对象
     * @param newObj         新的对象
     * @param extendedEntity 当前校验的数据
     */
    private void checkFieldIsModify(DynamicObject existObj, DynamicObject newObj, ExtendedDataEntity extendedEntity) {
        // Country is compared by id, so going from an empty country (id 0) to any country is also
        // reported.
        if (existObj.getLong("country.id") != newObj.getLong("country.id")) {
            this.addErrorMessage(extendedEntity,
                    ResManager.loadKDString("国家/地区不允许修改", "SupportItemValidator_10", "swc-hsbs-opplugin"));
        }
        // The enable state is read from the stored copy, so the data type lock depends on the
        // state in the database, not on the incoming one.
        if (SWCStringUtils.equals("1", existObj.getString("enable"))
                && existObj.getLong("datatype.id") != newObj.getLong("datatype.id")) {
            this.addErrorMessage(extendedEntity, ResManager.loadKDString(
                    "使用状态为可用时，数据类型不允许修改",
                    "SupportItemValidator_12", "swc-hsbs-opplugin"));
        }
    }

    private Map<Long, DynamicObject> arrayToMap(DynamicObject[] existData) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        // Null arrives when no ids were queried, giving an empty map.
        if (existData == null || existData.length == 0) {
            return map;
        }
        for (DynamicObject obj : existData) {
            // A repeated id keeps the last object.
            map.put(obj.getLong("id"), obj);
        }
        return map;
    }

    /**
     * 校验编码、名称及国家/地区，并返回已有数据的id
     */
    private List<Long> checkNumber() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> idList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();

            // Id 0 marks a record not yet saved; only saved ids are returned for the later
            // database lookup.
            if (obj.getLong("id") != 0L) {
                idList.add(obj.getLong("id"));
            }

            String number = obj.getString("number");
            // Each check only adds a message and the loop goes on, so one record can collect
            // several.
            if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(number)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符",
                        "SupportItemValidator_1", "swc-hsbs-opplugin"));
            }

            String name = obj.getString("name");
            if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符（[、]）",
                        "SupportItemValidator_14", "swc-hsbs-opplugin"));
            }
            String areaType = obj.getString("areatype");// 1 通用； 2 指定
            long countryId = obj.getLong("country.id");
            // This repeats the area-type rule of checkImportData, so it also applies on submit and
            // when the save option skips that pass.
            if (countryId == 0L && "2".equals(areaType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为指定时，国家/地区必填",
                        "SupportItemValidator_4", "swc-hsbs-opplugin"));
            }
        }
        return idList;
    }

}
