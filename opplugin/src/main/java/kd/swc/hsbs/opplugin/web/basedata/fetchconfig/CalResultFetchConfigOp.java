/*
 * Operation plugin for calculation-result fetch configurations that keeps fetch config items in
 * step with the main record. Inside the operation transaction the operation key picks the path:
 * save rebuilds items from each entity's calitemmatchentry rows, enable and disable change the
 * enable flag of items for all selected ids, and delete removes items one id at a time.
 * CalResultFetchConfigValidator is registered to check the data first, and calitemmatchentry is
 * requested in onPreparePropertys because the save path reads it.
 */
package kd.swc.hsbs.opplugin.web.basedata.fetchconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;
import kd.swc.hsbs.opplugin.validator.basedata.fetchconfig.CalResultFetchConfigValidator;

/**
 * 计算结果取值配置字段保存处理
 */
public class CalResultFetchConfigOp extends SWCDataBaseOp {
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        List<String> fieldKeys = eventArgs.getFieldKeys();
        fieldKeys.add("calitemmatchentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalResultFetchConfigValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String opKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        // Holds the id of every selected entity so enable, disable and delete act on the whole
        // batch, not only the first record.
        List<Long> idList = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            idList.add(dataEntity.getLong("id"));
        }
        switch (opKey) {
            case "save":
                for (DynamicObject dataEntity : dataEntities) {
                    this.doSaveFetchConfigItem(dataEntity);
                }
                break;
            case "disable":
                // Passes "0" as the new enable value. The trailing "1" is the same configType that
                // doSaveFetchConfigItem stores.
                FetchConfigHelper.updateFetchConfigItemEnable("0",
                    idList,
                    "1");
                break;
            case "enable":
                // Same call with "1", to re-enable the whole batch.
                FetchConfigHelper.updateFetchConfigItemEnable("1",
                    idList,
                    "1");
                break;
            case "delete":
                for (Long id : idList) {
                    FetchConfigHelper.deleteResultFetchConfigItem(id);
                }
            default:
                break;
        }
    }


    /**
     * Builds one map per calitemmatchentry row. Each map carries the owning config id, the row id,
     * the matched fetch item id, configType "1" and the header's enable flag. The whole list then
     * goes to saveFetchConfigItem in one call, so an entity with no rows yields an empty list.
     */
    private void doSaveFetchConfigItem(DynamicObject object) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        long fetchConfigId = object.getLong("id");
        String enable = object.getString("enable");
        DynamicObjectCollection objects =
            object.getDynamicObjectCollection("calitemmatchentry");
        for (DynamicObject obj : objects) {
            Map<String, Object> map = new HashMap<>(3);
            long fetchFieldEntryId = obj.getLong("id");
            long fetchItemId = obj.getDynamicObject("matchfetchitem").getLong("id");
            map.put("fetchConfigId", fetchConfigId);
            map.put("fetchFieldEntryId", fetchFieldEntryId);
            map.put("fetchitem", fetchItemId);
            map.put("configType",
                "1");
            map.put("enable", enable);
            list.add(map);
        }
        FetchConfigHelper.saveFetchConfigItem(list);
    }

}
