/*
 * Checks the enum entries of each entity on save and submit, and passes every other operation.
 * Each entity is checked on its own: an empty entry table is a fatal error, and otherwise the
 * entries are walked in order while two lists remember the values and display names seen so far.
 * The first repeated value or name ends that entity's check, so each entity gets at most one
 * message.
 */
package kd.swc.hsbs.opplugin.validator.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 保存校验器
 */
public class EnumConfigSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        // 保存和提交校验
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.enumSaveValidator(dataEntity);
            }
        }
    }

    /**
     * 枚举校验器
     */
    private void enumSaveValidator(ExtendedDataEntity dataEntity) {
        // Both lists are new for each entity, so a value repeated across different entities is not
        // reported.
        List<String> enumValueList = new ArrayList<>();
        List<String> enumNameList = new ArrayList<>();

        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection entryList = data.getDynamicObjectCollection("entryentity");

        // A null or empty entry collection is rejected outright.
        if(ObjectUtils.isEmpty(entryList)){
            addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("枚举分录不能为空", "EnumConfigSaveValidator_2",
                "swc-hsbs-opplugin"));
            return;
        }

        for (DynamicObject dynamicObject : entryList) {
            String enumvalue = dynamicObject.getString("enumvalue");
            String enumname = dynamicObject.getString("enumname");
            // 值重复
            if (checkEnumConfig(dataEntity, enumValueList, enumvalue)) {
                addFatalErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager
                    .loadKDString("值[%s]重复，请检查!", "EnumConfigSaveValidator_0", "swc-hsbs-opplugin"),
                    enumvalue));
                // Returning here reports only the first duplicate. For example, rows A, A, B, B
                // give one message, for A.
                return;
            }

            // An empty display name is exempt from the name-uniqueness rule.
            if(SWCStringUtils.isEmpty(enumname)){
                // Skipping here comes after the value was recorded, so later rows are still
                // checked against this row's value.
                continue;
            }

            // 显示名称重复
            if (checkEnumConfig(dataEntity, enumNameList, enumname)) {
                addFatalErrorMessage(dataEntity, String
                    .format(Locale.ROOT, ResManager.loadKDString("显示名称[%s]重复，请检查!",
                        "EnumConfigSaveValidator_1", "swc-hsbs-opplugin"), enumname));
                return;
            }
        }
    }

    /**
     * 检查枚举值是否重复，未重复时加入列表
     */
    private boolean checkEnumConfig(ExtendedDataEntity dataEntity, List<String> enumValueList,
        String enumvalue) {
        // This uses an equals-based, case-sensitive linear search. The list also records each
        // value seen, so the caller must keep one list per column and per entity.
        if (!enumValueList.contains(enumvalue)) {
            // Returning false after recording means a second "x" makes the later contains check
            // return true.
            enumValueList.add(enumvalue);
            return false;
        }
        return true;
    }
}
