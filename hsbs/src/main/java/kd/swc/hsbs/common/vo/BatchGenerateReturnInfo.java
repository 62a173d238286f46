/*
 * Carries one batch-generation request into AbstractCalPeriodFrequency.batchGenerateCalPeriod and
 * carries back the start and end of the first and last period produced. Each rule and day pair
 * feeds addDayByRule, for example rateDateRule with rateDateDay, and each use field names the date
 * getDate reads. Values are held without checks; unset ints stay 0 and unset references stay null.
 */
package kd.swc.hsbs.common.vo;

import java.util.Date;

/**
 * 批量生成计算期间的参数，以及生成后的第一个、最后一个期间（yyyy-MM-dd）。
 * 日期规则：1 之前，2 之后，其他取日期本身；引用字段 startdate 表示从开始日期起算。
 */
public class BatchGenerateReturnInfo {

    private Date startDate;

    private int createRowCount;

    private String rateDateRule;

    private String payDateRule;

    private String rateDateUseField;

    private String payDateUseField;

    private String periodDateUseField;

    /**
     * Days to shift the rate date under rateDateRule; with rule 1 and 5 days the date moves five
     * days earlier.
     */
    private int rateDateDay;

    private int payDateDay;

    private int monthDay;

    private int halfMonthFirstDay;

    private int halfMonthSecDay;

    /**
     * Primary key of the frequency, kept as Object so any key type fits.
     */
    private Object calFrequencyPkValue;

    private String calFrequencyType;

    /**
     * Two-element array of start and end text, filled only by setFirstPeriod; null until then.
     */
    private String[] firstPeriod;

    private String[] lastPeriod;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getCreateRowCount() {
        return createRowCount;
    }

    public void setCreateRowCount(int createRowCount) {
        this.createRowCount = createRowCount;
    }

    public String getRateDateRule() {
        return rateDateRule;
    }

    public void setRateDateRule(String rateDateRule) {
        this.rateDateRule = rateDateRule;
    }

    public String getPayDateRule() {
        return payDateRule;
    }

    public void setPayDateRule(String payDateRule) {
        this.payDateRule = payDateRule;
    }

    public String getRateDateUseField() {
        return rateDateUseField;
    }

    public void setRateDateUseField(String rateDateUseField) {
        this.rateDateUseField = rateDateUseField;
    }

    public String getPayDateUseField() {
        return payDateUseField;
    }

    public void setPayDateUseField(String payDateUseField) {
        this.payDateUseField = payDateUseField;
    }

    public String getPeriodDateUseField() {
        return periodDateUseField;
    }

    public void setPeriodDateUseField(String periodDateUseField) {
        this.periodDateUseField = periodDateUseField;
    }

    public int getRateDateDay() {
        return rateDateDay;
    }

    public void setRateDateDay(int rateDateDay) {
        this.rateDateDay = rateDateDay;
    }

    public int getPayDateDay() {
        return payDateDay;
    }

    public void setPayDateDay(int payDateDay) {
        this.payDateDay = payDateDay;
    }

    public int getMonthDay() {
        return monthDay;
    }

    public void setMonthDay(int monthDay) {
        this.monthDay = monthDay;
    }

    public int getHalfMonthFirstDay() {
        return halfMonthFirstDay;
    }

    public void setHalfMonthFirstDay(int halfMonthFirstDay) {
        this.halfMonthFirstDay = halfMonthFirstDay;
    }

    public int getHalfMonthSecDay() {
        return halfMonthSecDay;
    }

    public void setHalfMonthSecDay(int halfMonthSecDay) {
        this.halfMonthSecDay = halfMonthSecDay;
    }

    public Object getCalFrequencyPkValue() {
        return calFrequencyPkValue;
    }

    public void setCalFrequencyPkValue(Object calFrequencyPkValue) {
        this.calFrequencyPkValue = calFrequencyPkValue;
    }

    public String getCalFrequencyType() {
        return calFrequencyType;
    }

    public void setCalFrequencyType(String calFrequencyType) {
        this.calFrequencyType = calFrequencyType;
    }

    /**
     * Returns the stored array itself, so writing into it changes this object's value.
     */
    public String[] getFirstPeriod() {
        return firstPeriod;
    }

    /**
     * Builds a new array on each call, so an array obtained earlier from getFirstPeriod keeps the
     * old pair.
     */
    public void setFirstPeriod(String startDate, String endDate) {
        this.firstPeriod = new String[] {startDate, endDate};
    }

    public String[] getLastPeriod() {
        return lastPeriod;
    }

    /**
     * Same two-element form as setFirstPeriod, start first and end second.
     */
    public void setLastPeriod(String startDate, String endDate) {
        this.lastPeriod = new String[] {startDate, endDate};
    }
}
