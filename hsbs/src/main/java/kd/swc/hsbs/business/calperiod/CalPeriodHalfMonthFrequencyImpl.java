/*
 * Builds half-month calculation periods from two selected days of the month, each boundary day
 * starting a new period and day 31 standing for the month's last day. parametersMandatory and
 * checkButtonEnable read both days from the form entity before generation. batchGenerateCalPeriod
 * then orders the two days against the start date, finds the first boundary with getEndDate, and
 * walks forward, alternating the boundary day from row to row. Each row ends the day before the
 * next boundary, and addMonth and setDayOfMonth keep dates valid in short months.
 */
package kd.swc.hsbs.business.calperiod;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

/**
 * 半月频率计算期间新增
 */
public class CalPeriodHalfMonthFrequencyImpl extends AbstractCalPeriodFrequency {

    private static final Log logger = LogFactory.getLog(CalPeriodHalfMonthFrequencyImpl.class);

    /**
     * These are day numbers that can be a month's last day; a start on one of them, or on the last
     * day of a shorter month, is treated as the 31 side.
     */
    private static HashSet<Integer> lastDay = new HashSet<>(16);
    static {
        lastDay.add(29);
        lastDay.add(30);
        lastDay.add(31);
    }

    public CalPeriodHalfMonthFrequencyImpl(AbstractFormPlugin abstractFormPlugin, IDataModel model) {
        this.abstractFormPlugin = abstractFormPlugin;
        this.model = model;
    }

    @Override
    public boolean parametersMandatory() {
        DynamicObject entityData = this.model.getDataEntity();
        // A day of 0 means the field is empty, and either day missing makes the parameters count
        // as absent.
        int secSelectDay = entityData.getInt("halfmonthsecday");
        int firstSelectDay = entityData.getInt("halfmonthfirstday");
        return firstSelectDay == 0 || secSelectDay == 0;
    }

    @Override
    public void setVisible(IDataModel model) {
        IFormView view = abstractFormPlugin.getView();
        // Only the two half-month days are required here. The month and week days are made
        // optional and cleared, so older values stay out of the periods.
        setFieldMustInput(true, abstractFormPlugin, "halfmonthfirstday", "halfmonthsecday");
        setFieldMustInput(false, abstractFormPlugin, "monthday", "weekday");
        view.setVisible(Boolean.TRUE, new String[]{"salfmonthfrequencyrule", "batchgenerate"});
        view.setVisible(Boolean.FALSE, new String[]{"monthfrequencyrule", "weekfrequencyrule"});
        model.setValue("monthday", null);
        model.setValue("weekday", null);
        setCountryVisible();
    }


