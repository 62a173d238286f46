/*
 * On save with an "id" option variable, the plugin loads the node's stored parameter map and
 * records the first entity's "isenablewtcinte" flag under "enableWtcInte". When the flag is set,
 * it adds "scheme" and a "mapRuleList" built from the "entryentity" rows. When it is not set, it
 * removes those two keys. The map is then written back, and keys other than these three keep their
 * stored values.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * <p>保存时往薪酬参数组保存接口配置的相关信息。</p>
 */
public class WtcInteCfgParamSaveOp extends SWCDataBaseOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            OperateOption option = this.getOption();
            RefObject<String>id =new RefObject<>();
            if (option.tryGetVariableValue("id", id)){
                // Long.parseLong throws on a non-numeric id, which stops the save before anything
                // is written.
                Long nodeId = Long.parseLong(id.getValue());
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                if (paramMap == null){
                    paramMap = new HashMap<>(16);
                }
                DynamicObject dynamicObject =args.getDataEntities()[0];
                boolean enableWtcInte = dynamicObject.getBoolean("isenablewtcinte");
                paramMap.put("enableWtcInte", enableWtcInte);//是否启用对接
                if (enableWtcInte) {
                    // Integer.valueOf throws NumberFormatException if "scheme" is empty or not a
                    // whole number.
                    paramMap.put("scheme", Integer.valueOf(dynamicObject.getString("scheme")));// 核算方案
                    DynamicObjectCollection entityEntry = dynamicObject.getDynamicObjectCollection("entryentity");
                    List<Map<String, Object>> entryList = new ArrayList<>(entityEntry.size());
                    for (DynamicObject entryRow : entityEntry) {
                        // Each row becomes one three-key map, and rows keep their grid order in
                        // the list.
                        Map<String, Object> entryParamMap = new HashMap<>(3);
                        // The ".id" suffix reads the id of the referenced organisation rather than
                        // the object itself. The same holds for the rule below.
                        entryParamMap.put("adminorghr", entryRow.getLong("adminorghr.id")); // 行政组织
                        entryParamMap.put("containssub", entryRow.getString("containssub"));// 是否包括下级
                        entryParamMap.put("attintegmapscm", entryRow.getLong("attintegmapscm.id"));// 对接规则ID
                        entryList.add(entryParamMap);
                    }
                    paramMap.put("mapRuleList", entryList);// 行政组织对接规则配置
                } else {
                    // Removing these keys stops an older scheme and rule list from surviving a
                    // switch to disabled.
                    paramMap.remove("scheme");// 核算方案
                    paramMap.remove("mapRuleList");// 行政组织对接规则配置
                }
                // The whole map, including the keys kept from the stored version, is written back
                // for the node.
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }
}
