/*
 * Operation plugin for standard fetch configurations that keeps fetch config items with configType
 * "0" in line with each configuration's fetchfieldentry rows. In the operation transaction the key
 * selects one of three paths: save rebuilds items per entity, enable or disable does one batch
 * flag update over all selected ids, and delete makes one call over all ids. FetchConfigValidator
 * is registered to check records first, and the header enable flag, the entry rows and their ids
 * are requested in onPreparePropertys because the save path reads them.
 */
package kd.swc.hsbs.opplugin.web.basedata.fetchconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;
import kd.swc.hsbs.opplugin.validator.basedata.fetchconfig.FetchConfigValidator;

/**
 * @Description 取值配置字段保存处理
 */
public class FetchConfigOp extends SWCDataBaseOp {

    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("fetchfieldentry");
        fieldKeys.add("fetchfieldentry.id");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new FetchConfigValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String opKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        List<Long> pkIds = Arrays.stream(dataEntities).map(param -> param.getLong("id")).collect(Collectors.toList());
        switch (opKey) {
            case "save":
                for (DynamicObject dataEntity : dataEntities) {
                    this.doSaveFetchConfigItem(dataEntity);
                }
                break;
            case "disable":

                // Sets enable to "0" for the items of the selected configs. The trailing "0"
                // matches the configType written on save.
                FetchConfigHelper.batchUpdateFetchConfigItemEnable("0",
                        pkIds,
                        "0");
                break;
            case "enable":

                FetchConfigHelper.batchUpdateFetchConfigItemEnable("1",
                        pkIds,
                        "0");
                break;
            case "delete":
                // Delete receives every id in the batch.
                FetchConfigHelper.deleteFetchConfig(pkIds,
                        "10");
            default:
                break;
        }
    }

    /**
     * Returns before building anything when the entity has no fetchfieldentry rows, so
     * updateFetchConfigItem is not called in that case. Otherwise each row with a non-zero
     * fetchitem id becomes a map. For example, three rows where one has no item give a list of
     * two. That list is passed with the key "fetchconfig", which names the owner-id field in each
     * map.
     */
    private void doSaveFetchConfigItem(DynamicObject dynamicObject) {
        String enable = dynamicObject.getString("enable");
        List<Map<String, Object>> list = new ArrayList<>(10);
        long fetchConfigId = dynamicObject.getLong("id");
        DynamicObjectCollection objects = dynamicObject.getDynamicObjectCollection(
                "fetchfieldentry");
        if (SWCListUtils.isEmpty(objects)) {
            return;
        }
        for (DynamicObject obj : objects) {
            Map<String, Object> map = new HashMap<>(3);
            long fetchFieldEntryId = obj.getLong("id");
            long fetchItemId = obj.getLong("fetchitem.id");
            if (fetchItemId != 0) {
                map.put("fetchconfig", fetchConfigId);
                map.put("fetchfieldentry", fetchFieldEntryId);
                map.put("fetchitem", fetchItemId);
                map.put("enable", enable);
                map.put("configType",
                        "0");
                list.add(map);
            }
        }
        FetchConfigHelper.updateFetchConfigItem(list, "fetchconfig");
    }
}
