/*
 * Checks the enable operation on attendance-payroll integration mapping records. Only one record
 * may be enabled per call. A record that is already enabled is rejected, and so is a disabled one
 * when an enabled record already exists for the same country and organization. validate dispatches
 * on the operation key. enableValidator gathers country and org ids and queries the enabled
 * records, and checkDataOnlyOne matches each entity against that result by a concatenated id key.
 */
package kd.swc.hsbs.opplugin.validator.basedata.attinteg;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.attinteg.AttIntegMapScmHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 考勤薪资集成管理组织表校验
 *
 */
public class AttIntegMapScmValidator extends SWCDataBaseValidator {

    @Override
    public void validate(){
        // The base validator's checks run first; operation keys other than "enable" get no further
        // checks here.
        super.validate();
        String operateKey =getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        switch (operateKey) {
            case "enable" :
                // Selecting more than one row aborts the whole operation with an exception instead
                // of adding a per-row error message.
                if(dataEntities.length > 1){
                    throw new KDBizException(ResManager.loadKDString("不允许批量启用，请重新选择数据。", "AttIntegMapScmValidator_1", "swc-hsbs-opplugin", new Object[0]));
                }
                enableValidator(dataEntities);
                break;
            default:break;
        }
    }



    /**
     * 启用校验
     * @param dataEntities
     */
    private void enableValidator(ExtendedDataEntity[] dataEntities){
        // 国家、组织的集合
        Set<Long> countryIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for(ExtendedDataEntity entity : dataEntities){
            DynamicObject obj = entity.getDataEntity();
            // An enable value of "1" marks an enabled record; such a row is flagged and its ids
            // are left out of the query sets.
            if(StringUtils.equals(obj.getString("enable"), "1")){
                // 校验状态为可用的不能操作
                String errorMsg = ResManager.loadKDString("数据已为可用状态。", "AttIntegMapScmValidator_2", "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(entity, errorMsg);
            } else {
                countryIds.add(obj.getLong("country.id"));
                orgIds.add(obj.getLong("org.id"));
            }
        }

       // 组织+国家+enable=1：同一个组织同一个地区只能有一行数据
        QFilter qFilter = new QFilter("country.id", "in", countryIds);
        qFilter.and(new QFilter("org.id","in", orgIds));
        qFilter.and(new QFilter("enable", "=","1"));
        DynamicObjectCollection dyobjCol = AttIntegMapScmHelper.queryAttIntegMapScmList(qFilter);
        // The key is the country id followed by the org id as decimal text, e.g. country 12 and
        // org 34 give "1234"; on duplicate keys the first row is kept.
        Map<String,DynamicObject> dyobjMap = dyobjCol.stream().collect(Collectors.toMap(
                entry -> String.valueOf(entry.getLong("country.id")) + String.valueOf(entry.getLong("org.id")),
                Function.identity(), (o1, o2) -> o1));
        checkDataOnlyOne(dataEntities,dyobjMap);
    }

    /**
     * 校验一个组织一个国家地区下只能有1条可用状态的映射方案
     * 
     * @param dataEntities
     * @param dyobjMap
     */
    private void checkDataOnlyOne(ExtendedDataEntity[] dataEntities, Map<String,DynamicObject> dyobjMap) {
        // An entity is rejected when the map already holds an enabled row under the same
        // country-and-org key.
        for(ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            // 组装数据
            String dataKey = String.valueOf(dataEntity.getString("country.id")) + String.valueOf(dataEntity.getLong("org.id"));
            // 校验合法性
            if(dyobjMap.containsKey(dataKey)){
                String errorMsg = ResManager.loadKDString("启用失败，一个算发薪管理组织一个国家/地区下仅可存在1个可用状态的映射方案。", "AttIntegMapScmValidator_0", "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(entity, errorMsg);
            }
        }
    }

}
