/*
 * Validates business item property records on save and submit. Each record's name is checked
 * against five reserved common-attribute names and a special-character list, then its settings are
 * checked by the selected data type: text length, date range, or numeric bounds and decimal
 * places. Every failure is added as a fatal error message on that record rather than thrown, so
 * checks keep running and one record can collect several messages. Other operation keys pass
 * through without these checks.
 */
package kd.swc.hsbs.opplugin.validator.bizitemprop;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsbp.common.constants.BizItemConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.common.enums.DataTypeEnum;

/**
 * @Description 业务项目属性保存、提交校验器
 */
public class BizItemPropValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        // 保存和提交校验
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only save and submit trigger the checks; the name check runs over all records first,
        // then the type checks.
        switch (operateKey) {
            case "save":
            case "submit":
                //校验名称
                nameLimitCheck(dataEntities);
                this.checkData(dataEntities);
                break;
            default:
                break;

        }

    }

    /**
     * Dispatches on the data type id; data types other than text, date and numeric get no checks
     * here.
     */
    private void checkData(ExtendedDataEntity[] dataEntities){
        for(ExtendedDataEntity dataEntity:dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            long dataTypeId = data.getLong("datatype.id");
            if(dataTypeId == DataTypeEnum.TEXT.getCode()){
                Integer dataLength = (Integer) data.get("datalength");
                // Null, zero, negative and anything above 500 are rejected, so 1 and 500 are the
                // edge values that pass.
                if(dataLength==null || dataLength<=0 || dataLength>500){
                    String errorMsg = ResManager.loadKDString("数据类型为文本时，数据长度的数值范围为(0,500]。",
                            "BizItemPropValidator_6", "swc-hsbs-opplugin");
                    addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                }
            }else if(dataTypeId == DataTypeEnum.DATE.getCode()){
                Date earliestDate = data.getDate("earliestdate");
                Date lastDate = data.getDate("lastdate");
                // The range is only checked when both dates are set; equal dates pass because
                // before is strict.
                if(earliestDate != null && lastDate != null){
                    if(lastDate.before(earliestDate)){
                        addMessage(dataEntity,
                                ResManager.loadKDString("最晚日期必须晚于最早日期。", "BizItemPropValidator_7",
                                        "swc-hsbs-opplugin"), ErrorLevel.FatalError);
                    }
                }
            }else if(dataTypeId == DataTypeEnum.NUMBERIC.getCode()){
                String maxValue = data.getString("inputmaxval");
                String minValue = data.getString("inputminval");
                // Catches negative zero forms such as -0 or -0.00, which the bound pattern alone
                // would accept.
                String negativeZeroPattern = "-0(\\.0*)?";
                // Optional sign, then either a single 0 or up to 13 digits with no leading zero,
                // then an optional point followed by up to 10 digits; 12.5 and 1. match, while 007
                // or a 14-digit integer do not.
                String boundPattern = "^([+-])?(([1-9]{1}\\d{0,12})|(0{1}))(\\.\\d{0,10})?$";
                // An empty bound means no limit and skips the format test.
                if ((!maxValue.isEmpty() && (maxValue.matches(negativeZeroPattern) || !maxValue.matches(boundPattern)))
                    || (!minValue.isEmpty() && (minValue.matches(negativeZeroPattern) || !minValue.matches(boundPattern)))) {
                    addMessage(dataEntity,
                        ResManager.loadKDString("最大输入值或最小输入值不合法，要求整数部分不能大于13位，小数部分不能大于10位。",
                            "BizItemPropValidator_8", "swc-hsbs-opplugin"),
                        ErrorLevel.FatalError);
                    // Stops checking this record when a bound is malformed, so the BigDecimal
                    // parsing below only sees strings that passed the pattern.
                    continue;
                }

                String scaleLimit = data.getString("scalelimit");
                if (!SWCStringUtils.isEmpty(scaleLimit)) {
                    int scaleLimitVal = Integer.parseInt(scaleLimit);
                    if (!SWCStringUtils.isEmpty(minValue)) {
                        // Scale counts trailing zeros, so 1.250 has scale 3 and fails a limit of 2
                        // even though its value needs only two places.
                        int minValueScale = new BigDecimal(minValue).scale();
                        if (minValueScale > scaleLimitVal) {
                            addMessage(dataEntity,
                                ResManager.loadKDString("最小输入值不符合小数位数限制。",
                                    "BizItemPropValidator_9", "swc-hsbs-opplugin"),
                                ErrorLevel.FatalError);
                        }
                    }

                    if (!SWCStringUtils.isEmpty(maxValue)) {
                        int maxValueScale = new BigDecimal(maxValue).scale();
                        if (maxValueScale > scaleLimitVal) {
                            addMessage(dataEntity,
                                ResManager.loadKDString("最大输入值不符合小数位数限制。",
                                    "BizItemPropValidator_10", "swc-hsbs-opplugin"),
                                ErrorLevel.FatalError);
                        }
                    }
                }else {
                    // A missing decimal limit is itself an error, but the min/max comparison below
                    // still runs.
                    addMessage(dataEntity,
                        ResManager.loadKDString("数据类型为数值时，小数位数限制必填。",
                            "BizItemPropValidator_11", "swc-hsbs-opplugin"),
                        ErrorLevel.FatalError);
                }

                if (!maxValue.isEmpty() && !minValue.isEmpty()) {
                    // Compares numerically, not as text: max 10 with min 9.5 passes, max 9 with
                    // min 10 fails, and equal bounds pass.
                    if (new BigDecimal(maxValue).compareTo(new BigDecimal(minValue)) < 0) {
                        addMessage(dataEntity,
                            ResManager.loadKDString("最大输入值不可小于最小输入值。",
                                "BizItemPropValidator_12", "swc-hsbs-opplugin"),
                            ErrorLevel.FatalError);
                    }
                }
            }
        }
    }

    /**
     * The reserved-name and special-character checks are independent, so one record can get both
     * messages.
     */
    private void nameLimitCheck(ExtendedDataEntity[] dataEntities){
        // 名称不允许与五个系统通用属性名称相同：生效日期、失效日期、币别、频度、备注
        Set<String> specialNameSet = this.getSpecialNameSet();
        for(ExtendedDataEntity dataEntity:dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String name = data.getString("name");
            // Exact, case-sensitive string match against the names as loaded by ResManager.
            if(specialNameSet.contains(name)) {
                addMessage(dataEntity,
                    ResManager.loadKDString("名称不能与系统通用属性名称相同：生效日期、失效日期、币别、频度、备注",
                        "BizItemPropValidator_5", "swc-hsbs-opplugin"),
                    ErrorLevel.FatalError);
            }
            if(StringCheckUtils.checkNameIsContainSpecialChar(data.getString("name"), BizItemConstants.SPECIAL_CHAR_LIST)) {
                addMessage(dataEntity,
                        ResManager.loadKDString("名称不能包含特殊字符（[【、】]）。", "BizItemPropValidator_13",
                                "swc-hsbs-opplugin"), ErrorLevel.FatalError);

            }
        }
    }

    /**
     * Builds a new set of the five reserved names on each call.
     */
    private Set<String> getSpecialNameSet() {
        Set<String> specialNameSet = new HashSet<>(5);
        specialNameSet.add(ResManager.loadKDString("生效日期", "BizItemPropValidator_0","swc-hsbs-opplugin"));
        specialNameSet.add(ResManager.loadKDString("失效日期", "BizItemPropValidator_1","swc-hsbs-opplugin"));
        specialNameSet.add(ResManager.loadKDString("币别", "BizItemPropValidator_2","swc-hsbs-opplugin"));
        specialNameSet.add(ResManager.loadKDString("频度", "BizItemPropValidator_3","swc-hsbs-opplugin"));
        specialNameSet.add(ResManager.loadKDString("备注", "BizItemPropValidator_4","swc-hsbs-opplugin"));
        return specialNameSet;
    }
}
