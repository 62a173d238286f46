/*
 * Base for calculation-period frequency types: subclasses decide form visibility, required
 * parameters and batch generation, while this class offers shared form and date helpers.
 * setCountryVisible reads the protected abstractFormPlugin and model fields, so a subclass sets
 * both before calling it. Date arithmetic follows the rule codes and use fields carried by
 * BatchGenerateReturnInfo.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

/**
 * 计算期间频度的业务实现基类：每种频度决定表单上显示的规则、必录参数，以及批量生成的计算期间
 */
public abstract class AbstractCalPeriodFrequency {

    /** 日期规则：之前 */
    private static final String RULE_BEFORE = "1";

    /** 日期规则：之后 */
    private static final String RULE_AFTER = "2";

    protected AbstractFormPlugin abstractFormPlugin;

    protected IDataModel model;

    /**
     * 频度所需参数是否未填写
     */
    public abstract boolean parametersMandatory();

    /**
     * 设置频度规则的可见性、必录性，并清空其他频度的参数
     */
    public abstract void setVisible(IDataModel model);

    /**
     * 批量生成前校验参数，把选择日放入map
     */
    public abstract boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map);

    /**
     * 批量生成计算期间分录，返回新增的行
     */
    public abstract int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo);

    /**
     * 设置字段必录
     */
    protected void setFieldMustInput(boolean mustInput, AbstractFormPlugin formPlugin, String... keys) {
        formPlugin.getView().setMustInput(mustInput, keys);
    }

    /**
     * 国家/地区类型为“指定”时显示并必录国家/地区
     */
    protected void setCountryVisible() {
        // Area type 2 shows the country field and makes it required; any other value, null
        // included, hides it and lifts the requirement.
        boolean assigned = "2".equals(model.getDataEntity().getString("areatype"));
        abstractFormPlugin.getView().setVisible(assigned, "country");
        setFieldMustInput(assigned, abstractFormPlugin, "country");
    }

    /**
     * 计算期间分录的字段，与addRow的值一一对应
     */
    protected TableValueSetter createTableValueSetter() {
        return new TableValueSetter("calfrequency", "startdate", "enddate", "ratedate", "paydate", "periodyear",
                "perioddate");
    }

    /**
     * 按规则在日期上前移或后移天数，其他规则取日期本身
     */
    protected Date addDayByRule(Date date, String rule, int day) {
        if (RULE_BEFORE.equals(rule)) {
            // With rule 1 and day 3 the date moves three days back; rule 2 moves it three days
            // forward.
            return SWCDateTimeUtils.addDay(date, -day);
        }
        if (RULE_AFTER.equals(rule)) {
            return SWCDateTimeUtils.addDay(date, day);
        }
        // Any other rule, null included, returns the same Date object unchanged.
        return date;
    }

    /**
     * 按引用字段取开始日期、结束日期或支付日期，并截取到pattern（年或年月）的第一天
     */
    protected Date getDate(String useField, Date startDate, Date endDate, Date payDate, String pattern)
            throws ParseException {
        // An unknown or null useField falls back to startDate.
        Date date = "enddate".equals(useField) ? endDate : "paydate".equals(useField) ? payDate : startDate;
        // Formatting then parsing with one pattern drops every finer part, so with yyyy-MM a date
        // in mid-month becomes midnight on that month's first day.
        return new SimpleDateFormat(pattern).parse(SWCDateTimeUtils.format(date, pattern));
    }
}
