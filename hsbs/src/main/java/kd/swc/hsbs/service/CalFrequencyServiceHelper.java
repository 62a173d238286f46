/*
 * Checks that calculation frequencies stay unique per country among enabled records, both inside
 * the submitted batch and against enabled records already stored in hsbs_calfrequency. checkUnique
 * groups the batch by country and key and flags clashes inside the batch. It then queries the
 * stored records for the same countries and groups them by country. buildValidateResult adds
 * stored-record clashes to the same map. The returned map holds one message per clashing record,
 * keyed by its primary key; records without a clash are absent.
 */
package kd.swc.hsbs.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 核算频度ServiceHelper
 */
public class CalFrequencyServiceHelper {

    /**
     * <p> 根据 name，type，enable 校验 国家/地区 + 频度类型 组合是否唯一
     *
     * @param calFrequBos 待校验的核算频度
     * @return java.util.Map<java.lang.Long,java.lang.String>
     */
    public static Map<Long, String> checkUnique(List<DynamicObject> calFrequBos) {
        //根据“频度分类”和“名称”校验 <calFrequBoId,结果>
        Map<Long, String> result = new HashMap<>(calFrequBos.size());
        // An empty list returns an empty map without a database query.
        if (SWCListUtils.isEmpty(calFrequBos)) {
            return result;
        }
        String typeErrorMsg = ResManager.loadKDString("同一国家/地区已存在多条频度类型为%s、使用状态为可用的数据。", "CalFrequencyServiceHelper_1",
                "swc-hsbs-business", new Object[0]);
        String nameErrorMsg = ResManager.loadKDString("同一国家/地区已存在多条频度相同、使用状态为可用的数据。", "CalFrequencyServiceHelper_0",
                "swc-hsbs-business", new Object[0]);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_calfrequency");
        // 待校验数据根据国家分组，key：国家Id，value：map（key：频度，value:核算频度）
        Map<Long, Map<String, DynamicObject>> validateDataGroup = new HashMap<>(calFrequBos.size());
        // This first pass finds clashes inside the batch itself. A second record of the same
        // non-OTHER type in one country is flagged and left out of the group. OTHER records are
        // grouped by name as well, so each goes on to the database check and a second one with
        // the same name is flagged here.
        for (DynamicObject bo : calFrequBos) {
            Map<String, DynamicObject> groupList =
                    validateDataGroup.computeIfAbsent(bo.getLong("country.id"), val -> new HashMap<>(10));
            String frequencyType = bo.getString("type");
            boolean isOther = CalFrequencyEnum.OTHER.equals(CalFrequencyEnum.valueOf(frequencyType));
            // Keys are the type alone, or the type joined to the name with an underscore for
            // OTHER; the first record for a key stays in the group, so batch order decides which
            // record is flagged.
            String groupKey = isOther ? frequencyType + "_" + bo.getString("name") : frequencyType;
            if (groupList.containsKey(groupKey)) {
                // 已存在相同：其他按名称，非其他按频度
                result.put((Long)bo.getPkValue(), isOther ? nameErrorMsg
                        : String.format(Locale.ROOT, typeErrorMsg, CalFrequencyEnum.valueOf(frequencyType).getI18nName().loadKDString()));
                continue;
            }
            groupList.put(groupKey, bo);

        }
        // Only enabled records in the batch's countries are fetched. Batch records that are
        // already stored can come back here, which is why the later comparison skips a match on
        // the same primary key.
        QFilter countryFilter = new QFilter("country", "in", validateDataGroup.keySet());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        countryFilter.and(enableFilter);
        DynamicObject[] calFrequenciesQuery = serviceHelper.query("name,type,country.id", countryFilter.toArray());
        // 根据国家分组
        Map<Long, List<DynamicObject>> queryGroup = new HashMap<>(calFrequBos.size());
        for (DynamicObject queryCalFrequency : calFrequenciesQuery) {
            List<DynamicObject> groupList =
                    queryGroup.computeIfAbsent(queryCalFrequency.getLong("country.id"), val -> new ArrayList<>(10));
            groupList.add(queryCalFrequency);
        }

        return buildValidateResult(validateDataGroup, queryGroup, result);

    }

    /**
     * Compares every record left in the batch groups with the stored records of its country,
     * skipping the record itself. An OTHER record clashes only on an equal name; any other type
     * clashes first on an equal type, then on an equal name. The first clash found for a record
     * sets its message and ends its scan. Records flagged inside the batch are not in the groups,
     * so their messages are not overwritten.
     */
    private static Map<Long, String> buildValidateResult(Map<Long, Map<String, DynamicObject>> validateDataGroup,
            Map<Long, List<DynamicObject>> queryGroup, Map<Long, String> result) {
        String nameErrorMsg = ResManager.loadKDString("同一国家/地区已存在多条频度相同、使用状态为可用的数据。", "CalFrequencyServiceHelper_0",
                "swc-hsbs-business", new Object[0]);
        String typeErrorMsg = ResManager.loadKDString("同一国家/地区已存在多条频度类型为%s、使用状态为可用的数据。", "CalFrequencyServiceHelper_1",
                "swc-hsbs-business", new Object[0]);
        for (Map.Entry<Long, Map<String, DynamicObject>> entry : validateDataGroup.entrySet()) {
            // 国家id
            Long countryId = entry.getKey();
            // 分组后的待校验数据
            Map<String, DynamicObject> groupValidateData = entry.getValue();
            List<DynamicObject> queryData = queryGroup.get(countryId);
            // Countries with no enabled stored records have nothing to clash with.
            if (SWCListUtils.isEmpty(queryData)) {
                continue;
            }
            for (Map.Entry<String, DynamicObject> validateNodeBo : groupValidateData.entrySet()) {
                String validateName = validateNodeBo.getValue().getString("name");
                String validateType = validateNodeBo.getValue().getString("type");
                Long validatePkValue = (Long)validateNodeBo.getValue().getPkValue();
                // 同一个国家对应的核算频度
                for (DynamicObject queryNodeBo : queryData) {
                    Long queryPkValue = (Long)queryNodeBo.getPkValue();
                    // A record without a primary key is compared with every stored record of its
                    // country.
                    if (validatePkValue != null && validatePkValue.equals(queryPkValue)) {
                        continue;
                    }
                    if (CalFrequencyEnum.valueOf(validateType).equals(CalFrequencyEnum.OTHER)) {
                        // 校验是否名称相同
                        if (SWCStringUtils.equals(validateName, queryNodeBo.getString("name"))) {
                            result.put(validatePkValue, nameErrorMsg);
                            break;
                        }
                    } else {
                        // Example: a non-OTHER record whose type matches a stored record gets the
                        // type message with the frequency's localized name, even if the names
                        // differ; if the types differ but the names match, it gets the name
                        // message.
                        if (SWCStringUtils.equals(validateType, queryNodeBo.getString("type"))) {
                            result.put(validatePkValue, String.format(Locale.ROOT, typeErrorMsg,
                                    CalFrequencyEnum.valueOf(validateType).getI18nName().loadKDString()));
                            break;
                        }
                        if (SWCStringUtils.equals(validateName, queryNodeBo.getString("name"))) {
                            result.put(validatePkValue, nameErrorMsg);
                            break;
                        }
                    }

                }

            }
        }
        return result;
    }

}
