/*
 * Builds monthly calculation periods: each row runs from the current start to the day before a
 * boundary one month later, and that boundary becomes the next row's start. The selected day only
 * decides between plain month steps and month-end steps (day 31). Rows are filled into a
 * TableValueSetter inside beginInit/endInit, and the first and last periods are recorded on the
 * batch info. The static addMonth and getLastDayOfMonth are also called by the half-month class.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
 * 月频率计算期间新增
 */
public class CalPeriodMonthFrequencyImpl extends AbstractCalPeriodFrequency {
    private static final Log logger = LogFactory.getLog(CalPeriodMonthFrequencyImpl.class);

    public CalPeriodMonthFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }


    @Override
    public boolean parametersMandatory() {
        DynamicObject entityData = this.model.getDataEntity();
        int selectDay = entityData.getInt("monthday");
        // 0 means no day was chosen, which makes the parameters count as missing.
        return selectDay == 0;
    }

    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        // Only the month day is required. The half-month and week days are made optional and
        // cleared, so earlier values from another frequency are dropped.
        setFieldMustInput(true, abstractFormPlugin, "monthday");
        setFieldMustInput(false, abstractFormPlugin, "halfmonthfirstday", "halfmonthsecday", "weekday");
        view.setVisible(Boolean.TRUE, new String[]{"monthfrequencyrule", "batchgenerate"});
        view.setVisible(Boolean.FALSE, new String[]{"salfmonthfrequencyrule", "weekfrequencyrule"});
        model.setValue("halfmonthfirstday", null);
        model.setValue("halfmonthsecday", null);
        model.setValue("weekday", null);
        setCountryVisible();
    }


    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        DynamicObject entityData = this.model.getDataEntity();
        int selectDay = entityData.getInt("monthday");
        // Without a day, the check fails without cancelling the operation and without writing to
        // the map.
        if (selectDay == 0) {
            return false;
        }
        map.put("monthday", selectDay);
        return true;
    }


    /**
     * 月频率 批量生成计算期间
     */
    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        //周期个数
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        //选取日
        int selectDay = batchGenerateReturnInfo.getMonthDay();
        Date startDate = batchGenerateReturnInfo.getStartDate();

        boolean notMonthEnd = true;
        // Only 31 switches to month-end stepping; any other value lets the start date's own day
        // drive the boundaries.
        if (selectDay == 31){
            notMonthEnd=false;
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.model;
        dataModel.beginInit();
        TableValueSetter tableValueSetter = createTableValueSetter();
        String rateDateUseField = batchGenerateReturnInfo.getRateDateUseField();
        String rateDateRule = batchGenerateReturnInfo.getRateDateRule();
        int rateDateDay = batchGenerateReturnInfo.getRateDateDay();
        String payDateUseField = batchGenerateReturnInfo.getPayDateUseField();
        String payDateRule = batchGenerateReturnInfo.getPayDateRule();
        int payDateDay = batchGenerateReturnInfo.getPayDateDay();
        //计算期间日期引用字段
        String periodDateUseField = batchGenerateReturnInfo.getPeriodDateUseField();
        for (int i = 0; i < createRowCount; i++) {
            Date endDate;
            // Plain stepping: start Jan 10 gives boundary Feb 10 and the row Jan 10 to Feb 9. Once
            // a day is clamped it stays clamped, so Jan 31 gives Feb 28 and then Mar 28.
            if (notMonthEnd) {
                endDate = addMonth(startDate, 1);
            }
            else {
                // Month-end stepping: from Jan 31 the boundary is Feb 28, giving the row Jan
                // 31–Feb 27. From Feb 28 the boundary is Mar 31, giving the row Feb 28–Mar 30.
                endDate = getLastDayOfMonth(addMonth(startDate, 1));
            }
            //期间结束日为截止日期的前一天
            Date endDateValue = SWCDateTimeUtils.addDay(endDate,-1L);
            if (createRowCount == 1) {
                batchGenerateReturnInfo.setLastPeriod(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(endDateValue, "yyyy-MM-dd"));
                batchGenerateReturnInfo.setFirstPeriod(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(endDateValue, "yyyy-MM-dd"));
            } else if (i == 0) {
                batchGenerateReturnInfo.setFirstPeriod(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(endDateValue, "yyyy-MM-dd"));
            } else if (i == createRowCount - 1) {
                batchGenerateReturnInfo.setLastPeriod(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(endDateValue, "yyyy-MM-dd"));
            }
            try {
                // The pay and rate dates each count from the start when their use field is
                // startdate, and from the period's last day otherwise.
                Date payDate = "startdate".equals(payDateUseField) ? addDayByRule(startDate, payDateRule, payDateDay) : addDayByRule(endDateValue, payDateRule, payDateDay);
                tableValueSetter.addRow(new Object[]{batchGenerateReturnInfo.getCalFrequencyPkValue(), startDate, endDateValue,
                        "startdate".equals(rateDateUseField) ? addDayByRule(startDate, rateDateRule, rateDateDay) : addDayByRule(endDateValue, rateDateRule, rateDateDay),
                        payDate,
                        getDate(periodDateUseField, startDate, endDateValue, payDate, "yyyy"),
                        getDate(periodDateUseField, startDate, endDateValue, payDate,"yyyy-MM")});
            } catch (ParseException e) {
                // A parse failure drops only this row; the start still moves to the boundary
                // below.
                logger.error("日期转换异常");
            }
            // The exclusive boundary becomes the next start, so consecutive periods touch without
            // gaps or overlaps.
            startDate = endDate;
        }

        int[] rows = dataModel.batchCreateNewEntryRow("entryentity", tableValueSetter);
        dataModel.endInit();
        return rows;
    }

    /**
     * Month addition in the system time zone, clamped to the target month's last day, so Jan 31
     * plus one month is Feb 28 or 29.
     */
    public static Date addMonth(Date startDate, int month) {
        LocalDateTime localDateTime = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        localDateTime = localDateTime.plusMonths(month);
        Instant instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
        return Date.from(instant);
    }

    /**
     * Moves to the last day of the date's month and keeps its time of day; for example, Apr 10
     * gives Apr 30.
     */
    public static Date getLastDayOfMonth(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH,last);
        return cal.getTime();
    }

}
