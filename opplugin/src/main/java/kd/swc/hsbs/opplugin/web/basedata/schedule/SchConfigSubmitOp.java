/*
 * On submit, a schedule configuration loads its schedule field and is checked by
 * SchConfigValidator, the same validator used by save and audit.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.schedule.SchConfigValidator;

/**
 * 排班配置的提交操作
 */
public class SchConfigSubmitOp extends SWCDataBaseOp {
	
	private static final String KEY_SCHEDULE = "schedule";
	
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		List<String> fieldKeys = evt.getFieldKeys();
		fieldKeys.add(KEY_SCHEDULE);
	}

	/**
	 * 添加排班配置校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		evt.addValidator(new SchConfigValidator());
	}
}
