/*
 * Save and submit handling for standard dimensions. It loads extra fields and registers
 * StandardItemSaveValidator. Before the transaction it sets each entity's uniquecode to "SD_" plus
 * its number and trims the name. Operation keys other than save and submit get only the field
 * loading and the validator.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.StandardItemSaveValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 标准维度保存更新操作
 */
public class StandardItemSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // 添加操作需要加载的字段
        List<String> fieldKeys = e.getFieldKeys();
        // Adds these properties to those loaded for the operation so that the validator can read
        // them on each entity.
        fieldKeys.add("fixeditem");
        fieldKeys.add("uniquecode");
        fieldKeys.add("biztype");
        fieldKeys.add("areatype");
        fieldKeys.add("country");
        fieldKeys.add("enable");
        fieldKeys.add("calfrequency");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new StandardItemSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs args) {
        String opKey = args.getOperationKey();
        //保存时添加前缀并trim首尾空格
        if (SWCStringUtils.equals(opKey, "save") || SWCStringUtils.equals(opKey, "submit")) {
            DynamicObject[] dyObjs = args.getDataEntities();
            for (DynamicObject dynamicObject : dyObjs) {
                String number = dynamicObject.getString("number");
                // For example, number "D100" gives uniquecode "SD_D100".
                dynamicObject.set("uniquecode", "SD_" + number);
                // A blank name (null, empty or whitespace only) is kept as it is, which also
                // avoids calling trim on null; any other name is trimmed at both ends, so " Base
                // pay " becomes "Base pay".
                String name = StringUtils.isBlank(dynamicObject.getString("name")) ? dynamicObject.getString("name") : dynamicObject.getString("name").trim();
                dynamicObject.set("name", name);
            }
        }
    }
}
