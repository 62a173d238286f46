/*
 * Prepares, fills defaults for and normalises attendance business item records during save, submit
 * and audit. onPreparePropertys loads every field that the later hooks read or write.
 * beforeExecuteOperationTransaction then handles each record in one of two ways: it marks audited
 * records enabled, or, for any other operation, it fills in a unique code, resets and clears
 * fields that do not fit the chosen data type, and defaults the control strategy. Inside the
 * transaction, save and submit collect records whose names changed and pass them to FormulaHelper
 * under the "BS" tag, so that formula references show the new names.
 */
package kd.swc.hsbs.opplugin.web.basedata.attbizitem;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.common.enums.DataTypeEnum;
import kd.swc.hsbs.opplugin.validator.basedata.attbizitem.AttBizItemValidator;

public class AttBizItemSaveOp extends SWCDataBaseOp {
    /**
     * The prefix is joined with the record number to build uniquecode, so number "A01" gives
     * "BS_A01".
     */
    private static final String UNIQUE_CODE_PREFIX = "BS_";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Every field that dealDataType and setValByDataType touch is listed here, so it is
        // present on the entity when they set it.
        List<String> fieldKeyList = args.getFieldKeys();
        fieldKeyList.add("uniquecode");

        fieldKeyList.add("datatype");
        fieldKeyList.add("inputmaxval");
        fieldKeyList.add("inputminval");
        fieldKeyList.add("minvalue");
        fieldKeyList.add("maxvalue");
        //是否最小值为空
        fieldKeyList.add("isminvalnull");
        //是否最大值为空
        fieldKeyList.add("ismaxvalnull");
        //数据长度
        fieldKeyList.add("datalength");
        fieldKeyList.add("enable");
        fieldKeyList.add("country");

        //管控策略
        fieldKeyList.add("ctrlstrategy");
        //最早日期
        fieldKeyList.add("earliestdate");
        //最晚日期
        fieldKeyList.add("lastdate");
        //币别
        fieldKeyList.add("currency");
        //弹出层最大输入时间
        fieldKeyList.add("maxinputtime");
        //小数点保留位数
        fieldKeyList.add("scalelimit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AttBizItemValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Audit only switches enable to "1" and skips all data type handling; every other
        // operation key goes through the else branch.
        boolean isAudit = SWCStringUtils.equals(args.getOperationKey(), "audit");
        DynamicObject[] dynamicObjects = args.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (isAudit) {
                //启用
                dynamicObject.set("enable", "1");
            } else {
                String enable = dynamicObject.getString("enable");
                // The unique code is rebuilt only when enable holds "10"; for any other value, the
                // stored uniquecode is kept.
                if (SWCStringUtils.equals(enable, "10")) {
                    dynamicObject.set("uniquecode", UNIQUE_CODE_PREFIX + dynamicObject.getString("number"));
                }
                // The order of these calls matters, because setValByDataType nulls several fields
                // that dealDataType has just set. For a text item, minvalue goes from 0 to null
                // while isminvalnull stays "1". For a numeric item, datalength goes from 0 to
                // null.
                dealDataType(dynamicObject);
                //管控策略为空时设置默认值
                if (SWCStringUtils.isEmpty(dynamicObject.getString("ctrlstrategy"))) {
                    dynamicObject.set("ctrlstrategy", "7");
                }
                setValByDataType(dynamicObject);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // Only save and submit sync names; audit and other operation keys leave formula references
        // untouched.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            DynamicObject[] datas = args.getDataEntities();
            //<id, 新名称>
            Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0L).collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
            //唯一编码与主键的对应关系，由getChangeMap填充
            Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
            //获取已更名的公式引用项ids
            Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "BS", uniqueCodeRelMap);
            // When no name changed, the formula name update is skipped entirely.
            if (!changeMap.isEmpty()) {
                //更改公式引用的名称
                FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "BS");
            }
        }
    }

    /**
     * 根据数据类型清空不适用的字段
     */
    private void setValByDataType(DynamicObject bizItemObj) {
        // A data type outside the four branches below changes nothing here.
        Long dataTypeId = bizItemObj.getLong("datatype.id");
        if (dataTypeId == DataTypeEnum.TEXT.getCode()) {
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("currency", null);
        } else if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
            bizItemObj.set("datalength", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("currency", null);
        } else if (dataTypeId == DataTypeEnum.AMOUNT.getCode()) {
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("datalength", null);
        } else if (dataTypeId == DataTypeEnum.DATE.getCode()) {
            bizItemObj.set("maxvalue", null);
            bizItemObj.set("minvalue", null);
            bizItemObj.set("scalelimit", null);
            bizItemObj.set("currency", null);
            bizItemObj.set("datalength", null);
        }
    }

    /**
     * 根据不同的数据类型重新设值
     */
    private void dealDataType(DynamicObject bizItemObj) {
        // Unlike setValByDataType, this writes placeholder values: 0 for datalength, zero bounds
        // with both null flags set to "1", and null for fields that belong to other types. The
        // amount branch keeps currency, and the date branch keeps both dates.
        long dataTypeId = bizItemObj.getLong("datatype.id");
        if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
            bizItemObj.set("datalength", 0);
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("currency", null);
        } else if (dataTypeId == DataTypeEnum.TEXT.getCode()) {
            bizItemObj.set("minvalue", BigDecimal.ZERO);
            bizItemObj.set("maxvalue", BigDecimal.ZERO);
            bizItemObj.set("isminvalnull", "1");
            bizItemObj.set("ismaxvalnull", "1");
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("currency", null);
            bizItemObj.set("scalelimit", null);
        } else if (dataTypeId == DataTypeEnum.DATE.getCode()) {
            bizItemObj.set("datalength", 0);
            bizItemObj.set("minvalue", BigDecimal.ZERO);
            bizItemObj.set("maxvalue", BigDecimal.ZERO);
            bizItemObj.set("isminvalnull", "1");
            bizItemObj.set("ismaxvalnull", "1");
            bizItemObj.set("currency", null);
            bizItemObj.set("scalelimit", null);
        } else if (dataTypeId == DataTypeEnum.AMOUNT.getCode()) {
            bizItemObj.set("datalength", 0);
            bizItemObj.set("minvalue", BigDecimal.ZERO);
            bizItemObj.set("maxvalue", BigDecimal.ZERO);
            bizItemObj.set("isminvalnull", "1");
            bizItemObj.set("ismaxvalnull", "1");
            bizItemObj.set("earliestdate", null);
            bizItemObj.set("lastdate", null);
            bizItemObj.set("scalelimit", null);
        }
    }
}
