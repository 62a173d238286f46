/*
 * Save operation plugin for mail sender configuration whose only work is to register
 * MailSenderSaveValidator when validators are added.
 */
package kd.swc.hsbs.opplugin.web.basedata.mailsender;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.mailsender.MailSenderSaveValidator;

/**
 * 电子邮件服务器配置-保存
 */
public class MailSenderSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MailSenderSaveValidator());
    }
}
