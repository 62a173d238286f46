/*
 * Guards the enable, disable and delete operations on fetch configuration records before they run.
 * validate dispatches on the operation key. Enable is refused outright when more than one record
 * is selected. Disable and delete look up each selected record's enable value through
 * FetchConfigHelper and add an error to every record whose value is not the one the operation
 * accepts. Each record is checked on its own, so one bad row does not stop the others from being
 * reported.
 */
package kd.swc.hsbs.opplugin.validator.basedata.fetchconfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

import org.apache.commons.lang.StringUtils;

public class FetchConfigValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The base validator's checks run first, so their messages appear alongside the ones added
        // here.
        super.validate();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        switch (operateKey) {
            case "enable":
                if (dataEntities.length > 1) {
                    // Throwing, instead of adding a per-row message, aborts the whole batch, so
                    // selecting two records fails even when both are valid.
                    throw new KDBizException(ResManager.loadKDString("不允许批量启用，请重新选择数据。", "FetchConfigValidator_11", "swc-hsbs-opplugin", new Object[0]));
                }
                break;
            case "disable":
                checkFetchConfigDisable(dataEntities);
                break;
            case "delete":
                // Delete falls through to the empty default, so no other check follows it.
                checkDeleteFetchConfigEnable(dataEntities);
            default:
                break;
        }
    }



    /**
     * Reads the enable value from the records that selectFetchConfigList returns for the selected
     * ids, not from the submitted entities.
     */
    private void checkDeleteFetchConfigEnable(ExtendedDataEntity[] dataEntities) {
        List<Long> pkIds = Arrays.stream(dataEntities).map(param -> param.getDataEntity().getLong("id")).collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectFetchConfigList(pkIds);

        Map<Long, String> fetchConfigMap = Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(key -> key.getLong("id"), value -> value.getString("enable")));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");

            // An id missing from the query result gives null, which never equals "10", so that
            // record is rejected too.
            String type = fetchConfigMap.get(id);
            // Only the exact value "10" passes; for example, a record whose enable value is "1"
            // gets the delete error.
            if (!StringUtils.equals("10",type)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有待启用的数据才可以删除,启用过的数据只能禁用。", "FetchConfigValidator_16", "swc-hsbs-opplugin", new Object[0]));
            }

        }
    }

    private void checkFetchConfigDisable(ExtendedDataEntity[] dataEntities) {
        List<Long> pkIds = Arrays.stream(dataEntities).map(param -> param.getDataEntity().getLong("id")).collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectFetchConfigList(pkIds);

        Map<Long, String> fetchConfigMap = Arrays.stream(dynamicObjects).collect(
                Collectors.toMap(key -> key.getLong("id"), value -> value.getString("enable")));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");

            String type = fetchConfigMap.get(id);
            // Uses the same lookup as the delete check but accepts only "1"; a record at "10", or
            // one absent from the query, is rejected.
            if (!StringUtils.equals("1",type)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只能禁用已启用的数据。", "FetchConfigValidator_17", "swc-hsbs-opplugin", new Object[0]));
            }

        }
    }
}
