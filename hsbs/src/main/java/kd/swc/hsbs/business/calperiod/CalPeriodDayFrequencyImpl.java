/*
 * Generates one-day calculation periods for the daily frequency. Each period starts and ends on
 * the same date, and consecutive rows advance by one day from the batch start date. The form setup
 * clears and hides the month, week and half-month rules, since none of them applies. Batch
 * generation fills a TableValueSetter inside a beginInit/endInit pair, then creates every row of
 * entryentity in one call, and it records the first and last period on the batch info.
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
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

/**
 * 日频率计算期间新增
 */
public class CalPeriodDayFrequencyImpl extends AbstractCalPeriodFrequency {

    private static final Log logger = LogFactory.getLog(CalPeriodDayFrequencyImpl.class);

    public CalPeriodDayFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }


    @Override
    public boolean parametersMandatory() {
        // A daily period needs no frequency parameter, so nothing is ever reported as missing.
        return false;
    }


    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        // The day fields of the other frequencies are made optional and cleared below. Values left
        // from a previously chosen frequency then neither block saving nor reach the generated
        // periods.
        setFieldMustInput(false, abstractFormPlugin, "monthday", "weekday", "halfmonthfirstday","halfmonthsecday");
        view.setVisible(Boolean.FALSE, new String[]{"monthfrequencyrule", "weekfrequencyrule", "salfmonthfrequencyrule"});
        view.setVisible(Boolean.TRUE, new String[]{"batchgenerate"});
        model.setValue("halfmonthfirstday", null);
        model.setValue("halfmonthsecday", null);
        model.setValue("monthday", null);
        model.setValue("weekday", null);
        setCountryVisible();

    }


    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        // Daily generation needs no selected day, so this check never cancels the operation.
        return true;
    }

    /**
     * 日频率 批量生成计算期间
     */
    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        Date startDate = batchGenerateReturnInfo.getStartDate();
        //周期个数
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.model;
        dataModel.beginInit();
        TableValueSetter tableValueSetter = createTableValueSetter();
        String rateDateRule = batchGenerateReturnInfo.getRateDateRule();
        int rateDateDay = batchGenerateReturnInfo.getRateDateDay();
        String payDateRule = batchGenerateReturnInfo.getPayDateRule();
        int payDateDay = batchGenerateReturnInfo.getPayDateDay();
        //计算期间日期引用字段
        String periodDateUseField = batchGenerateReturnInfo.getPeriodDateUseField();
        for (int i = 0; i < createRowCount; i++) {
            // A single row is both first and last; otherwise only row 0 and the final row are
            // recorded. With 3 rows starting Mar 1, the first period is Mar 1 and the last is Mar
            // 3.
            if (createRowCount == 1) {
                batchGenerateReturnInfo.setLastPeriod(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
                batchGenerateReturnInfo.setFirstPeriod(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
            } else if (i == 0) {
                batchGenerateReturnInfo.setFirstPeriod(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format( startDate, "yyyy-MM-dd"));
            } else if (i == createRowCount - 1) {
                batchGenerateReturnInfo.setLastPeriod(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
            }
            try {
                // Both rule-based dates count from the period's only day, so no start-or-end use
                // field is read here.
                Date payDate = addDayByRule(startDate, payDateRule, payDateDay);
                tableValueSetter.addRow(new Object[]{batchGenerateReturnInfo.getCalFrequencyPkValue(), startDate, startDate, addDayByRule(startDate, rateDateRule, rateDateDay), payDate,
                        getDate(periodDateUseField, startDate, startDate, payDate, "yyyy"),
                        getDate(periodDateUseField, startDate, startDate, payDate, "yyyy-MM")});
            } catch (ParseException e) {
                // On a parse failure this row is left out with only a log entry, while the date
                // below still moves on by one day.
                logger.error("日期转换异常");
            }
            startDate = SWCDateTimeUtils.addDay(startDate, 1L);
        }

        // All rows are created in one call after the loop, and endInit closes the init mode opened
        // before it.
        int[] rows = dataModel.batchCreateNewEntryRow("entryentity", tableValueSetter);
        dataModel.endInit();
        return rows;
    }


}
