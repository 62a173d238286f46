/*
 * Validates payroll business item records for the save, submit and delete operations, adding fatal
 * messages to each failing entity instead of throwing. For save and submit, validate first loads
 * the stored versions of the incoming items whose enable status is "1" or "10" into a map keyed by
 * id. That map decides which items count as updates, which locked fields they may not change, and
 * which items get compared with template submit bounds. Save runs the shared save checks and then
 * the import-field checks, while submit runs only the save checks. Delete looks up recurring and
 * non-recurring business data that still reference each item.
 */
package kd.swc.hsbs.opplugin.validator.bizitem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.BizItemConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.common.enums.DataTypeEnum;
import kd.swc.hsbs.service.BizItemService;

public class BizItemValidator extends SWCDataBaseValidator {

    /**
     * Used only by buildMaxAndMinInputData, to log bound strings that BigDecimal cannot parse.
     */
    public final Log log = LogFactory.getLog(BizItemValidator.class);

    /**
     * Consume-method codes accepted for non-recurring items whose data type is neither date nor
     * text; checkConsumeMethod tests membership, so any code outside these six is rejected.
     */
    private static final Set<String> NUMTYPESET = Stream.of("3", "4",
                    "5",
                    "6", "1", "2")
            .collect(Collectors.toSet());

    /**
     * The two consume-method codes allowed when the data type is date or text; both also appear in
     * NUMTYPESET.
     */
    private static final Set<String> TEXTTYPESET = Stream.of("1", "2")
            .collect(Collectors.toSet());

    /**
     * 新增或编辑业务项目时，关联属性最多选择50个
     */
    private static final int ADDPROP_MAXCOUNT = 50;

    @Override
    public void validate() {
        // The base class checks run before any operation-specific check below.
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<Long, DynamicObject> allDataMap = null;
        // Save and submit both build the stored-record map because saveValidator uses it for
        // update locks and template bounds. Only save adds the import checks, which also use it to
        // compare old area settings. Any other operation key adds no checks here.
        switch (operateKey) {
            case "save": {
                allDataMap = getAllDataMap(dataEntities);
                saveValidator(allDataMap);
                checkImportData(allDataMap);
                break;
            }
            case "submit": {
                allDataMap = getAllDataMap(dataEntities);
                saveValidator(allDataMap);
                break;
            }
            case "delete": {
                deleteValidator(dataEntities);
                break;
            }
            default:break;
        }
    }

    /**
     * 引入时进行校验
     * @param allDataMap 数据集合
     */
    private void checkImportData(Map<Long, DynamicObject> allDataMap) {
        // The operation's option variables decide whether the import-only checks run.
        Map<String, String> variables = this.getOption().getVariables();
        String isSave = variables.get("save");
        //是否为引入操作
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            // When the "save" variable is the string "true", none of the checks below run; they
            // run for any other value, including a missing variable.
            return;
        }

