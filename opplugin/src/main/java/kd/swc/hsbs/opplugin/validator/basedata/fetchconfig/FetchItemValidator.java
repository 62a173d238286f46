/*
 * Validates fetch item records on save, one record at a time. Each record runs through a chain of
 * checks: area type against country, special characters in the name and number, and the data type.
 * Only the first failing check adds an error. A record that passes has its precision and rounding
 * cleared when its type is text or date. When the operation carries an importtype option of
 * "override" and the record is enabled, its number, area type, country and data type are then
 * compared with the stored enabled row that has the same id.
 */
package kd.swc.hsbs.opplugin.validator.basedata.fetchconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.common.enums.DataTypeEnum;

public class FetchItemValidator extends SWCDataBaseValidator {
    /**
     * This value of the importtype option switches on the comparison with the stored row.
     */
    private static final String IMPORT_TYPE_OVERRIDE = "override";

    @Override
    public void validate() {
        super.validate();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        switch (operateKey) {
            case "save":
                // Any other operation key adds nothing here beyond the base validator.
                saveValidator(dataEntities);
                break;
            default:
        }
    }

    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            importValidator(dataEntity);
        }
    }

    /**
     * Because the checks form an else-if chain, a record with several problems gets only one
     * message per save; fixing it can reveal the next.
     */
    private void importValidator(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        String areaType = data.getString("areatype");
        //校验当国家/地区类型是通用时，国家/地区编码只能为空
        if (SWCStringUtils.equals(areaType, "1") && SWCStringUtils.isNotEmpty(data.getString("country.number"))) {
            addMessage(dataEntity, ResManager.loadKDString("当国家/地区类型是通用时，国家/地区编码只能为空。", "FetchItemValidator_8", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
        }
        //校验当国家/地区类型是指定时，国家/地区编码不能为空。
        else if (SWCStringUtils.equals(areaType, "2") && SWCStringUtils.isEmpty(data.getString("country.number"))) {
            addMessage(dataEntity, ResManager.loadKDString("当国家/地区类型是指定时，国家/地区编码不能为空。", "FetchItemValidator_9", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
        }
        // 校验名称是否包含特殊字符
        else if (StringCheckUtils.checkNameIsContainSpecialChar(data.getString("name"))) {
            addMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符（[、]）。", "FetchItemValidator_3", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
        }
        // 校验编码是否包含特殊字符
        else if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(data.getString("number"))) {
            addMessage(dataEntity, ResManager.loadKDString("编码不能包含特殊字符、空格。", "FetchItemValidator_6", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
        }
        else if (data.getLong("datatype.id")==DataTypeEnum.AMOUNT.getCode()){
            addMessage(dataEntity, ResManager.loadKDString("数据类型.编码错误。", "FetchItemValidator_10", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
        }
        else{
            long dataType = data.getLong("datatype.id");
            // Precision and rounding are set to null on the entity being saved for text and date
            // types; all other types keep the values entered.
            if (dataType == DataTypeEnum.TEXT.getCode() || dataType == DataTypeEnum.DATE.getCode()){
                data.set("dataprecision",null);
                data.set("dataround",null);
            }
            // Without the importtype option, for example on a normal form save, the locked-field
            // comparison is skipped entirely.
            if (getOption().containsVariable("importtype")) {
                String importtype = getOption().getVariableValue("importtype");
                long id = data.getLong("id");
                String number = data.getString("number");
                String enable = data.getString("enable");
                // The incoming record's enable value must be "1" as well as the stored one; any
                // other value skips the comparison.
                if (SWCStringUtils.equals(IMPORT_TYPE_OVERRIDE, importtype) && SWCStringUtils.equals("1", enable)) {
                    // Compares against the stored row with the same id, and that row must itself
                    // be enabled; a new or not enabled row has nothing locked.
                    QFilter filter = new QFilter("id", "=", id);
                    filter.and(new QFilter("enable", "=", "1"));
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
                    DynamicObject dynamicObject = helper.queryOne("number,name,enable,areatype,country.number,datatype", new QFilter[]{filter});
                    if (dynamicObject == null) {
                        // When no enabled row matches, the id is new or its stored row is not
                        // enabled, so there is nothing to compare.
                        return;
                    }
                    String numberStr = dynamicObject.getString("number");
                    // Each comparison returns right after adding its message, so at most one
                    // locked-field error is reported per record, checked in the order number, area
                    // type, country number, data type.
                    if (!SWCStringUtils.equals(number, numberStr)) {
                        addMessage(dataEntity, ResManager.loadKDString("启用后不允许修改编码。", "FetchItemValidator_14", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
                        return;
                    }
                    String areaTypeStr = dynamicObject.getString("areatype");
                    if (!SWCStringUtils.equals(areaType,areaTypeStr)){
                        addMessage(dataEntity, ResManager.loadKDString("启用后不允许修改国家/地区。", "FetchItemValidator_12", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
                        return;
                    }
                    String countryNumberStr = dynamicObject.getString("country.number");
                    // Both values come from the country.number path, so an item moving from no
                    // country to a named country counts as a change.
                    String countryNumber = data.getString("country.number");
                    if (!SWCStringUtils.equals(countryNumber,countryNumberStr)){
                        addMessage(dataEntity, ResManager.loadKDString("启用后不允许修改国家/地区编码。", "FetchItemValidator_13", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
                        return;
                    }
                    // The stored id is compared with dataType read earlier from the incoming
                    // record, so changing the type, for example from text to date, is rejected.
                    long dataTypeNumber = dynamicObject.getLong("datatype.id");
                    if (dataTypeNumber != dataType){
                        addMessage(dataEntity, ResManager.loadKDString("启用后不允许修改数据类型。", "FetchItemValidator_15", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.Error);
                        return;
                    }
                }
            }
        }

    }
}
