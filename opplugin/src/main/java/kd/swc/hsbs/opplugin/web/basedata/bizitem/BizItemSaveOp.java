/*
 * Normalises business items as they pass through save, submit and audit. onPreparePropertys loads
 * every field the later steps read or write. beforeExecuteOperationTransaction then either marks
 * audited items and their property rows as audited, or, for other operations, fills the unique
 * code of disabled items, clears fields that do not fit the data type through dealDataType
 * followed by setValByDataType, defaults the control strategy and fixes the input count. Inside
 * the transaction, beginOperationTransaction hands an id-to-name map to FormulaHelper and calls
 * updateCalElementName only when FormulaHelper reports changes.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizitem;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.common.enums.DataTypeEnum;
import kd.swc.hsbs.opplugin.validator.bizitem.BizItemValidator;

/**
 * 业务项目保存
 */
public class BizItemSaveOp extends SWCDataBaseOp {

    /**
     * Prefix for the unique code given to disabled items; number X001 becomes BS_X001.
     */
    private static final String UNIQUE_CODE_PREFIX = "BS_";

    /**
     * Every field read or set in the before-transaction step is listed here, including the
     * property entry rows and their audit flag, so they are present on the entities.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("uniquecode");
        fieldKeyList.add("datatype");
        fieldKeyList.add("inputmaxval");
        fieldKeyList.add("inputminval");
        fieldKeyList.add("minvalue");
        fieldKeyList.add("maxvalue");
        fieldKeyList.add("isminvalnull");
        fieldKeyList.add("ismaxvalnull");
        fieldKeyList.add("datalength");
        fieldKeyList.add("enable");
        fieldKeyList.add("country");
        fieldKeyList.add("ctrlstrategy");
        fieldKeyList.add("earliestdate");
        fieldKeyList.add("lastdate");
        fieldKeyList.add("currency");
        fieldKeyList.add("maxinputtime");
        fieldKeyList.add("bizitemcategory");
        fieldKeyList.add("scalelimit");
        fieldKeyList.add("cycle");
        fieldKeyList.add("multipleinput");
        fieldKeyList.add("issalarystd");
        fieldKeyList.add("bizitempropentry");
        fieldKeyList.add("bizitempropentry.propisaudit");
        fieldKeyList.add("isextprop");
        fieldKeyList.add("oneoffconsume");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizItemValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Computed once per call, because the operation key is the same for every entity in the
        // batch.
        boolean isAudit = SWCStringUtils.equals(e.getOperationKey(), "audit");
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            if (isAudit) {
                // 审核，启用数据
                dynamicObject.set("enable", "1");
                DynamicObjectCollection propEntryColl = dynamicObject.getDynamicObjectCollection("bizitempropentry");
                for (DynamicObject propEntryObj : propEntryColl) {
                    propEntryObj.set("propisaudit", "1");
                }
                continue;
            }
            // 禁用状态时唯一编码改为前缀加编码
            if (SWCStringUtils.equals(dynamicObject.getString("enable"), "10")) {
                dynamicObject.set("uniquecode", BizItemSaveOp.UNIQUE_CODE_PREFIX + dynamicObject.getString("number"));
            }
            // dealDataType must run before setValByDataType, since the second pass nulls several
            // fields the first set to zero; a TEXT item ends with minvalue and maxvalue null but
            // isminvalnull and ismaxvalnull still 1.
            dealDataType(dynamicObject);
            // An empty control strategy falls back to 5; a non-empty value is left untouched.
            if (SWCStringUtils.isEmpty(dynamicObject.getString("ctrlstrategy"))) {
                dynamicObject.set("ctrlstrategy", "5");
            }
            // 处理多次录入
            boolean isCycle = dynamicObject.getBoolean("cycle");
            // A cycle item gets maxinputtime 0; a non-cycle item with multipleinput 0 gets 1; any
            // other multipleinput keeps the entered maxinputtime.
            if (isCycle) {
                dynamicObject.set("maxinputtime", 0);
            } else {
                String multipleInput = dynamicObject.getString("multipleinput");
                if (SWCStringUtils.equals(multipleInput, "0")) {
                    dynamicObject.set("maxinputtime", 1);
                }
            }

            //根据数据类型设值
            setValByDataType(dynamicObject);
        }
    }

    /**
     * 根据数据类型清空不适用的字段
     * @param bizItemObj 业务项目
     */
    private void setValByDataType(DynamicObject bizItemObj) {
        // Second pass over the type: for each of the four known types it sets to null the fields
        // that type does not use, overriding zeros written by dealDataType; any other data type id
        // leaves the item unchanged.
        Long dataTypeId = bizItemObj.getLong("datatype.id");
        if (dataTypeId == DataTypeEnum.TEXT.getCode()) {
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("currency", null);
        } else if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
            // A NUMBERIC item keeps its bounds and scale; datalength, set to 0 by dealDataType,
            // ends up null.
            bizItemObj.set("datalength", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("currency", null);
        } else if (dataTypeId == DataTypeEnum.AMOUNT.getCode()) {
            // An AMOUNT item keeps only its currency among these fields.
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("datalength", null);
        } else if (dataTypeId == DataTypeEnum.DATE.getCode()) {
            // A DATE item keeps its earliest and last dates.
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("currency", null);
            bizItemObj.set("datalength", null);
        }
    }

