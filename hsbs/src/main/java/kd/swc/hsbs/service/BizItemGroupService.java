/*
 * Four independent checks on submit limits, each returning true when the pair or the value is
 * acceptable.
 */
package kd.swc.hsbs.service;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 业务数据模板的提报范围校验，边界包含在内，null表示不限
 */
public class BizItemGroupService {

    /**
     * 提报最早日期不晚于提报最晚日期
     */
    public boolean checkSubmitStartAndEndDate(Date submitStartDate, Date submitEndDate) {
        // Start after end is the only failing case, for example a start on the 10th with an end on
        // the 5th.
        return submitStartDate == null || submitEndDate == null || submitStartDate.compareTo(submitEndDate) <= 0;
    }

    /**
     * 日期在项目的最早、最晚日期范围内
     */
    public boolean checkSubmitDateRange(Date earliestDate, Date lastDate, Date date) {
        // && binds tighter than ||, so the date passes when it is null or when both bounds accept
        // it.
        return date == null || (earliestDate == null || date.compareTo(earliestDate) >= 0)
                && (lastDate == null || date.compareTo(lastDate) <= 0);
    }

    /**
     * 提报最大值不小于提报最小值
     */
    public boolean checkSubmitMaxAndMinVal(BigDecimal submitMinVal, BigDecimal submitMaxVal) {
        return submitMinVal == null || submitMaxVal == null || submitMaxVal.compareTo(submitMinVal) >= 0;
    }

    /**
     * 数值在项目的最小、最大值范围内
     */
    public boolean checkSubmitValueRange(BigDecimal itemMinVal, BigDecimal itemMaxVal, BigDecimal value) {
        // Example: min 0 and max 100 accept 100 and reject 150; with min null, -5 passes if it is
        // under the max.
        return value == null || (itemMinVal == null || value.compareTo(itemMinVal) >= 0)
                && (itemMaxVal == null || value.compareTo(itemMaxVal) <= 0);
    }
}