    @Override
    public boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map) {
        DynamicObject entityData = this.model.getDataEntity();
        int secSelectDay = entityData.getInt("halfmonthsecday");
        int firstSelectDay = entityData.getInt("halfmonthfirstday");
        // Both days are handed back through the map even when the check below fails.
        map.put("halfmonthfirstday", firstSelectDay);
        map.put("halfmonthsecday", secSelectDay);
        FormOperate operate = (FormOperate) args.getSource();
        RefObject flag = new RefObject();
        // When the operate option carries an operation variable, the day-spacing check is bypassed
        // and the action proceeds.
        if (operate.getOption().tryGetVariableValue("operation", flag)) {
            return true;
        }
        if (!(firstSelectDay == 0 || secSelectDay == 0)) {
            // The two days must lie 13 to 16 days apart. Days 1 and 16 give 15 and pass; days 1
            // and 20 give 19 and cancel with code -2.
            int interval = Math.abs(secSelectDay - firstSelectDay);
            if (interval < 13 || interval > 16) {
                args.setCancel(true);
                map.put("code", -2);
                return false;
            }
        } else {
            // With a day missing, false is returned without cancelling the operation or setting a
            // code.
            return false;
        }
        return true;
    }

    /**
     * 半月频率 批量生成计算期间
     */
    @Override
    public int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        int firstSelectDay = batchGenerateReturnInfo.getHalfMonthFirstDay();
        int secSelectDay = batchGenerateReturnInfo.getHalfMonthSecDay();
        Date startDate = batchGenerateReturnInfo.getStartDate();
        //周期个数
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        //起始日与第二个选择日相同时交换两个选择日
        if (secSelectDay == Integer.parseInt(SWCDateTimeUtils.format(startDate, "dd"))
                || ((lastDay.contains(Integer.parseInt(SWCDateTimeUtils.format(startDate, "dd")))
                || SWCDateTimeUtils.format(startDate, "dd").equals(SWCDateTimeUtils.format(CalPeriodMonthFrequencyImpl.getLastDayOfMonth(startDate), "dd")))
                && secSelectDay == 31)) {
            // The two days are swapped when the start lies on the second selected day, or on day
            // 29 to 31 or a month's last day while the second day is 31 (month end). For example,
            // with days 15 and 31 and a start of Jan 31, the first boundary after the swap is Feb
            // 15, so the first period is Jan 31 to Feb 14.
            int temp = firstSelectDay;
            firstSelectDay = secSelectDay;
            secSelectDay = temp;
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
        //截止日期
        Date endDate = getEndDate(startDate, firstSelectDay, secSelectDay);
        // endDate is an exclusive boundary: each row runs from startDate to the day before it, and
        // the boundary then becomes the next start.
        for (int i = 0; i < createRowCount; i++) {
            Date temp;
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
                // The rate and pay dates each count from the period's start when their use field
                // is startdate, and from its last day otherwise.
                Date rateDate = "startdate".equals(rateDateUseField) ? addDayByRule(startDate, rateDateRule, rateDateDay) : addDayByRule(endDateValue, rateDateRule, rateDateDay);
                Date payDate = "startdate".equals(payDateUseField) ? addDayByRule(startDate, payDateRule, payDateDay) : addDayByRule(endDateValue, payDateRule, payDateDay);
                tableValueSetter.addRow(new Object[]{batchGenerateReturnInfo.getCalFrequencyPkValue(), startDate, endDateValue, rateDate, payDate,
                        getDate(periodDateUseField, startDate, endDateValue, payDate, "yyyy"),
                        getDate(periodDateUseField, startDate, endDateValue, payDate,"yyyy-MM")});
            } catch (ParseException e) {
                // A failed date conversion drops only this row; the boundaries below still
                // advance.
                logger.error("日期转换异常");
            }
            temp = endDate;
            //半月月初起始日为31
            if (firstSelectDay == 31) {
                // With 31 first, even rows set the boundary at a month's last day, and odd rows
                // start on it. For days 31 and 15 from Jan 31, after the row Jan 31 to Feb 14 the
                // next boundary is Feb 28. The row after that starts Feb 28 and runs to Mar 14.
                if (i%2 == 0) {
                    endDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(temp);
                    startDate = temp;
                } else {
                    endDate = addMonth(startDate,1);
                    startDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(temp);
                }
            } else {
                // With 31 second, even rows put the boundary one month after the current start,
                // and odd rows at the last day of the next month. Days 15 and 31 from Jan 15 give
                // Jan 15–30, Jan 31–Feb 14 and Feb 15–27.
                if (secSelectDay == 31) {
                    if (i%2 == 0) {
                        endDate = addMonth(startDate,1);
                    } else {
                        endDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(addMonth(startDate,1));
                    }
                    startDate = temp;
                } else {
                    // The day is set again, so a boundary clamped to a short month's end does not
                    // carry into the next months.
                    endDate = setDayOfMonth(addMonth(startDate,1), i%2 == 0 ? firstSelectDay : secSelectDay);
                    startDate = temp;
                }

            }
        }
        // All rows are created in one call, and endInit then closes the init mode opened before
        // the loop.
        int[] rows = dataModel.batchCreateNewEntryRow("entryentity", tableValueSetter);
        dataModel.endInit();
        return rows;
    }

    /**
     * Adds months through the system time zone, keeping the time of day. plusMonths clamps to the
     * last valid day, so Jan 31 plus one month is Feb 28 or 29.
     */
    public static Date addMonth(Date startDate, int month) {
        LocalDateTime localDateTime = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        localDateTime = localDateTime.plusMonths(month);
        Instant instant = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
        return Date.from(instant);
    }

    /**
     * 根据选择日期确定结束日
     */
    private Date getEndDate(Date startDate, int firstSelectDay, int secSelectDay) {
        Date endDate;

        // When the first day precedes the second, the first boundary falls in the start's own
        // month. Otherwise it is the second day in the next month; for example, days 20 and 5 from
        // Jan 20 give Feb 5.
        Calendar cal = Calendar.getInstance();
        //半月频率起始日选项小于截止日选项
        if (firstSelectDay < secSelectDay) {
            // A second day of 31 stands for the month's last day, so an April start gives Apr 30.
            if (secSelectDay == 31) {
                endDate = CalPeriodMonthFrequencyImpl.getLastDayOfMonth(startDate);
            } else {
                endDate = setDayOfMonth(startDate, secSelectDay);
            }
        } else {
            cal.setTime(startDate);
            // Calendar.add clamps as well, so Jan 31 moves to Feb 28 or 29 before the day is set.
            cal.add(Calendar.MONTH, 1);
            endDate = setDayOfMonth(cal.getTime(), secSelectDay);
        }
        return endDate;
    }

    /**
     * The day in the date's month, at most the month's last day: day 30 in February gives Feb 28
     * or 29.
     */
    private static Date setDayOfMonth(Date date, int day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return cal.getTime();
    }

}
