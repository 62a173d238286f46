/*
 * Keeps business item property records consistent when they are saved, submitted or audited.
 * onPreparePropertys loads the fields the handlers need, and onAddValidators registers
 * BizItemPropValidator. Before the transaction, audit marks each record enabled; any other
 * operation clears the fields that do not apply to the record's data type, and save or submit also
 * rebuild propuniquecode from the number. Inside a save or submit transaction, each existing
 * record's name is compared with its stored name, and renamed records are passed to FormulaHelper
 * so that references to the old name can be updated.
 */
package kd.swc.hsbs.opplugin.web.basedata.bizitemprop;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.common.enums.DataTypeEnum;
import kd.swc.hsbs.opplugin.validator.bizitemprop.BizItemPropValidator;

/**
 * 业务项目属性 - 操作校验插件
 */
public class BizItemPropCheckOp extends SWCDataBaseOp {

    /**
     * 项目属性项唯一标识前缀
     */
    private static final String UNIQUE_CODE_PREFIX = "BSP_";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The handlers below read or write these fields, so they are added here to be loaded with
        // the data entities.
        List<String> fieldKeyList = e.getFieldKeys();
        fieldKeyList.add("propuniquecode");
        fieldKeyList.add("datatype");
        fieldKeyList.add("inputmaxval");
        fieldKeyList.add("inputminval");
        fieldKeyList.add("minvalue");
        fieldKeyList.add("maxvalue");
        fieldKeyList.add("isminvalnull");
        fieldKeyList.add("ismaxvalnull");
        fieldKeyList.add("datalength");
        fieldKeyList.add("enable");
        fieldKeyList.add("ctrlstrategy");
        fieldKeyList.add("earliestdate");
        fieldKeyList.add("lastdate");
        fieldKeyList.add("scalelimit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizItemPropValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        boolean isAudit = SWCStringUtils.equals(args.getOperationKey(), "audit");
        boolean isSubmit = SWCStringUtils.equals(args.getOperationKey(), "submit");
        boolean isSave = SWCStringUtils.equals(args.getOperationKey(), "save");
        DynamicObject[] dynamicObjects = args.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Audit only sets enable and skips the data-type cleanup. Every other operation key
            // runs dealDataType, and save or submit also rebuild the unique code first.
            if (isAudit) {
                dynamicObject.set("enable", "1");
            } else {
                if (isSave || isSubmit) {
                    // Example: number "A01" gives propuniquecode "BSP_A01". The code is rebuilt on
                    // every save or submit, so it follows changes to the number.
                    dynamicObject.set("propuniquecode", UNIQUE_CODE_PREFIX + dynamicObject.getString("number"));
                }
                dealDataType(dynamicObject);
            }
        }

    }

    /**
     * 根据数据类型处理各个字段
     * @param dynamicObject 数据
     */
    private void dealDataType(DynamicObject dynamicObject) {
        // Each branch resets the fields that do not fit the chosen type. Numeric keeps the min,
        // max and scale settings, text keeps datalength, and date keeps the earliest and last
        // dates. A type id that matches none of the three leaves the record unchanged.
        long dataTypeId = dynamicObject.getLong("datatype.id");
        if (dataTypeId == DataTypeEnum.NUMBERIC.getCode()) {
            dynamicObject.set("datalength", 0);
            dynamicObject.set("earliestdate", null);
            dynamicObject.set("lastdate", null);
        } else if (dataTypeId == DataTypeEnum.TEXT.getCode()) {
            dynamicObject.set("minvalue", BigDecimal.ZERO);
            dynamicObject.set("maxvalue", BigDecimal.ZERO);
            dynamicObject.set("isminvalnull", "1");
            dynamicObject.set("ismaxvalnull", "1");
            dynamicObject.set("earliestdate", null);
            dynamicObject.set("lastdate", null);
            dynamicObject.set("scalelimit", null);
        } else if (dataTypeId == DataTypeEnum.DATE.getCode()) {
            dynamicObject.set("datalength", 0);
            dynamicObject.set("minvalue", BigDecimal.ZERO);
            dynamicObject.set("maxvalue", BigDecimal.ZERO);
            dynamicObject.set("isminvalnull", "1");
            dynamicObject.set("ismaxvalnull", "1");
            dynamicObject.set("scalelimit", null);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            DynamicObject[] datas = args.getDataEntities();
            // Only records with a non-zero id have a stored name to compare against, so new
            // records are filtered out. Collectors.toMap requires the ids in the batch to be
            // distinct.
            Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0)
                    .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));

            // 变更名称的唯一标识
            Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
            // 变更属性项名称
            Map<String, String> changeMap = getChangeMap(dataMap, uniqueCodeRelMap);
            // When no name changed, the formula update is skipped. "BSP" is the same prefix that
            // UNIQUE_CODE_PREFIX uses.
            if (!changeMap.isEmpty()) {
                FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "BSP");
            }

        }
    }

    /**
     * 获取属性项变更的map
     * @param dataMap 属性项id与属性项名称的map
     * @return 变更map
     */
    private Map<String, String> getChangeMap(Map<Long, String> dataMap, Map<String, String> uniqueCodeRelMap) {
        // With no existing records there is nothing to compare, so an empty map is returned and
        // the caller skips the formula update.
        if (dataMap == null || dataMap.isEmpty()) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
        // The names read here are the ones still stored in the database, and they act as the old
        // names for the comparison.
        DynamicObject[] oldDatas = helper.query("id,name,propuniquecode",
                new QFilter[]{new QFilter("id", "in", dataMap.keySet())});
        if (oldDatas == null || oldDatas.length <= 0) {
            return new HashMap<>(0);
        }
        Map<String, String> changeMap = new HashMap<>(16);
        String keyFormat = ".[%s]";
        for (DynamicObject oldData : oldDatas) {
            String oldName = oldData.getString("name");
            String newName = dataMap.get(oldData.getLong("id"));
            if (!SWCStringUtils.equals(oldName, newName)) {
                // Example: renaming "Base" to "Basic" maps ".[Base]" to ".[Basic]". The relation
                // map keys ".[Base]" to the stored propuniquecode. Locale.ROOT keeps the
                // formatting independent of the server locale.
                changeMap.put(String.format(Locale.ROOT, keyFormat, oldName), String.format(Locale.ROOT, keyFormat, newName));
                uniqueCodeRelMap.put(String.format(Locale.ROOT, keyFormat, oldName), oldData.getString("propuniquecode"));
            }
        }
        return changeMap;
    }
}
