/*
 * Save operation for fetch items that derives each item's unique code and then renames references
 * to items whose name changed. Before the transaction, every entity's uniquecode is set from its
 * number. Inside the transaction, the saved ids and names go to FormulaHelper, which works out the
 * renames under the "FT" prefix. FetchItemValidator and MigrationQuoteCheckValidator are
 * registered to check records first.
 */
package kd.swc.hsbs.opplugin.web.basedata.fetchconfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.cal.helper.FormulaHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.fetchconfig.FetchItemValidator;
import kd.swc.hsbs.opplugin.validator.migrationtpl.MigrationQuoteCheckValidator;

/**
 * 取数项保存服务
 *
 * @Description 取数项保存服务
 */
public class FetchItemSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new FetchItemValidator());
        args.addValidator(new MigrationQuoteCheckValidator());
    }

    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("uniquecode");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        final DynamicObject[] dynamicObjects = args.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The code is the number with an "FT_" prefix, so number A001 gives FT_A001.
            // uniquecode is requested in onPreparePropertys so the field is there to set.
            String number = dynamicObject.getString("number");
            String uniqueCode = "FT_" + number;
            dynamicObject.set("uniquecode", uniqueCode);
        }
    }

    // 根据取数项名称修改取数项引用，当引用名称与取数项名称不同时，修改为新名称
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] datas = args.getDataEntities();
        // Entities with id 0 are left out. uniqueCodeRelMap is the same instance given to both
        // FormulaHelper calls, so whatever getChangeMap records in it reaches
        // updateCalElementName, which runs only when a change was found.
        Map<Long, String> dataMap = Arrays.stream(datas)
                .filter(data -> data.getLong("id") != 0)
                .collect(Collectors.toMap(data -> data.getLong("id"),
                        data -> data.getString("name")));
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        Map<String, String> changeMap =
                FormulaHelper.getChangeMap(dataMap, "FT", uniqueCodeRelMap);
        if (!changeMap.isEmpty()) {
            FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "FT");
        }
    }
}
