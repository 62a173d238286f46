/*
 * Schedule usage-scope operations load the issyspreset field so that SchUseObjValidator,
 * registered below, can check system-preset records before the operation runs.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.schedule.SchUseObjValidator;

/**
 * 排班运用范围
 *
 */
public class SchUseObjOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {

        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("issyspreset");
    }
    
    /**
     * 添加排班运用范围校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new SchUseObjValidator());
	}
}
