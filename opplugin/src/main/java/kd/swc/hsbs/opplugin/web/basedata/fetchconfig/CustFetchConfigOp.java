/*
 * Operation plugin for custom fetch configurations that mirrors each configuration's
 * fetchfieldentry rows into fetch config items tagged with configType "2". The operation key
 * chosen inside the transaction decides the work: save rebuilds items per entity, enable and
 * disable change the enable flag for all selected ids in one batch call, and delete removes items
 * one id at a time. CustFetchConfigValidator is registered before any of this, and fetchfieldentry
 * is loaded because the save path reads it.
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
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;
import kd.swc.hsbs.opplugin.validator.basedata.fetchconfig.CustFetchConfigValidator;

public class CustFetchConfigOp extends SWCDataBaseOp {

    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        List<String> fieldKeys = eventArgs.getFieldKeys();
        fieldKeys.add("fetchfieldentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CustFetchConfigValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String opKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        // Collects the ids up front so the batch enable/disable call and the delete loop share one
        // list. With one entity selected, the list holds just that id.
        List<Long> pkIds = Arrays.stream(dataEntities).map(param -> param.getLong("id")).collect(Collectors.toList());
        switch (opKey) {
            case "save":
                for (DynamicObject dataEntity : dataEntities) {
                    this.doSaveFetchConfigItem(dataEntity);
                }
                break;
            case "disable":

                // The trailing "2" matches the configType that doSaveFetchConfigItem writes for
                // this kind of configuration.
                FetchConfigHelper.batchUpdateFetchConfigItemEnable("0",
                        pkIds,
                        "2");
                break;
            case "enable":

                FetchConfigHelper.batchUpdateFetchConfigItemEnable("1",
                        pkIds,
                        "2");
                break;
            case "delete":
                for (Long pkId : pkIds) {
                    FetchConfigHelper.deleteResultFetchConfigItem(pkId);
                }
            default:
                break;
        }
    }

    /**
     * Rows whose fetchitem id is 0, meaning no fetch item was picked, are skipped, so only filled
     * rows become items. The list, which may be empty, is passed to updateFetchConfigItem together
     * with "custfetchconfig", the same key under which each map stores the owner id.
     */
    private void doSaveFetchConfigItem(DynamicObject object) {
        String enable = object.getString("enable");
        List<Map<String, Object>> list = new ArrayList<>(10);
        long custFetchConfig = object.getLong("id");
        DynamicObjectCollection objects =
                object.getDynamicObjectCollection("fetchfieldentry");
        for (DynamicObject obj : objects) {
            Map<String, Object> map = new HashMap<>(5);
            long fetchFieldEntryId = obj.getLong("id");
            long fetchItemId = obj.getLong("fetchitem.id");
            if (fetchItemId != 0) {
                map.put("custfetchconfig", custFetchConfig);
                map.put("fetchfieldentry", fetchFieldEntryId);
                map.put("fetchitem", fetchItemId);
                map.put("enable", enable);
                map.put("configType",
                        "2");
                list.add(map);
            }
        }
        FetchConfigHelper.updateFetchConfigItem(list, "custfetchconfig");
    }
}
