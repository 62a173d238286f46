/*
 * On save with an "id" option variable, the plugin rebuilds the tax parameters of that node from
 * the "countryentryentity" rows of the first saved entity. Unlike a merge, the stored map is
 * replaced by a fresh one that holds only "countryInfo", a list with one map per country row. The
 * previously stored map is read only to carry over each country's operator and operate time.
 * setOperatorInfo keeps them when the country's "opentaxcal" flag is unchanged and stamps the
 * current user and time otherwise. It uses getOldCountryDataByCountryId to find the old entry by
 * country id.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬福利-薪资核算-参数项-个税参数的操作插件
 */
public class SalaryTaxParamSaveOp extends SWCDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<>();
            if (option.tryGetVariableValue("id", id)) {
                // A non-numeric "id" makes Long.parseLong throw, and no parameters are written.
                Long nodeId = Long.parseLong(id.getValue());
                this.saveCountryTaxInfo(args, nodeId);
            }
        }
    }

    /**
     * 保存个税参数各国家的个税信息
     * @param args 操作事务参数
     * @param nodeId 参数组ID
     */
    private void saveCountryTaxInfo(BeginOperationTransactionArgs args, Long nodeId) {
        DynamicObject dynamicObject = args.getDataEntities()[0];
        DynamicObjectCollection countryDatas = dynamicObject.getDynamicObjectCollection("countryentryentity");
        // Because this map is new, any other key stored for the node is dropped on every save.
        Map<String,Object> paramMap = new HashMap<>(16);
        if (countryDatas == null || countryDatas.size() == 0) {
            // With no country rows, an empty map is saved, which clears the node's stored tax
            // parameters.
            SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            return;
        }

        // 查询已有参数值
        Map<String, Object> oldDataMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
        List<Map<String,Object>> countryList = new ArrayList<>(countryDatas.size());
        // 遍历保存各国家税务信息
        for (DynamicObject countryObj : countryDatas) {
            Map<String,Object> countryMap = new HashMap<>(16);
            // The stored keys use camelCase names that differ from the entry field names, and
            // getOldCountryDataByCountryId looks them up by those stored names.
            long countryId = countryObj.getLong("countryid");
            countryMap.put("countryId", countryId);
            String countryNumber=countryObj.getString("countrynumber");
            countryMap.put("countryNumber", countryNumber);
            String countryName=countryObj.getString("countryname");
            countryMap.put("countryName", countryName);
            boolean enableTaxCal = countryObj.getBoolean("opentaxcal");
            countryMap.put("enableTaxCal", enableTaxCal);
            // 设置更改人和更改时间
            this.setOperatorInfo(oldDataMap, countryMap, countryObj);
            // 计税模式固定为0
            countryMap.put("taxCalModel", "0");
            countryList.add(countryMap);
        }
        paramMap.put("countryInfo", countryList);
        SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
    }

    /**
     * 设置国家更改人和更改时间，前提是国家对应的“申报个税”值有变动，才会更新更改人和更改时间
     * @param oldDataMap 原有参数值
     * @param countryMap 国家信息
     * @param countryObj 国家动态对象
     */
    private void setOperatorInfo(Map<String, Object> oldDataMap, Map<String, Object> countryMap,
            DynamicObject countryObj){
        // A node with no stored parameters counts as changed, so the current user id and the
        // current time, formatted "yyyy-MM-dd HH:mm:ss", are recorded.
        if (oldDataMap == null || oldDataMap.size() == 0){
            countryMap.put("operatorId",RequestContext.get().getCurrUserId());
            countryMap.put("operateTime",SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
            return;
        }
        // 原有的国家明细信息
        List<Map<String, Object>> oldDataList = (List<Map<String, Object>>)oldDataMap.get("countryInfo");
        if (oldDataList == null || oldDataList.size() == 0){
            countryMap.put("operatorId",RequestContext.get().getCurrUserId());
            countryMap.put("operateTime",SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
            return;
        }

        // 新的“申报个税”值
        boolean newEnableTaxCal = countryObj.getBoolean("opentaxcal");
        // 新的国家ID
        long countryId = countryObj.getLong("countryid");
        // 获取同一国家的原有“申报个税”值
        Map<String, Object> oldCountryMap = getOldCountryDataByCountryId(countryId, oldDataList);
        // A country with no stored entry is treated as new and gets the current user and time.
        if (oldCountryMap == null || oldCountryMap.size()==0){
            countryMap.put("operatorId",RequestContext.get().getCurrUserId());
            countryMap.put("operateTime",SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
            return;
        }
        // Unboxing requires the stored entry to carry a Boolean "enableTaxCal", as entries built
        // by saveCountryTaxInfo do.
        boolean oldEnableTaxCal = (boolean)oldCountryMap.get("enableTaxCal");
        boolean isUnchanged = this.judgementBooleanEquals(newEnableTaxCal,oldEnableTaxCal );
        // Example: stored true and new true copy the old operator and time. Stored true and new
        // false record the current user and time.
        if (isUnchanged){
            countryMap.put("operatorId",oldCountryMap.get("operatorId"));
            countryMap.put("operateTime",oldCountryMap.get("operateTime"));
        } else {
            countryMap.put("operatorId",RequestContext.get().getCurrUserId());
            countryMap.put("operateTime",SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * 判断两个boolean值是否相等
     * @param newEnableTaxCal 新的布尔值
     * @param oldEnableTaxCal 旧的布尔值
     * @return boolean
     */
    private boolean judgementBooleanEquals(boolean newEnableTaxCal, boolean oldEnableTaxCal){
        // Returns true exactly when both flags are equal, the same result as newEnableTaxCal ==
        // oldEnableTaxCal.
        if (newEnableTaxCal){
            if (oldEnableTaxCal){
                return true;
            }
            return false;
        } else {
            if (oldEnableTaxCal){
                return false;
            }
            return true;
        }
    }

    /**
     * 通过国家ID获取原有的国家个税信息
     * @param newCountryId 新的国家ID
     * @param oldDataList  原有个税信息
     * @return Map<String, Object>
     */
    private Map<String, Object> getOldCountryDataByCountryId(long newCountryId, List<Map<String, Object>> oldDataList){
        // The scan is linear, and the first stored entry with a matching id wins.
        for (Map<String, Object> oldDataMap : oldDataList) {
            Object oldCountryIdObj = oldDataMap.get("countryId");
            long oldCountryId = 0;
            // Ids stored as Long or Integer are both accepted. Any other type or null leaves
            // oldCountryId at 0, which matches only a new id of 0.
            if (oldCountryIdObj instanceof Long ){
                oldCountryId = (long)oldCountryIdObj;
            } else if (oldCountryIdObj instanceof Integer) {
                oldCountryId = Long.parseLong(String.valueOf(oldCountryIdObj));
            }
            if (oldCountryId == newCountryId){
                return oldDataMap;
            }
        }
        // A null result makes setOperatorInfo treat the country as new.
        return null;
    }
}