        // 获取实体数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 定义数据对象
        DynamicObject data = null;
        // 循环实体数据进行数据校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            data = dataEntity.getDataEntity();
            // oldData is null for new items and for items whose stored status is outside the
            // statuses queried by getAllDataMap, so checkAreaType then skips its no-change rules.
            checkAreaType(allDataMap.get(data.getLong("id")), data, dataEntity);
            checkImportVal(allDataMap.get(data.getLong("id")), data, dataEntity);
            // Unlike the checks in saveValidator, these three run even when checkEnabledModify has
            // rejected the entity.
            checkMaxInputCount(dataEntity);
        }
    }

    private void checkMaxInputCount(ExtendedDataEntity dataEntity) {

        // 数据对象
        DynamicObject data = dataEntity.getDataEntity();

        String multipleinput = data.getString("multipleinput");

        // Only single-input items are limited here; when multipleinput is "1", checkData instead
        // requires a count of at least 2.
        if (!SWCStringUtils.equals(multipleinput, "1")) {
            int maxInputCount = data.getInt("maxinputtime");
            boolean isCycle = data.getBoolean("cycle");
            // A recurring single-input item must leave the count at 0, while a non-recurring one
            // may hold 0 or 1; for example a count of 1 passes on a non-recurring item but draws
            // the message on a recurring one. Both cases share one message.
            if (isCycle) {
                if (maxInputCount != 0) {
                    addMessage(dataEntity,
                        ResManager.loadKDString("多次输入为否，不能维护最大输入次数（更新引入请填写NULL）。", "BizItemValidator_32",
                        "swc-hsbs-opplugin",
                            new Object[0]), ErrorLevel.FatalError);
                }
            } else {
                if (maxInputCount != 0 && maxInputCount != 1) {
                    addMessage(dataEntity,
                        ResManager.loadKDString("多次输入为否，不能维护最大输入次数（更新引入请填写NULL）。", "BizItemValidator_32",
                        "swc-hsbs-opplugin",
                            new Object[0]), ErrorLevel.FatalError);
                }
            }

        }
    }

    private void checkImportVal(DynamicObject oldData, DynamicObject data, ExtendedDataEntity dataEntity) {

        // 数据类型
        Long dataTypeId = data.getLong("datatype.id");
        // Items without a data type skip these checks, since each rule below depends on the type
        // id.
        if (dataTypeId == null) {
            return;
        }
        // 如果数据类型不是文本的话，则数据长度是不需要设置的
        if (dataTypeId != DataTypeEnum.TEXT.getCode()) {
            int dataLength = data.getInt("datalength");
            // A zero length counts as unset and passes.
            if (dataLength != 0) {
                addMessage(dataEntity,
                        ResManager.loadKDString("非文本类型不支持设置数据长度（更新引入请填写NULL）。", "BizItemValidator_36",
                        "swc-hsbs-opplugin",
                                new Object[0]), ErrorLevel.FatalError);
            }

        }
        // 如果数据类型不是数值的话，则最大/小值和小数位数限制是不需要设置的
        if (dataTypeId != DataTypeEnum.NUMBERIC.getCode()) {
            int inputMinVal = data.getInt("inputminval");
            int inputMaxVal = data.getInt("inputmaxval");
            String scaleLimit = data.getString("scalelimit");

            // Both bounds are read as ints here, so only a nonzero value is reported; any
            // non-empty scale limit is reported.
            if (inputMinVal != 0 || inputMaxVal != 0 || SWCStringUtils.isNotEmpty(scaleLimit)) {
                addMessage(dataEntity,
                    ResManager.loadKDString("非数值类型不支持设置最小/最大值和小数位数限制（更新引入请填写NULL）。", "BizItemValidator_33",
                    "swc-hsbs-opplugin",
                            new Object[0]),
                        ErrorLevel.FatalError);
            }

        }
        // 如果数据类型不是日期的话，则最早日期和最晚日期是不需要设置的
        if (dataTypeId != DataTypeEnum.DATE.getCode()) {
            Date earliestDate = data.getDate("earliestdate");
            Date lastDate = data.getDate("lastdate");
            if (earliestDate != null || lastDate != null) {
                addMessage(dataEntity,
                    ResManager.loadKDString("非日期类型不支持设置最早/最晚日期（更新引入请填写NULL）。", "BizItemValidator_34",
                    "swc-hsbs-opplugin",
                            new Object[0]),
                        ErrorLevel.FatalError);
            }

        }
        // 如果数据类型不是金额的话，则可输入币别不需要设置
        if (dataTypeId != DataTypeEnum.AMOUNT.getCode()) {
            DynamicObjectCollection multiCurrencyColl = data.getDynamicObjectCollection("currency");
            // Only a non-empty currency collection is reported; a null or empty one passes.
            if (multiCurrencyColl != null && multiCurrencyColl.size() > 0) {
                addMessage(dataEntity,
                    ResManager.loadKDString("非金额类型不支持设置可输入币别（更新引入请填写NULL）。", "BizItemValidator_35",
                    "swc-hsbs-opplugin",
                            new Object[0]),
                        ErrorLevel.FatalError);
            }

        }

    }

    private void checkParam(DynamicObject data, ExtendedDataEntity dataEntity) {
        // 校验多次输入
        String multipleinput = data.getString("multipleinput");
        // For recurring items the four rules are tested as an if-else chain, so testing stops at
        // the first broken rule, and one combined message lists all of them.
        if (SWCStringUtils.equals("1", data.getString("cycle"))) {
            boolean result = true;
            // 多次输入只能为否
            if (!SWCStringUtils.equals(multipleinput, "0")) {
                result = false;
            }
            // 最大输入次数
            else if (data.getInt("maxinputtime") > 1) {
                result = false;
            }
            // 循环项目，计算取值方式只能最新
            else if (!SWCStringUtils.equals(data.getString("consumemethod"), "1")) {
                result = false;
            }
            // 循环项目名单生成只能否
            else if (SWCStringUtils.equals(data.getString("islistgenerate"), "1")) {
                result = false;
            }
            if (!result) {
                addMessage(dataEntity,
                    ResManager.loadKDString(
                        "循环的业务项目，请指定“多次输入”为“否”、 “计算取值方式”为“最新”、“最大输入次数”勿填写（更新引入请填写NULL）、“用于名单生成”为“否”。",
                        "BizItemValidator_28", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);

            }
        } else {

            // Non-recurring items instead get the data-type based consume-method check.
            checkConsumeMethod(data, dataEntity);

        }
    }

    /**
     * 校验计算取值方式
     * 日期/文本 = 最新、最早
     * 其他 = 最大、最小、汇总、平均、最新、最早
     * 
     * @param data 业务项目
     * @param dataEntity 实体数据
     */
    private void checkConsumeMethod(DynamicObject data, ExtendedDataEntity dataEntity) {
        // 数据类型
        String dataTypeName = data.getString("datatype.name");
        // 判空
        if (SWCStringUtils.isEmpty(dataTypeName)) {
            // Without a data type name the allowed codes can't be chosen, so nothing is reported,
            // not even the required-field message.
            return;
        }
        // 计算取值方式
        String consumeMethod = data.getString("consumemethod");
        // 是否循环项目
        boolean isCycle = data.getBoolean("cycle");
        // 计算取值方式为空
        if (SWCStringUtils.isEmpty(consumeMethod)) {
            // This does not return, so for a non-recurring item the set membership check below
            // also runs on the same value.
            addMessage(dataEntity, ResManager.loadKDString("计算取值方式必填。", "BizItemValidator_17",
                "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
        }
        // Only non-recurring items are held to the two code sets.
        if (!isCycle) {
            // 如果数据类型为日期/文本
            if (dataTypeName.equals(DataTypeEnum.DATE.getDesc())
                || dataTypeName.equals(DataTypeEnum.TEXT.getDesc())) {
                if (!TEXTTYPESET.contains(consumeMethod)) {
                    addMessage(dataEntity,
                        ResManager.loadKDString("数据类型为文本、日期时，计算取值方式只能选择最新、最早。", "BizItemValidator_18",
                        "swc-hsbs-opplugin",
                            new Object[0]), ErrorLevel.FatalError);
                }
            } else { // 数据类型非日期/文本
                // Every other data type, such as numeric or amount, may use any of the six codes
                // in NUMTYPESET.
                if (!NUMTYPESET.contains(consumeMethod)) {
                    addMessage(dataEntity, ResManager.loadKDString("数据类型为数值、金额时，计算取值方式只能选择最大、最小、汇总、平均、最新、最早。",
                        "BizItemValidator_19", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                }
            }
        }
    }

    private void saveValidator(Map<Long, DynamicObject> allDataMap) {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 给最大最小值存储到字段
        buildMaxAndMinInputData(dataEntities);

        DynamicObject data = null;
        // Template submit bounds are fetched once for the whole batch and keyed by business item
        // id; the date map is filled the same way.
        Map<Long, Map<String, BigDecimal>> bizItemGroupSubmitValMap = new HashMap<>(16);
        Map<Long, Map<String, Date>> bizItemGroupSubmitDateMap = new HashMap<>(16);
        getBizItemGroupSubmitDatas(allDataMap, bizItemGroupSubmitValMap, bizItemGroupSubmitDateMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            data = dataEntity.getDataEntity();
            // When an enabled item tries to change a locked field, or is an attendance item, the
            // rest of the save checks are skipped for it, so it shows only that message.
            if (checkEnabledModify(dataEntity, allDataMap)) {
                checkData(data, dataEntity);
                // 校验 多次输入 和 计算取值方式
                checkParam(data, dataEntity);
                // 校验 薪酬标准下 非循环项目的 薪酬标准只能选否
                checkSalaryStd(data, dataEntity);
                // 校验 关联属性的数量
                checkPropCount(data, dataEntity);
                String name = data.getString("name");
                // 校验名称不能包含特殊符号
                if (StringCheckUtils.checkNameIsContainSpecialChar(name, BizItemConstants.SPECIAL_CHAR_LIST)) {
                    addMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符（[【、】]）。",
                            "BizItemValidator_6", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                }
                // Compares this item's bounds with the template submit bounds; items without a
                // stored id are skipped inside.
                checkSubmitValAndDate(data, dataEntity, bizItemGroupSubmitValMap, bizItemGroupSubmitDateMap);
            }
        }
    }

    private void buildMaxAndMinInputData(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bizItemObj = dataEntity.getDataEntity();
            if (bizItemObj != null) { 
                // Only numeric items get their string bounds copied into decimal fields.
                long dataTypeId = bizItemObj.getLong("datatype.id");
                if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
                    String minValStr = bizItemObj.getString("inputminval");
                    // An empty string leaves minvalue and the isminvalnull flag untouched, so
                    // whatever values were already on the object stay as they are.
                    if (SWCStringUtils.isNotEmpty(minValStr)) {
                      try {
                        BigDecimal minVal = new BigDecimal(minValStr);
                        // Setting the flag to "0" marks the bound as present; checkSubmitVal reads
                        // minvalue only when this flag is not "1".
                        bizItemObj.set("isminvalnull", "0");
                        bizItemObj.set("minvalue",minVal);
                      } catch (Exception e) {
                            // A string BigDecimal can't parse, such as "abc", leaves both fields
                            // unchanged, because the flag is set only after parsing succeeds;
                            // checkData reports the bad format on its own.
                            log.info("transfer minVal fail!");
                      }

                    }
                    String maxValStr = bizItemObj.getString("inputmaxval");
                    if (SWCStringUtils.isNotEmpty(maxValStr)) {
                      try {
                        BigDecimal maxVal = new BigDecimal(maxValStr);
                        bizItemObj.set("ismaxvalnull", "0");
                        bizItemObj.set("maxvalue",maxVal);
                      } catch (Exception e) {
                            log.info("transfer maxVal fail!");
                      }

                    }
                }
            }
        }

    }

    private void checkSubmitValAndDate(DynamicObject data, ExtendedDataEntity dataEntity,
            Map<Long, Map<String, BigDecimal>> bizItemGroupSubmitValMap,
            Map<Long, Map<String, Date>> bizItemGroupSubmitDateMap) {
        Long bizItemId = data.getLong("id");
        // A null or 0 id means the item has no stored record, so there is nothing to look up in
        // the submit maps.
        if (bizItemId == null || bizItemId == 0) {
            return;
        }
        Long dataTypeId = data.getLong("datatype.id");
        // Only numeric and date items have submit bounds to compare; other types return without
        // checks.
        if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
            checkSubmitVal(bizItemId, data, dataEntity, bizItemGroupSubmitValMap);
            return;
        }
        if (dataTypeId == DataTypeEnum.DATE.getCode()) {
            checkSubmitDate(bizItemId, data, dataEntity, bizItemGroupSubmitDateMap);
            return;
        }
    }

    private void checkSubmitDate(Long bizItemId, DynamicObject data, ExtendedDataEntity dataEntity,
            Map<Long, Map<String, Date>> bizItemGroupSubmitDateMap) {
        Map<String, Date> submitDateMap = bizItemGroupSubmitDateMap.get(bizItemId);
        // No template submit dates for this item means there is nothing to compare.
        if (submitDateMap == null || submitDateMap.size() == 0) {
            return;
        }

        Date earliestDate = data.getDate("earliestdate");
        Date lastDate = data.getDate("lastdate");
        Date submitStartDate = submitDateMap.get("submitStartDate");
        Date submitEndDate = submitDateMap.get("submitEndDate");
        // The item's date range must cover the template's: its earliest date may not be later than
        // the submit start date. For example, an earliest date one day after the submit start
        // draws the message, while an equal date passes.
        if (earliestDate != null && submitStartDate != null && earliestDate.compareTo(submitStartDate) > 0) {
            String errorMsgStr = ResManager.loadKDString("最早日期不能大于业务数据模板提报最早/最晚日期：{0}。", "BizItemValidator_54",
                    "swc-hsbs-opplugin", new Object[0]);
            // The template date is shown in yyyy-MM-dd form.
            String errorMsg = MessageFormat.format(errorMsgStr, SWCDateTimeUtils.format(submitStartDate, "yyyy-MM-dd"));
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }

        // Likewise the last date may not be earlier than the submit end date; equal dates pass.
        if (lastDate != null && submitEndDate != null && lastDate.compareTo(submitEndDate) < 0) {
            String errorMsgStr = ResManager.loadKDString("最晚日期不能小于业务数据模板提报最早/最晚日期：{0}。", "BizItemValidator_55",
                    "swc-hsbs-opplugin", new Object[0]);
            String errorMsg = MessageFormat.format(errorMsgStr, SWCDateTimeUtils.format(submitEndDate, "yyyy-MM-dd"));
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }

    }

    private void checkSubmitVal(Long bizItemId, DynamicObject data, ExtendedDataEntity dataEntity,
            Map<Long, Map<String, BigDecimal>> bizItemGroupSubmitValMap) {
        Map<String, BigDecimal> submitValMap = bizItemGroupSubmitValMap.get(bizItemId);
        if (submitValMap == null || submitValMap.size() == 0) {
            return;
        }


        BigDecimal minVal = null;
        String isMinValNull = data.getString("isminvalnull");
        // A null flag of "1" means the bound was left empty, so it is treated as absent even if
        // the decimal field holds a value.
        if (!SWCStringUtils.equals(isMinValNull,"1")) {
          minVal = data.getBigDecimal("minvalue");
        }
        BigDecimal maxVal = null;
        String isMaxValNull = data.getString("ismaxvalnull");
        if (!SWCStringUtils.equals(isMaxValNull,"1")) {
          maxVal = data.getBigDecimal("maxvalue");
        }

        // With neither bound set, the item puts no limit on template values.
        if (minVal == null && maxVal == null) {
            return;
        }

        String scaleLimit = data.getString("scalelimit");
        // checkData reports a missing scale limit.
        if (SWCStringUtils.isEmpty(scaleLimit)) {
            return;
        }
        // The scale is used only to format the template value in the message.
        int scale = Integer.parseInt(scaleLimit);

        BigDecimal submitMinVal = submitValMap.get("submitMinValue");
        BigDecimal submitMaxVal = submitValMap.get("submitMaxValue");
        // The item's bounds must enclose the template's. For example, item minimum 10 against
        // template minimum 5 fails because 10 is greater than 5, and a scale limit of 2 then shows
        // the template value as "5.00".
        if (minVal != null && submitMinVal != null && minVal.compareTo(submitMinVal) > 0) {
            String errorMsgStr =
                    ResManager.loadKDString("最小输入值不能大于业务数据模板提报最大/最小输入值：{0}。", "BizItemValidator_56",
                            "swc-hsbs-opplugin", new Object[0]);
            // Rounding is half up. For example, 12.345 with a scale of 2 shows as "12.35".
            // toPlainString keeps exponent notation out of the message.
            String errorMsg = MessageFormat.format(errorMsgStr, submitMinVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }

        // Likewise the item maximum may not be below the template maximum; equal values pass.
        if (maxVal != null && submitMaxVal != null && maxVal.compareTo(submitMaxVal) < 0) {
            String errorMsgStr =
                    ResManager.loadKDString("最大输入值不能小于业务数据模板提报最大/最小输入值：{0}。", "BizItemValidator_53",
                            "swc-hsbs-opplugin", new Object[0]);
            String errorMsg = MessageFormat.format(errorMsgStr, submitMaxVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }

    }

    private void getBizItemGroupSubmitDatas(Map<Long, DynamicObject> allDataMap,
            Map<Long, Map<String, BigDecimal>> bizItemGroupSubmitValMap,
            Map<Long, Map<String, Date>> bizItemGroupSubmitDateMap) {
        // Only ids found by getAllDataMap are sent to the service, so other items get no entries
        // and their submit checks return early.
        Set<Long> bizItemIdSet = allDataMap.keySet();
        BizItemService service = new BizItemService();
        // Return values are not used; the later checks read bounds only from the two maps passed
        // in here.
        service.getBizItemGroupSubmitVal(bizItemIdSet, bizItemGroupSubmitValMap);
        service.getBizItemGroupSubmitDate(bizItemIdSet, bizItemGroupSubmitDateMap);
    }

    /**
     * 校验关联属性数量
     * 
     * @param data
     * @param dataEntity
     */
    private void checkPropCount(DynamicObject data, ExtendedDataEntity dataEntity) {
        // Property entries are checked only for items flagged isextprop; other items may keep any
        // number.
        boolean isExtProp = data.getBoolean("isextprop");
        if (isExtProp) {
            // 关联属性
            DynamicObjectCollection bizItemPropColl = data.getDynamicObjectCollection("bizitempropentry");
            // Zero entries or more than ADDPROP_MAXCOUNT fail, so valid counts run from 1 to 50;
            // for example 51 entries draw the maximum message, whose text also states 50.
            if (bizItemPropColl == null || bizItemPropColl.size() == 0) { // 无关联属性
                String errorMsg = ResManager.loadKDString("至少添加一个业务项目属性。", "BizItemValidator_30", "swc-hsbs-opplugin",
                        new Object[0]);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return;
            } else if (bizItemPropColl.size() > BizItemValidator.ADDPROP_MAXCOUNT) { // 属性数量 > 最大值
                String errorMsg = ResManager.loadKDString("最多支持添加50个关联属性，请重新选择。", "BizItemValidator_31",
                        "swc-hsbs-opplugin", new Object[0]);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return;
            }
        }
    }

    /**
     * 校验 薪酬标准下 非循环项目的 薪酬标准只能选否
     * 
     * @param data
     * @param dataEntity
     */
    private void checkSalaryStd(DynamicObject data, ExtendedDataEntity dataEntity) {
        // Only cycle "0" together with issalarystd "1" is rejected; a recurring item may use
        // either salary standard value.
        String cycle = data.getString("cycle");
        String issalarystd = data.getString("issalarystd");
        if (SWCStringUtils.equals(cycle, "0")
                && SWCStringUtils.equals(issalarystd, "1")) {
            String errorMsg = ResManager.loadKDString("业务项目为非循环项目时，“薪酬标准”必须为否。", "BizItemValidator_29",
                    "swc-hsbs-opplugin", new Object[0]);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
        }
    }

    private void checkData(DynamicObject data, ExtendedDataEntity dataEntity) {
        // 数据类型的名字
        String dataType = data.getString("datatype.name");
        // Without a data type name, neither the type checks nor the multiple-input check below
        // run.
        if (SWCStringUtils.isEmpty(dataType)) {
            return;
        }
        // 如果类型是文本
        if (dataType.equals(DataTypeEnum.TEXT.getDesc())) {
            // 数据长度大于0
            Integer dataLength = (Integer)data.get("datalength");
            // Length must be in (0, 255]: 1 and 255 pass, while null, 0 and 256 fail. On failure
            // the method returns, which also skips the multiple-input check.
            if (dataLength != null && dataLength > 0 && dataLength <= 255) {
                // passed
            } else {
                // 报错：数据类型为文本时，数据长度的数值范围为(0,255]。
                String errorMsg = ResManager.loadKDString("数据类型为文本时，数据长度的数值范围为(0,255]。",
                        "BizItemValidator_3",
                        "swc-hsbs-opplugin", new Object[0]);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return;
            }
        } else if (dataType.equals(DataTypeEnum.DATE.getDesc())) {
            // 如果数据类型是日期
            // 日期开始的日期和结束的日期
            Date earliestDate = data.getDate("earliestdate");
            Date lastDate = data.getDate("lastdate");
            // Order is checked only when both dates are present; equal dates pass because before
            // is strict.
            if (earliestDate != null && lastDate != null) {
                // 如果结束日期在开始日期之前 -> 报错结束日期不能早于开始日期
                if (lastDate.before(earliestDate)) {
                    addMessage(dataEntity,
                            ResManager.loadKDString("最晚日期必须晚于最早日期。", "BizItemValidator_16", "swc-hsbs-opplugin",
                                    new Object[0]),
                            ErrorLevel.FatalError);

                    return;
                }
            }
        } else if (dataType.equals(DataTypeEnum.NUMBERIC.getDesc())) {
            // 数值类型
            // 校验最大值
            String maxValue = data.getString("inputmaxval");
            // 校验最小值
            String minValue = data.getString("inputminval");

            // This rejects negative zero, such as "-0" or "-0.00", even though it would otherwise
            // match boundPattern.
            String negativeZeroPattern = "-0(\\.0*)?";
            // boundPattern allows an optional sign, then either a single 0 or 1 to 13 digits with
            // no leading zero, then an optional point with up to 10 digits. For example "12.5" and
            // "+0.25" pass, while "012", a 14-digit integer and "1.12345678901" fail; "5." passes
            // because the fraction may be empty.
            String boundPattern = "^([+-])?(([1-9]{1}\\d{0,12})|(0{1}))(\\.\\d{0,10})?$";
            // Empty bounds are allowed and skipped. Returning on a bad format keeps the BigDecimal
            // parsing below from ever seeing a string the patterns rejected.
            if (((!maxValue.isEmpty()) && (maxValue.matches(negativeZeroPattern) || !maxValue.matches(boundPattern)))
                    || ((!minValue.isEmpty())
                            && (minValue.matches(negativeZeroPattern) || !minValue.matches(boundPattern)))) {
                // 整数部分不能大于13位，小数部分不能大于10位
                addMessage(dataEntity, ResManager.loadKDString("最大输入值或最小输入值不合法，要求整数部分不能大于13位，小数部分不能大于10位。",
                        "BizItemValidator_22", "swc-hsbs-opplugin", new Object[0]),
                        ErrorLevel.FatalError);
                return;
            }

            // 校验小数位数限制
            String scaleLimit = data.getString("scalelimit");
            if (!SWCStringUtils.isEmpty(scaleLimit)) {
                // BigDecimal scale counts trailing zeros, so "1.50" has scale 2 and fails a limit
                // of 1, while "1.5" passes.
                int scaleLimitVal = Integer.parseInt(scaleLimit);
                if (!SWCStringUtils.isEmpty(minValue)) {
                    int minValueScale = new BigDecimal(minValue).scale();
                    if (minValueScale > scaleLimitVal) {
                        addMessage(dataEntity,
                            ResManager.loadKDString("最小输入值不符合小数位数限制。", "BizItemValidator_24",
                            "swc-hsbs-opplugin",
                                    new Object[0]), ErrorLevel.FatalError);
                    }
                }
                if (!SWCStringUtils.isEmpty(maxValue)) {
                    int maxValueScale = new BigDecimal(maxValue).scale();
                    if (maxValueScale > scaleLimitVal) {
                        addMessage(dataEntity,
                            ResManager.loadKDString("最大输入值不符合小数位数限制。", "BizItemValidator_25",
                            "swc-hsbs-opplugin",
                                    new Object[0]), ErrorLevel.FatalError);
                    }
                }
            } else {
                // A numeric item must have a scale limit; this message does not stop the max/min
                // comparison below.
                addMessage(dataEntity,
                    ResManager.loadKDString("数据类型为数值时，小数位数限制必填。", "BizItemValidator_27",
                    "swc-hsbs-opplugin",
                            new Object[0]), ErrorLevel.FatalError);
            }

            // 如果最大值小于最小值
            if (!maxValue.isEmpty() && !minValue.isEmpty()
                    && (new BigDecimal(maxValue).compareTo(new BigDecimal(minValue)) < 0)) {
                // The bounds are compared as decimals, not strings: max "9" with min "10" fails,
                // and equal values pass.
                addMessage(dataEntity, ResManager.loadKDString("最大输入值不可小于最小输入值。",
                        "BizItemValidator_5", "swc-hsbs-opplugin", new Object[0]),
                        ErrorLevel.FatalError);

            }
        }

        // 多次输入时，最大输入次数须大于1
        String multipleinput = data.getString("multipleinput");
        // Reached for every data type unless a return above fired; with multipleinput "1", a count
        // of 0 or 1 fails and 2 or more passes.
        int maxinputtime = data.getInt("maxinputtime");
        if (SWCStringUtils.equals(multipleinput, "1") && maxinputtime < 2) {
            addMessage(dataEntity, ResManager.loadKDString("多次输入值为“是”时，最大输入次数值请填写不小于2的整数。",
                    "BizItemValidator_20", "swc-hsbs-opplugin", new Object[0]),
                    ErrorLevel.FatalError);

        }
    }

    /**
     * oldData is the stored record from getAllDataMap, or null for new items, and only a non-null
     * oldData triggers the no-change rules. Each failing rule adds one message and returns, so at
     * most one area message is reported per item.
     */
    private void checkAreaType(DynamicObject oldData, DynamicObject data,
            ExtendedDataEntity dataEntity) {
        // 如果是更新就会有oldData,需要校验如下不可修改的字段
        String errorMsg = null;

        // 不可更新国家/地区类型
        if (oldData != null && !SWCStringUtils.equals(data.getString("areatype"),
                oldData.getString("areatype"))) {
            errorMsg = ResManager.loadKDString("不可更新国家/地区类型。", "BizItemValidator_14",
                    "swc-hsbs-opplugin", new Object[0]);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return;
        }

        // 不可更新国家/地区
        if (oldData != null && data.getLong("country.id") != oldData.getLong("country.id")) {
            errorMsg = ResManager.loadKDString("不可更新国家/地区。", "BizItemValidator_15",
                    "swc-hsbs-opplugin", new Object[0]);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return;
        }
        // Area type "2" requires a country with a nonzero id; every other area type value,
        // including an empty one, must leave the country unset or zero.
        if ("2".equals(data.getString("areatype"))) {// 地区类型为指定
            if (data.getDynamicObject("country") == null
                    || data.getLong("country.id") == 0) { // 不可为空
                errorMsg =
                        ResManager.loadKDString("国家/地区类型为指定时，国家/地区不可为空。", "BizItemValidator_0",
                                "swc-hsbs-opplugin", new Object[0]);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);

                return;
            }
        } else { // 地区类型为通用
            if (data.getDynamicObject("country") != null
                    && data.getLong("country.id") != 0) { // 不可录入
                errorMsg =
                        ResManager.loadKDString("国家/地区类型为通用时，国家/地区不可录入（更新引入请填写NULL）。", "BizItemValidator_9",
                                "swc-hsbs-opplugin", new Object[0]);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return;
            }
        }
    }

    private Map<Long, DynamicObject> getAllDataMap(ExtendedDataEntity[] dataEntities) {
        // An empty batch gives an empty map, which makes every item count as new to the callers.
        if (dataEntities == null || dataEntities.length == 0) {
            return new HashMap<>(0);
        }
        // 所有待校验的业务项目id集合
        List<Long> dataIdList = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // 查询已有的业务项目数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // Only records whose enable status is "1" or "10" are returned, so items stored with other
        // statuses are also missing from the map and treated like new ones.
        QFilter filter = new QFilter("id", "in", dataIdList);
        filter.and("enable", "in", new String[]{"1", "10"});
        // Only the fields compared later are loaded; for example classification drives the
        // attendance-item block in checkEnabledModify, and datatype.id, datalength and cycle drive
        // its locks.
        DynamicObject[] unabledChangeDataArray = helper.query(
                "id,bizitemcategory.id,applylevel,datatype.id,areatype,country.id,enable,datalength,cycle,oneoffconsume,classification",
                new QFilter[] {filter});
        if (unabledChangeDataArray == null || unabledChangeDataArray.length == 0) {
            return new HashMap<>(0);
        }
        // The map is keyed by id; unsaved items have no stored record and so no entry.
        return Arrays.stream(unabledChangeDataArray)
                .collect(Collectors.toMap(unabledChangeData -> unabledChangeData.getLong("id"),
                        unabledChangeData -> unabledChangeData));
    }

    /**
     * 启用状态下的业务项目，不允许更新数据类型、数据长度和循环；考勤业务项目不可在此更新
     * 
     * @param dataEntity
     * @param allDataMap
     */
    private boolean checkEnabledModify(ExtendedDataEntity dataEntity,
            Map<Long, DynamicObject> allDataMap) {
        DynamicObject data = dataEntity.getDataEntity();
        long dataId = data.getLong("id");
        boolean enableModify = true;
        // The locks apply only to items with a stored record whose incoming enable value is not
        // "10"; an item saved with enable "10" may change these fields.
        if (allDataMap.containsKey(dataId)
                && !SWCStringUtils.equals("10", data.getString("enable"))) {

            String errorMsg = null;
            DynamicObject oldData = allDataMap.get(dataId);
            // Classification "1" blocks every update from this page, whatever changed.
            if (SWCStringUtils.equals("1", oldData.getString("classification"))) {
                // 此项目为【考勤业务项目】，不可在业务项目列表页面更新。
                errorMsg = ResManager.loadKDString("此项目为【考勤业务项目】，不可在业务项目列表页面更新。",
                        "BizItemValidator_52", "swc-hsbs-opplugin", new Object[0]);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                enableModify = false;

            } else {
                // 校验数据类型
                if (data.getLong("datatype.id") != oldData.getLong("datatype.id")) {
                    // The three locked fields are tested as an else-if chain, so only the first
                    // change found is reported, in the order data type, data length, cycle.
                    errorMsg = ResManager.loadKDString("业务项目已启用，不可更新数据类型。",
                            "BizItemValidator_13", "swc-hsbs-opplugin", new Object[0]);
                    addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    enableModify = false;

                } 

                // 校验数据长度
                else if (data.getInt("datalength") != oldData.getInt("datalength")) {
                    errorMsg = ResManager.loadKDString("业务项目已启用，不可更新数据长度。",
                                                       "BizItemValidator_50", "swc-hsbs-opplugin",
                                                       new Object[0]);
                    addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    enableModify = false;

                // 校验循环
                } else if (!StringUtils.equals(data.getString("cycle"), oldData.getString("cycle"))) {
                    errorMsg = ResManager.loadKDString("业务项目已启用，不可更新循环。",
                                                       "BizItemValidator_51", "swc-hsbs-opplugin",
                                                       new Object[0]);
                    addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    enableModify = false;

                }
            }
        }
        // A false result makes saveValidator skip the remaining save checks for this entity.
        return enableModify;
    }

    /**
     * 校验删除操作
     * 
     * @param dataEntities
     */
    private void deleteValidator(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 循环和非循环的id集合
        List<Long> recurIdList = new ArrayList<>(dataEntities.length);
        List<Long> nonRecurIdList = new ArrayList<>(dataEntities.length);
        // 分开
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            // Recurring and non-recurring items are looked up in different business data entities,
            // so ids are split by the cycle flag first.
            boolean isCycle = dataObj.getBoolean("cycle");
            if (isCycle) {
                // 循环
                recurIdList.add(dataObj.getLong("id"));
            } else {
                // 非循环
                nonRecurIdList.add(dataObj.getLong("id"));
            }
        }

        // One helper serves both queries; it starts on the recurring entity and is switched to the
        // non-recurring one below, so the recurring query must run first.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        // 存储bizitem id = 被引用的数据
        Map<Long, List<DynamicObject>> usedRecurBizDataListMap = null;
        // 循环项目id 不为空
        if (recurIdList.size() > 0) {
            // 查询其已存在的数据中是否有使用要删除的业务项目
            DynamicObjectCollection bizDatas = helper.queryOriginalCollection(
                    "bizitem.id,salaryfile.person.name", new QFilter[] {
                            new QFilter("bizitem", "in", recurIdList)});
            // Groups referencing rows by item id; an item missing from the grouping has no
            // references.
            usedRecurBizDataListMap = bizDatas.stream().collect(
                    Collectors.groupingBy(usedBizData -> usedBizData.getLong("bizitem.id")));
        }

        // 存储bizitem id = 被引用的数据
        Map<Long, List<DynamicObject>> usedNonRecurBizDataListMap = null;
        // 非循环项目id 不为空
        if (nonRecurIdList.size() > 0) {
            // 切换实体
            helper.setEntityName("hsas_nonrecurbizdata");
            // 查询其已存在的数据中是否有使用要删除的业务项目
            DynamicObjectCollection bizDatas = helper.queryOriginalCollection(
                    "bizitem.id,salaryfile.person.name", new QFilter[] {
                            new QFilter("bizitem", "in", nonRecurIdList)});
            usedNonRecurBizDataListMap = bizDatas.stream().collect(
                    Collectors.groupingBy(usedBizData -> usedBizData.getLong("bizitem.id")));
        }
        // 循环所有数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String errorMsg = null;
            DynamicObject data = dataEntity.getDataEntity();
            boolean isCycle = data.getBoolean("cycle");
            Long itemId = data.getLong("id");
            // Each map stays null when the batch had no items of that kind, hence the null checks.
            if (isCycle) {
                if (usedRecurBizDataListMap != null && usedRecurBizDataListMap.containsKey(itemId)) {
                    // Only the person name from the first referencing row is shown; for example an
                    // item used by three salary files names just one of them.
                    errorMsg = MessageFormat.format(ResManager.loadKDString(
                            "存在引用不能被删除，{0}的业务数据引用了此资料数据。", "BizItemValidator_10",
                            "swc-hsbs-opplugin", new Object[0]), usedRecurBizDataListMap
                            .get(data.getLong("id")).get(0).getString("salaryfile.person.name"));
                }
            } else {
                if (usedNonRecurBizDataListMap != null && usedNonRecurBizDataListMap.containsKey(itemId)) {
                    errorMsg = MessageFormat.format(ResManager.loadKDString(
                            "存在引用不能被删除，{0}的业务数据引用了此资料数据。", "BizItemValidator_10",
                            "swc-hsbs-opplugin", new Object[0]), usedNonRecurBizDataListMap
                            .get(data.getLong("id")).get(0).getString("salaryfile.person.name"));
                }
            }

            // An unreferenced item gets no message, so the delete can go ahead for it.
            if (errorMsg != null) {
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }
}
