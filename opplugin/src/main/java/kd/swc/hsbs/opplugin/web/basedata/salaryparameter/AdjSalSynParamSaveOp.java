/*
 * Save operation plugin for the salary-adjustment sync parameter. It stores the chosen enable
 * range, and for the custom range the per-organization country lists, into the salary parameter
 * map kept for one node. The node id comes from the operation's "id" option. The existing map is
 * read, changed and written back inside the save transaction, so other keys already stored for
 * that node are kept. AdjSalSynSaveValidator checks the data before this runs.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.adjsalsyn.AdjSalSynSaveValidator;

public class AdjSalSynParamSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // beginOperationTransaction reads both fields from the data entity, so they must be loaded
        // here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("enablerange");
        fieldKeys.add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AdjSalSynSaveValidator());
    }

    @Override
    @SuppressWarnings("Duplicates")
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // 增加自定义参数
        if ("save".equals(operationKey)) {
            // 获取节点id
            OperateOption option = this.getOption();
            RefObject<String> id = new RefObject<>();
            // If the caller did not pass an "id" option, nothing is stored and the save proceeds
            // with no parameter update.
            if (option.tryGetVariableValue("id", id)) {
                // Long.parseLong throws NumberFormatException on a non-numeric id, which aborts
                // the transaction.
                Long nodeId = Long.parseLong(id.getValue());
                // 获取工资表参数
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
                if (null == paramMap) {
                    // 没有参数新建
                    paramMap = new HashMap<>(16);
                }
                // 获取启用范围
                DynamicObject dynamicObject = args.getDataEntities()[0];
                String enableRange = dynamicObject.getString("enablerange");
                paramMap.put("enablerange", enableRange);
                // 只有自定义时需要存储实体数据
                DynamicObjectCollection entity = dynamicObject.getDynamicObjectCollection("entryentity");
                // For example, enableRange "2" builds and stores the entity list, while "1"
                // removes any list kept from an earlier custom save.
                if (SWCStringUtils.equals("2",enableRange)) {
                    // 放入自定义数据
                    List<Map<String, Object>> entityList = Lists.newArrayListWithExpectedSize(10);
                    for (DynamicObject ent : entity) {
                        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                        map.put("orgId", ent.get("org.id"));
                        // 国家
                        MulBasedataDynamicObjectCollection countrys = (MulBasedataDynamicObjectCollection)ent.get("country");
                        // Each entry's multi-select countries are reduced to their fbasedataid_id
                        // values, so an entry with two countries yields a two-element countryId
                        // list beside its orgId.
                        List<Long> baseDataIds = countrys.stream().map(country -> country.getLong("fbasedataid_id")).collect(Collectors.toList());
                        map.put("countryId", baseDataIds);
                        entityList.add(map);
                    }
                    // The list replaces any earlier "entity" value as a whole, so entries deleted
                    // on the form vanish from the stored parameter too.
                    paramMap.put("entity",entityList);
                }else {
                    // 如果不是自定义先将之前数据删除
                    paramMap.remove("entity");
                }
                // The whole map is written back, including keys this plugin never touched, such as
                // the enableCost flag another save stores for the same node.
                SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            }
        }
    }
}
