/*
 * Operation plugin that keeps the validators added by its base class by calling super first, then
 * adds PayRollActValidator so the framework runs that check during the operation.
 */
package kd.swc.hsbs.opplugin.web.cloudcolla;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbs.opplugin.validator.cloudcolla.PayRollActValidator;

/**
 * 云协同花名册变化信息校验插件
 */
public class PayRollActSaveOP extends AbstractOperationServicePlugIn {
    /**
     * 调整服务校验
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayRollActValidator());

    }



}
