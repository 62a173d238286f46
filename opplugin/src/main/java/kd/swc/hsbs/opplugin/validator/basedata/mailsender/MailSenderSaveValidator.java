package kd.swc.hsbs.opplugin.validator.basedata.mailsender;

import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 电子邮件服务器配置保存校验：只做基础校验
 */
public class MailSenderSaveValidator extends SWCDataBaseValidator {
}
