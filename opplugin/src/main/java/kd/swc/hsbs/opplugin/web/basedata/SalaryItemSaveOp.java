/*
 * Save and submit handling for salary items. onPreparePropertys widens the loaded fields and
 * onAddValidators adds SalaryItemSaveValidator. beforeExecuteOperationTransaction then zeroes
 * datalength for non-text types and, for items already stored, copies datatype, datalength and
 * salaryitemtype back from the database when the stored enable is 1 or 0, and copies country and
 * areatype whatever the enable. Inside the transaction, beginOperationTransaction sets uniquecode
 * to "SL_" plus number, copies calblock from the salary item type, and hands the names of stored
 * items to FormulaHelper so that formula element names follow a rename. New records (id 0) skip
 * both database lookups.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.common.enums.DataTypeEnum;
import kd.swc.hsbs.opplugin.validator.basedata.SalaryItemSaveValidator;

/**
 * @description 薪酬项目-保存
 */
public class SalaryItemSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are added so that the validator and the steps below can read the properties
        // from the loaded entities.
        fieldKeys.add(FIELD_SYSINSNAME);
        fieldKeys.add("uniquecode");
        fieldKeys.add("datatype");
        fieldKeys.add("dataprecision");
        fieldKeys.add("dataround");
        fieldKeys.add("datalength");
        fieldKeys.add("country.id");
        fieldKeys.add("taxtag");
        fieldKeys.add("ispayoutitem");
        fieldKeys.add("calblock");
        fieldKeys.add("iscostallot");
        fieldKeys.add("statisticstag.areatype");
        fieldKeys.add("statisticstag.country.id");

    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        //校验
        args.addValidator(new SalaryItemSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        // Base class handling runs first, and only after it does this class alter the entities.
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dynamicObjects = args.getDataEntities();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            // An id of 0 marks a record not yet stored; only stored ids are collected for the
            // lookups.
            if (id != 0) {
                ids.add(id);
            }
            // 数据类型id不为1030时，字符长度置为0
            if (dynamicObject.getLong("datatype.id") != DataTypeEnum.TEXT.getCode()) {
                dynamicObject.set("datalength", 0);
            }
        }
        // When the batch holds only new records, no query runs and nothing is restored.
        if (!ids.isEmpty()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
            QFilter filter = new QFilter("id", "in", ids);
            Set<String> enableSet = new HashSet<>();
            // 只查询启用状态为1或0的数据
            enableSet.add("1");
            enableSet.add("0");
            filter.and("enable", "in", enableSet);
            // Rows come back only for stored ids whose enable is 1 or 0.
            DynamicObject[] dataStorageColl = helper.query("id,datatype,datalength,dataprecision,dataround,enable,country,areatype,salaryitemtype",
                new QFilter[] {filter});
            // Stored rows are indexed by id so that each incoming entity is matched with one map
            // lookup.
            Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);
            for (DynamicObject dataStorage : dataStorageColl) {
                long id = dataStorage.getLong("id");
                dataStorageMap.put(id, dataStorage);
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                long id = dynamicObject.getLong("id");
                // New entities, and those whose stored row was filtered out by enable, keep the
                // values that were submitted.
                if (id != 0 && dataStorageMap.get(id) != null) {
                    DynamicObject dataStorage = dataStorageMap.get(id);
                    // The mainFields values overwrite the submitted ones, so edits to data type,
                    // length or item type on an item stored with enable 1 or 0 are replaced by the
                    // stored values.
                    for (String field : mainFields) {
                        dynamicObject.set(field, dataStorage.get(field));
                    }
                }
            }

            // 国家与区域类型不限启用状态，按库中数据回写
            this.filterCountryUpdate(ids, dynamicObjects);
        }

    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // Only the save and submit keys reach this block; any other key skips the code derivation
        // and the formula rename.
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            // 保存唯一性代码前缀SL_和薪酬项目代码一致
            // 保存计算区块,计算区块取自薪酬项目类型
            DynamicObject[] dynamicObjects = args.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                // For example, number "A01" gives uniquecode "SL_A01".
                String uniqueCode = "SL_" + number;
                dynamicObject.set("uniquecode", uniqueCode);
                DynamicObject salaryItemTypeObj = dynamicObject.getDynamicObject("salaryitemtype");
                // salaryitemtype must be set on every entity; a null reference here throws
                // NullPointerException when get is called on it.
                dynamicObject.set("calblock", salaryItemTypeObj.get("calblock"));
            }

            // 名称变更更新计算公式
            DynamicObject[] datas = args.getDataEntities();
            // Maps each stored id to its current name, leaving out new records (id 0).
            Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0)
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("name")));
            Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
            // uniqueCodeRelMap starts empty and is passed to getChangeMap and then again to
            // updateCalElementName. An empty changeMap means no update call is made.
            final Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "SL", uniqueCodeRelMap);
            if (!changeMap.isEmpty()) {
                FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "SL");
            }
        }

    }

    /**
     * Copies country and areatype from the stored row onto each matching entity. Unlike the
     * mainFields restore it has no enable filter, so these two fields follow the database for
     * every stored item that is found.
     */
    private void filterCountryUpdate(Set<Long> ids, DynamicObject[] dynamicObjects) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] dataStorageColl = helper.query("country,areatype", new QFilter[] {filter});
        Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);
        for (DynamicObject dataStorage : dataStorageColl) {
            long id = dataStorage.getLong("id");
            dataStorageMap.put(id, dataStorage);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            if (id != 0 && dataStorageMap.get(id) != null) {
                DynamicObject dataStorage = dataStorageMap.get(id);
                for (String field : areatypeFields) {
                    dynamicObject.set(field, dataStorage.get(field));
                }
            }
        }
    }

    private static final String FIELD_SYSINSNAME = "sysinsname";

    /**
     * These fields are restored from storage only when the stored enable is 1 or 0.
     */
    private static final String[] mainFields =
        new String[] {"datatype", "datalength", "salaryitemtype"};

    /**
     * These fields are restored by filterCountryUpdate for any stored enable value.
     */
    private static final String[] areatypeFields =
        new String[] {"country", "areatype"};
}
