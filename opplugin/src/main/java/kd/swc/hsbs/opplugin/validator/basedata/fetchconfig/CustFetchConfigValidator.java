/*
 * Validates custom fetch configs according to the operation. Save checks the output and input
 * parameter rows in each record. Codes must pass StringCheckUtils.isEnglishChar and be unique, and
 * names must be unique, with errors added per offending row. Enable refuses more than one record.
 * Disable and delete load the stored "enable" values of all records with one FetchConfigHelper
 * query and reject each record whose value is not the one that operation allows.
 */
package kd.swc.hsbs.opplugin.validator.basedata.fetchconfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.fetchconfig.FetchConfigHelper;

import org.apache.commons.lang.StringUtils;

public class CustFetchConfigValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        switch (operateKey) {
            case "save":
                this.checkSaveFetchConfig(dataEntities);
                break;
            // Enable only limits the batch size here; a single record passes with no further check
            // in this class.
            case "enable":
                if (dataEntities.length > 1) {
                    throw new KDBizException(
                        ResManager.loadKDString("不允许批量启用，请重新选择数据。",
                            "FetchConfigValidator_11", "swc-hsbs-opplugin", new Object[0]));
                }
                break;
            case "disable":
                this.checkFetchConfigDisable(dataEntities);
                break;
            case "delete":
                this.checkDeleteFetchConfig(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Output and input rows are checked the same way but with separate sets, so one code can
     * appear once as an output and once as an input without error.
     */
    private void checkSaveFetchConfig(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection dynamicObjectCollection
                = dataEntity.getDataEntity().getDynamicObjectCollection("fetchfieldentry");

            Set<String> outParamSet = new HashSet<>(dynamicObjectCollection.size());
            Set<String> outParamNameSet = new HashSet<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String outPutParam = dynamicObject.getString("outputparam");
                String outPutParamName = dynamicObject.getString("outputparamname");

                // A row that fails the letters check is reported and never recorded, so a later
                // row with the same value gets the letters message again rather than a duplicate
                // message.
                if (!StringCheckUtils.isEnglishChar(outPutParam)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("出参[{0}]只能填写英文字母。", "CustFetchConfigValidator_1",
                            "swc-hsbs-opplugin", outPutParam));
                    continue;
                }
                // With output codes "a" and "a", the second row is reported as a duplicate; its
                // name is then neither checked nor recorded.
                if (outParamSet.contains(outPutParam)) {
                    this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("出参[{0}]不能重复。", "CustFetchConfigValidator_2",
                            "swc-hsbs-opplugin", outPutParam));
                    continue;
                }
                outParamSet.add(outPutParam);
                // Name uniqueness is checked only for rows whose code passed both earlier checks.
                // Because HashSet holds null, a second row with a null name is also reported.
                if (outParamNameSet.contains(outPutParamName)) {
                    this
                        .addErrorMessage(dataEntity,
                            ResManager.loadKDString("出参名称[{0}]不能重复。", "CustFetchConfigValidator_3",
                                "swc-hsbs-opplugin", outPutParamName));
                    continue;
                }
                outParamNameSet.add(outPutParamName);
            }

            // The sets are sized from the output row count; that size only sets the initial
            // capacity and does not limit the input rows.
            Set<String> inParamSet = new HashSet<>(dynamicObjectCollection.size());
            Set<String> inParamNameSet = new HashSet<>(dynamicObjectCollection.size());
            DynamicObjectCollection inputEntry
                = dataEntity.getDataEntity().getDynamicObjectCollection("inputfieldentry");
            for (DynamicObject dynamicObject : inputEntry) {
                String inPutParam = dynamicObject.getString("inputparam");
                String inputParamName = dynamicObject.getString("inputparamname");
                if (!StringCheckUtils.isEnglishChar(inPutParam)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("入参[{0}]只能填写英文字母。", "CustFetchConfigValidator_0",
                            "swc-hsbs-opplugin", inPutParam));
                    continue;
                }
                if (inParamSet.contains(inPutParam)) {
                    this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("入参[{0}]不能重复。", "CustFetchConfigValidator_4",
                            "swc-hsbs-opplugin", inPutParam));
                    continue;
                }
                inParamSet.add(inPutParam);
                if (inParamNameSet.contains(inputParamName)) {
                    this
                        .addErrorMessage(dataEntity,
                            ResManager.loadKDString("入参名称[{0}]不能重复。", "CustFetchConfigValidator_5",
                                "swc-hsbs-opplugin", inputParamName));
                    continue;
                }
                inParamNameSet.add(inputParamName);
            }

        }
    }

    private void checkDeleteFetchConfig(ExtendedDataEntity[] dataEntities) {
        // The ids of all records are collected so that one query returns every stored "enable"
        // value.
        List<Long> pkIds = Arrays.stream(dataEntities).map(param -> param.getDataEntity().getLong("id"))
            .collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectCustFetchConfigList(pkIds);
        // Each id may appear only once in the query result, because toMap here has no merge
        // function and throws IllegalStateException on a repeated key.
        Map<Long, String> fetchConfigMap = Arrays.stream(dynamicObjects)
            .collect(Collectors.toMap(key -> key.getLong("id"), value -> value.getString("enable")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");
            // An id missing from the result maps to null, which is not "10", so that record is
            // rejected.
            String type = fetchConfigMap.get(id);
            // Only a stored enable value of exactly "10" allows deletion.
            if (!StringUtils.equals("10", type)) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("只有待启用的数据才可以删除,启用过的数据只能禁用。",
                        "CustFetchConfigValidator_6", "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }

    private void checkFetchConfigDisable(ExtendedDataEntity[] dataEntities) {
        // This follows the same load-then-compare pattern as delete, but accepts a different
        // value.
        List<Long> pkIds = Arrays.stream(dataEntities).map(param -> param.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        FetchConfigHelper fetchConfigHelper = new FetchConfigHelper();
        DynamicObject[] dynamicObjects = fetchConfigHelper.selectCustFetchConfigList(pkIds);
        Map<Long, String> fetchConfigMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(key -> key.getLong("id"), value -> value.getString("enable")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");
            // Only a stored enable value of exactly "1" passes; a missing id maps to null and is
            // rejected.
            String type = fetchConfigMap.get(id);
            if (!StringUtils.equals("1", type)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("只能禁用已启用的数据", "CalResultFetchConfigValidator_4",
                                "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }
}