    /**
     * 根据数据类型置空部分字段
     * @param dynamicObject 动态实体
     */
    private void dealDataType(DynamicObject dynamicObject) {
        // First pass: unused numeric fields get 0 or BigDecimal.ZERO with the null flags set to 1,
        // and unused date, currency and scale fields get null; an unknown type id matches no
        // branch.
        long dataTypeId = dynamicObject.getLong("datatype.id");
        if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
            dynamicObject.set("datalength", 0);
            dynamicObject.set("earliestdate", null);
            dynamicObject.set("lastdate", null);
            dynamicObject.set("currency", null);
        } else if (dataTypeId == DataTypeEnum.TEXT.getCode()) {
            // Text keeps datalength; bounds become zero with both null flags set to 1.
            dynamicObject.set("minvalue", BigDecimal.ZERO);
            dynamicObject.set("maxvalue", BigDecimal.ZERO);
            dynamicObject.set("isminvalnull", "1");
            dynamicObject.set("ismaxvalnull", "1");
            dynamicObject.set("earliestdate", null);
            dynamicObject.set("lastdate", null);
            dynamicObject.set("currency", null);
            dynamicObject.set("scalelimit", null);
        } else if (dataTypeId == DataTypeEnum.DATE.getCode()) {
            dynamicObject.set("datalength", 0);
            dynamicObject.set("minvalue", BigDecimal.ZERO);
            dynamicObject.set("maxvalue", BigDecimal.ZERO);
            dynamicObject.set("isminvalnull", "1");
            dynamicObject.set("ismaxvalnull", "1");
            dynamicObject.set("currency", null);
            dynamicObject.set("scalelimit", null);

        } else if (dataTypeId == DataTypeEnum.AMOUNT.getCode()) {
            dynamicObject.set("datalength", 0);
            dynamicObject.set("minvalue", BigDecimal.ZERO);
            dynamicObject.set("maxvalue", BigDecimal.ZERO);
            dynamicObject.set("isminvalnull", "1");
            dynamicObject.set("ismaxvalnull", "1");
            dynamicObject.set("earliestdate", null);
            dynamicObject.set("lastdate", null);
            dynamicObject.set("scalelimit", null);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base transaction step runs before the formula name update.
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Name handling applies only to save and submit; audit and other keys skip it.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            DynamicObject[] datas = e.getDataEntities();
            // Entities with id 0 are left out; toMap throws IllegalStateException on a repeated id
            // and NullPointerException on a null name.
            Map<Long, String> dataMap = Arrays.stream(datas)
                    .filter(data -> data.getLong("id") != 0)
                    .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
            // Created empty here and passed to both FormulaHelper calls as the same instance.
            Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
            Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "BS", uniqueCodeRelMap);
            if (!changeMap.isEmpty()) {
                FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "BS");
            }
        }
    }
}
