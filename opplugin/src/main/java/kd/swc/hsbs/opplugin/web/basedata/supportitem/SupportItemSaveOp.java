/*
 * Save and submit plugin that loads the fields its validator needs and registers
 * SupportItemValidator. Before the transaction, it derives each entity's uniquecode from its
 * number. Inside the transaction, for save or submit only, it collects the names of records that
 * already have ids and hands them to FormulaHelper. FormulaHelper works out which names changed
 * and, when any did, updates the "SP" calculation elements that refer to them.
 */
package kd.swc.hsbs.opplugin.web.basedata.supportitem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.supportitem.SupportItemValidator;

public class SupportItemSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These keys are loaded so that SupportItemValidator and the uniquecode assignment below
        // can read them, and so the fields are present when the entity is written.
        args.getFieldKeys().add("uniquecode");
        args.getFieldKeys().add("dataprecision");
        args.getFieldKeys().add("dataround");
        args.getFieldKeys().add("datalength");
        args.getFieldKeys().add("datatype");
        args.getFieldKeys().add("defaultvalue");
        args.getFieldKeys().add("areatype");
        args.getFieldKeys().add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SupportItemValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] data = args.getDataEntities();
        // This runs for every operation key, not only save. Each entity gets the fixed prefix
        // "SP_" plus its own number, so number "A01" gives uniquecode "SP_A01", and a null number
        // gives "SP_null".
        String number=null;
        for(DynamicObject item:data){
            number=item.getString("number");
            item.set("uniquecode","SP_"+number);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // 保存修改的情况下，联动更新其他使用该配置项的模块数据，保存的时候判断名称是否修改，如果修改则更新
        if ("save".equals(operationKey) || "submit".equals(operationKey))  {
            // The entities here already carry the uniquecode set in
            // beforeExecuteOperationTransaction, which the framework calls first.
            DynamicObject[] datas = args.getDataEntities();
            // 取id做key
            Map<Long, String> dataMap = Arrays.stream(datas).filter(data -> data.getLong("id") != 0)
                    .collect(Collectors.toMap(data -> data.getLong("id"),data -> data.getString("name")));
            // This map is passed in empty and the same instance goes on to updateCalElementName,
            // so whatever getChangeMap puts in it reaches the update call.
            Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
            Map<String, String> changeMap = FormulaHelper.getChangeMap(dataMap, "SP", uniqueCodeRelMap);
            if (!changeMap.isEmpty()) {
                FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "SP");
            }
        }
    }
}
