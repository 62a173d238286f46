/*
 * Implements the calculation-period rules for a week-based frequency on a form. It shows and
 * requires the weekday parameter, hides and clears the month-based ones, and checks the weekday
 * before batch generation. It then fills the entry grid with back-to-back periods. The plugin and
 * data model passed to the constructor are shared by every method. batchGenerateCalPeriod reads
 * the start date, row count and date rules from the BatchGenerateReturnInfo and writes the first
 * and last period back into it.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

/**
 * @Description: 周期频度为”周“的业务实现
 */
public class CalPeriodWeekFrequencyImpl extends AbstractCalPeriodFrequency {

    private static final Log logger = LogFactory.getLog(CalPeriodWeekFrequencyImpl.class);

    /**
     * Stores the form plugin and data model in inherited fields; setVisible reaches the view
     * through the plugin, and the other methods read the weekday from this model.
     */
    public CalPeriodWeekFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model){
        this.abstractFormPlugin=abstractFormPlugin;
        this.model=model;
    }

    @Override
    public boolean parametersMandatory() {
        // 每周X
        int weekday = model.getDataEntity().getInt("weekday");
        if (weekday == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void setVisible(IDataModel model) {
        IFormView formView = abstractFormPlugin.getView();
        
        // 设置参数
        setFieldMustInput(true, abstractFormPlugin, "weekday");
        setFieldMustInput(false, abstractFormPlugin, "halfmonthfirstday", "halfmonthsecday", "monthday");
        // 显示周频度规则及批量生成
        formView.setVisible(Boolean.TRUE, new String[] {"weekfrequencyrule", "batchgenerate"});
        // 隐藏其他频度规则
        formView.setVisible(Boolean.FALSE, new String[] {"monthfrequencyrule", "salfmonthfrequencyrule"});
        
        // Clears the month-based values on the model passed as argument rather than the stored
        // field, so values left from a month frequency are not kept after switching to week.
        model.setValue("halfmonthfirstday", null);
        model.setValue("halfmonthsecday", null);
        model.setValue("monthday", null);

        // 设置国家/地区可见性
        setCountryVisible();
    }

    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        int weekday = model.getDataEntity().getInt("weekday");
        // A weekday of 0 blocks the operation and leaves the map untouched; any other value is
        // handed on through the map under the weekday key.
        if (weekday == 0) {
            return false;
        }
        map.put("weekday", weekday);
        return true;
    }

    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        Date startDate = batchGenerateReturnInfo.getStartDate();
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();

        // 计算周期为7天或14天
        int interval = CalFrequencyEnum.valueOf(batchGenerateReturnInfo.getCalFrequencyType()).equals(CalFrequencyEnum.WEEK) ? 6 : 13;
        // Row creation is bracketed by beginInit and endInit on the concrete form model; the cast
        // fails if the model is not an AbstractFormDataModel.
        AbstractFormDataModel formDataModel = (AbstractFormDataModel)model;
        formDataModel.beginInit();
        // 获取一个表格值设置器
        TableValueSetter setter = createTableValueSetter();

        String rateDateUseField = batchGenerateReturnInfo.getRateDateUseField();
        String rateDateRule = batchGenerateReturnInfo.getRateDateRule();
        int rateDateDay = batchGenerateReturnInfo.getRateDateDay();

        String payDateUseField = batchGenerateReturnInfo.getPayDateUseField();
        String payDateRule = batchGenerateReturnInfo.getPayDateRule();
        int payDateDay = batchGenerateReturnInfo.getPayDateDay();

        String periodDateUseField = batchGenerateReturnInfo.getPeriodDateUseField();

        // Each pass makes one period. With WEEK the offset is 6, so a period starting on day 1
        // ends on day 7 and the next starts on day 8. Other types use 13, giving days 1 to 14,
        // then day 15 onward. A row count of 0 adds no rows.
        for (int i = 0; i < createRowCount; i++) {

            // 添加6天或13天
            Date endDate = SWCDateTimeUtils.addDay(startDate, interval);

            // With a single row that period is both first and last; otherwise the first and last
            // passes record their own periods as yyyy-MM-dd strings.
            if(createRowCount==1){
                batchGenerateReturnInfo.setLastPeriod(SWCDateTimeUtils.format(startDate,"yyyy-MM-dd"),
                        SWCDateTimeUtils.format(endDate,"yyyy-MM-dd"));

                batchGenerateReturnInfo.setFirstPeriod(SWCDateTimeUtils.format(startDate,"yyyy-MM-dd"),
                        SWCDateTimeUtils.format(endDate,"yyyy-MM-dd"));
            }else if(i==0){
                batchGenerateReturnInfo.setFirstPeriod(SWCDateTimeUtils.format(startDate,"yyyy-MM-dd"),
                        SWCDateTimeUtils.format(endDate,"yyyy-MM-dd"));
            }else if(i==createRowCount-1){
                batchGenerateReturnInfo.setLastPeriod(SWCDateTimeUtils.format(startDate,"yyyy-MM-dd"),
                        SWCDateTimeUtils.format(endDate,"yyyy-MM-dd"));
            }

            try {

                // A field value of startdate bases the date on the period start, and any other
                // value bases it on the period end; the rate date below follows the same choice
                // with its own rule and day count.
                Date payDate = "startdate".equals(payDateUseField)
                        ? addDayByRule(startDate, payDateRule, payDateDay)
                        : addDayByRule(endDate, payDateRule, payDateDay);

                // Row values are positional: frequency id, start, end, rate date, pay date, then
                // the period year and year-month that getDate takes from the chosen period field.
                setter.addRow(new Object[] {batchGenerateReturnInfo.getCalFrequencyPkValue(), startDate, endDate,
                        "startdate".equals(rateDateUseField)
                                ? addDayByRule(startDate, rateDateRule, rateDateDay)
                                : addDayByRule(endDate, rateDateRule, rateDateDay),
                        payDate, getDate(periodDateUseField, startDate, endDate, payDate, "yyyy"),
                        getDate(periodDateUseField, startDate, endDate, payDate, "yyyy-MM")});
            } catch (ParseException e) {
                // A parse failure only logs and skips this row; the start date still advances, so
                // later periods keep their places.
                logger.error("日期转换异常");
            }
            startDate = SWCDateTimeUtils.addDay(endDate, 1L);
        }
        // All collected rows are added to entryentity in one call, and the returned row indexes go
        // back to the caller.
        int[] rows = formDataModel.batchCreateNewEntryRow("entryentity", setter);
        formDataModel.endInit();
        return rows;
    }
}
