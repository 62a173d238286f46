/*
 * Rebuilds the period entries of a salary period type during save, entrysave, submit or audit.
 * Entries are first sorted with the latest period first and their seq rewritten. Period numbers
 * are then generated from prefix, a date-based subject and suffix, with an optional serial. After
 * that, each entry receives the header's name and audit fields, end-of-day end, rate and pay
 * dates, and a fallback name. Numbering runs before setPeriodValue so that an entry without a name
 * can take its new number. Duplicate period names cancel the operation with a message listing the
 * rows.
 */
package kd.swc.hsbs.opplugin.web.basedata.calperiod;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪酬期间类型保存插件
 */
public class CalPeriodSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The period fields starting with "period" are written onto each entry by setPeriodValue.
        // The header's audit fields are read so they can be copied to the entries.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("monthday");
        fieldKeys.add("halfmonthfirstday");
        fieldKeys.add("halfmonthsecday");
        fieldKeys.add("weekday");

        fieldKeys.add("calfrequency");
        fieldKeys.add("periodnumberprefix");
        fieldKeys.add("periodnumbersubject");
        fieldKeys.add("periodnumbersuffix");
        fieldKeys.add("serialnumber");

        fieldKeys.add("periodnumber");
        fieldKeys.add("perioddate");
        fieldKeys.add("periodyear");

        fieldKeys.add("periodname");

        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("disabler");
        fieldKeys.add("disabledate");

        fieldKeys.add("calperiodcount");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("ratedate");
        fieldKeys.add("paydate");

        fieldKeys.add("entryentity.seq");

        fieldKeys.add("periodmasterid");
        fieldKeys.add("periodenable");
        fieldKeys.add("periodstatus");
        fieldKeys.add("periodcreator");
        fieldKeys.add("periodcreatetime");
        fieldKeys.add("periodmodifier");
        fieldKeys.add("periodmodifytime");
        fieldKeys.add("perioddisabler");
        fieldKeys.add("perioddisabledate");
        fieldKeys.add("periodissyspreset");
        fieldKeys.add("periodindex");
        fieldKeys.add("periodtypename");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        DynamicObject[] calPeriodTypes = args.getDataEntities();
        // Any other operation key leaves the entries unchanged.
        switch (operationKey) {
            case "save":
            case "entrysave":
            case "submit":
            case "audit":
                for (DynamicObject calPeriodType : calPeriodTypes) {
                    // Each period type is processed on its own. A duplicate name in one type
                    // cancels the whole operation, but the remaining types are still processed.
                    this.initCalPeriod(args, calPeriodType);
                }
                break;
            default:
                break;
        }
    }

    private void initCalPeriod(BeginOperationTransactionArgs args, DynamicObject calPeriodType) {
        // Sorting must come first: seq, periodindex and the row numbers in duplicate-name messages
        // all follow the sorted order.
        DynamicObjectCollection calPeriods = calPeriodType.getDynamicObjectCollection("entryentity");
        this.calPeriodSort(calPeriods);
        this.setPeriodNumber(calPeriodType);

        DynamicObject creator = calPeriodType.getDynamicObject("creator");
        // A missing creator, modifier or disabler is written to the entries as id 0.
        long periodCreator = creator == null ? 0 : creator.getLong("id");

        Date periodCreateTime = calPeriodType.getDate("createtime");

        DynamicObject modifier = calPeriodType.getDynamicObject("modifier");
        long periodModifier = modifier == null ? 0 : modifier.getLong("id");

        Date periodModifyTime = calPeriodType.getDate("modifytime");

        DynamicObject disAbler = calPeriodType.getDynamicObject("disabler");
        long periodDisAbler = disAbler == null ? 0 : disAbler.getLong("id");

        Date periodDisAbleDate = calPeriodType.getDate("disabledate");

        String name = calPeriodType.getString("name");
        // Maps each period name to its 1-based row numbers in sorted order; for example, rows 2
        // and 5 both named "Jan" give "Jan" mapped to [2, 5]. Names are read after setPeriodValue,
        // so empty names have already fallen back to the period number.
        HashMap<String, List<Integer>> periodNameMap = new HashMap<>(calPeriods.size());
        int index = 0;
        for (DynamicObject calPeriod : calPeriods) {
            this.setPeriodValue(name, periodCreator, periodCreateTime, periodModifier, periodModifyTime, periodDisAbler, periodDisAbleDate, calPeriod);
            if (!periodNameMap.containsKey(calPeriod.getString("periodname"))) {
                periodNameMap.put(calPeriod.getString("periodname"), new ArrayList<>(10));
            }
            periodNameMap.get(calPeriod.getString("periodname")).add(index + 1);
            index++;
        }
        this.validateUniquePeriodName(args, calPeriodType, calPeriods, periodNameMap);
        // The count is set even when a duplicate name has cancelled the operation.
        calPeriodType.set("calperiodcount", calPeriods.size());
    }

    private void calPeriodSort(DynamicObjectCollection calPeriods) {
        // 将薪酬期间进行排序, 期间日期大的薪酬期间排到第一位
        calPeriods.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // 要按照期间日期最小的那天对比
                Calendar calendar = Calendar.getInstance();
                // Only the day of the month is reset, so entries compare by month and year, but
                // their time of day still counts. Later months sort first, and entries in the same
                // month put the later end date first.
                calendar.setTime(o1.getDate("perioddate"));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                long o1PeriodDate = calendar.getTimeInMillis();
                calendar.setTime(o2.getDate("perioddate"));
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                long o2PeriodDate = calendar.getTimeInMillis();

                if (o1PeriodDate > o2PeriodDate) {
                    return -1;
                } else if (o1PeriodDate < o2PeriodDate) {
                    return 1;
                }
                // 如果是日期相等情况, 按照结束日期来对比
                long o1EndDate = o1.getDate("enddate").getTime();
                long o2EndDate = o2.getDate("enddate").getTime();
                return Long.compare(o2EndDate, o1EndDate);
            }
        });
        // After sorting, seq is rewritten as 0, 1, 2 and so on. setPeriodValue copies it into
        // periodindex, so the latest period gets index 0.
        for (int index = 0; index < calPeriods.size(); index++) {
            calPeriods.get(index).set("seq", index);
        }
    }

    /**
     * 设置薪酬期间类型的值
     */
    private void setPeriodValue(String name, long periodCreator, Date periodCreateTime, long periodModifier,
                                Date periodModifyTime, long periodDisAbler, Date periodDisAbleDate, DynamicObject calPeriod) {
        // Each entry's master id is its own primary key.
        calPeriod.set("periodmasterid", calPeriod.getPkValue());
        calPeriod.set("periodenable", "1");
        calPeriod.set("periodstatus", "C");

        calPeriod.set("periodtypename", name);
        calPeriod.set("periodindex", calPeriod.get("seq"));

        calPeriod.set("periodcreator", periodCreator);
        calPeriod.set("periodcreatetime", periodCreateTime);
        calPeriod.set("periodmodifier", periodModifier);
        calPeriod.set("periodmodifytime", periodModifyTime);
        calPeriod.set("perioddisabler", periodDisAbler);
        calPeriod.set("perioddisabledate", periodDisAbleDate);
        calPeriod.set("periodissyspreset", 0);

        String calPeriodName = calPeriod.getString("periodname");
        // An empty name takes the period number, which setPeriodNumber has just generated or kept
        // from before.
        if (SWCStringUtils.isEmpty(calPeriodName)) {
            calPeriodName = calPeriod.getString("periodnumber");
            calPeriod.set("periodname", calPeriodName);
        }
        setDate(calPeriod, "enddate");
        setDate(calPeriod, "ratedate");
        setDate(calPeriod, "paydate");
    }

    private void setDate(DynamicObject calPeriod, String field) {
        // The date part is kept and the time becomes 23:59:59 in the default time zone.
        // Milliseconds keep whatever value they had.
        Date endDate = calPeriod.getDate(field);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calPeriod.set(field, calendar.getTime());
    }

    private void validateUniquePeriodName(BeginOperationTransactionArgs args, DynamicObject calPeriodType, DynamicObjectCollection calPeriods, HashMap<String, List<Integer>> periodNameMap) {
        for (Map.Entry<String, List<Integer>> entry : periodNameMap.entrySet()) {
            List<Integer> values = entry.getValue();
            // A name used on a single row is accepted. For rows [2, 5], the builder produces
            // "2,5," and the substring drops the trailing comma before the rows, the type number
            // and the name are placed in the message.
            if (values.size() > 1) {
                String periodName = entry.getKey();
                StringBuilder stringBuilder = new StringBuilder();
                values.forEach(row -> stringBuilder.append(row).append(','));
                String failMessage = MessageFormat.format(ResManager.loadKDString("{0}: 期间信息第{1}行: 期间名称重复: {2}", "CalPeriodSaveOp_0", "swc-hsbs-opplugin", new Object[0]), calPeriodType.getString("number"), stringBuilder.substring(0, stringBuilder.length() - 1), periodName);
                this.operationResult.setShowMessage(true);
                this.operationResult.setMessage(failMessage);
                this.operationResult.setSuccess(false);
                // Cancelling through args stops the operation even though the entries were already
                // modified in memory.
                args.setCancelOperation(true);
            }
        }
    }

    /**
     * 设置期间编号
     */
    private void setPeriodNumber(DynamicObject calPeriodType) {
        String periodNumberPrefix = calPeriodType.getString("periodnumberprefix");
        String periodNumberSuffix = calPeriodType.getString("periodnumbersuffix");
        String subjectNumberField = calPeriodType.getString("periodnumbersubject");
        int serialnumberValue = calPeriodType.getInt("serialnumber");
        DynamicObjectCollection calPeriods = calPeriodType.getDynamicObjectCollection("entryentity");
        // 真正生成期间编号的数据, 如果是修改的话，需要判断哪些数据要修改
        List<DynamicObject> resultCalPeriods = getGeneratePeriodNumberData(calPeriodType.getPkValue(), subjectNumberField, calPeriods);
        // With no serial, the number is prefix + subject + suffix and is written only when the
        // entry has no number yet. For example, prefix "P", suffix "S" and subject perioddate give
        // "P" + yyyyMM + "S".
        if (serialnumberValue == 0) {
            for (DynamicObject calPeriod : resultCalPeriods) {
                String subjectNumberValue = this.getSubjectNumberValue(calPeriod, subjectNumberField);
                String periodNumber = calPeriod.getString("periodnumber");
                if (SWCStringUtils.isEmpty(periodNumber)) {
                    calPeriod.set("periodnumber", periodNumberPrefix + subjectNumberValue + periodNumberSuffix);
                }
            }
        } else {
            // Entries are grouped by their base string, prefix + subject + suffix. Each group
            // continues after the highest serial already used with that base.
            HashMap<String, List<DynamicObject>> groupSubjectNumber = this.groupBySubjectNumber(periodNumberPrefix, periodNumberSuffix, subjectNumberField, resultCalPeriods);
            for (Map.Entry<String, List<DynamicObject>> entrySet : groupSubjectNumber.entrySet()) {
                String number = entrySet.getKey();
                List<DynamicObject> groupDynamicObject = entrySet.getValue();
                // 之前生成的编号中最大编号是多少
                int max = this.getMaxSerialNumber(calPeriods, number);
                generatePeriodNumber(periodNumberPrefix, periodNumberSuffix, subjectNumberField, serialnumberValue, groupDynamicObject, max);
            }
        }
    }

    /**
     * Sorting by ascending start date makes serials rise with time. Example: width 3 and max 2
     * give three entries in a group base + "003", "004" and "005". Unlike the no-serial branch,
     * this overwrites existing numbers.
     */
    private void generatePeriodNumber(String periodNumberPrefix, String periodNumberSuffix, String subjectNumberField, int serialnumberValue, List<DynamicObject> groupDynamicObject, int max) {
        // 按开始日期升序排列
        groupDynamicObject.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                long o1StartDate = o1.getDate("startdate").getTime();
                long o2StartDate = o2.getDate("startdate").getTime();
                return Long.compare(o1StartDate, o2StartDate);
            }
        });
        for (DynamicObject dynamicObject : groupDynamicObject) {
            String subjectNumberValue = this.getSubjectNumberValue(dynamicObject, subjectNumberField);
            dynamicObject.set("periodnumber",
                    periodNumberPrefix + subjectNumberValue + periodNumberSuffix
                            + String.format(Locale.ROOT, "%0" + serialnumberValue + 'd', ++max));
        }
    }

    /**
     * 获取最终需要生成编号的期间类型数据
     * 新增就是全部都要
     * 修改的话, 看编号主题对应的日期有没有变化, 如果有变化就要重新生成
     */
    private List<DynamicObject> getGeneratePeriodNumberData(Object pk, String subjectNumberField, DynamicObjectCollection calPeriods) {
        List<DynamicObject> resultCalPeriods = new ArrayList<>(calPeriods.size());
        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        DynamicObject calPeriodType = calPeriodTypeHelper.queryOne(pk);
        // A missing stored type, or one without entries, is treated as new, and every entry is
        // numbered.
        if (calPeriodType == null || calPeriodType.getDynamicObjectCollection("entryentity").isEmpty()) {
            resultCalPeriods = calPeriods;
        } else {
            DynamicObjectCollection oldCalPeriods = calPeriodType.getDynamicObjectCollection("entryentity");
            Map<Long, DynamicObject> oldCalPeriodGroup = new HashMap<>();
            for (DynamicObject oldCalPeriod : oldCalPeriods) {
                oldCalPeriodGroup.put((Long) oldCalPeriod.getPkValue(), oldCalPeriod);
            }
            DynamicObject oldCalPeriod;
            for (DynamicObject calPeriod : calPeriods) {
                // Entries loaded from the database are matched to their stored version by primary
                // key and renumbered only when their subject value changed. Entries not loaded
                // from the database are new and are always numbered.
                boolean fromDatabase = calPeriod.getDataEntityState().getFromDatabase();
                if (fromDatabase) {
                    String subjectNumberValue = this.getSubjectNumberValue(calPeriod, subjectNumberField);
                    oldCalPeriod = oldCalPeriodGroup.get((Long) calPeriod.getPkValue());
                    String oldSubjectNumberValue = this.getSubjectNumberValue(oldCalPeriod, subjectNumberField);
                    if (!SWCStringUtils.equals(subjectNumberValue, oldSubjectNumberValue)) {
                        resultCalPeriods.add(calPeriod);
                    }
                } else {
                    resultCalPeriods.add(calPeriod);
                }
            }
        }
        return resultCalPeriods;
    }

    /**
     * 获取最大的编号
     */
    private int getMaxSerialNumber(List<DynamicObject> dynamicObjects, String number) {
        int max = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String periodNumber = dynamicObject.getString("periodnumber");
            // Example: base "B" and number "B007" give 7. A remainder after the base that is not a
            // plain integer makes Integer.parseInt throw NumberFormatException.
            if (SWCStringUtils.isNotEmpty(periodNumber) && periodNumber.length() > number.length()
                    && SWCStringUtils.equals(number, periodNumber.substring(0, number.length()))) {
                int order = Integer.parseInt(periodNumber.substring(number.length()));
                max = max > order ? max : order;
            }
        }
        return max;
    }

    /**
     * 按主题编号分组
     */
    private HashMap<String, List<DynamicObject>> groupBySubjectNumber(String periodNumberPrefix, String periodNumberSuffix, String subjectNumberField, List<DynamicObject> calPeriods) {
        // Entries that share a base string land in the same list. The key is the full base, so the
        // same date with a different prefix or suffix would form a separate group.
        HashMap<String, List<DynamicObject>> groupSubjectNumber = new HashMap<>(16);
        for (DynamicObject calPeriod : calPeriods) {
            String subjectNumber = getSubjectNumberValue(calPeriod, subjectNumberField);
            String number = periodNumberPrefix + subjectNumber + periodNumberSuffix;
            List<DynamicObject> groupCalPeriods = groupSubjectNumber.computeIfAbsent(number, val -> new ArrayList<>(10));
            groupCalPeriods.add(calPeriod);
        }
        return groupSubjectNumber;
    }

    /**
     * 获取主题编号
     */
    private String getSubjectNumberValue(DynamicObject calPeriod, String subjectNumberField) {
        // A subject field other than these three gives "", so every entry shares the base prefix +
        // suffix.
        switch (subjectNumberField) {
            case "perioddate":
                return SWCDateTimeUtils.format(calPeriod.getDate("perioddate"), "yyyyMM");
            case "startdate":
                return SWCDateTimeUtils.format(calPeriod.getDate("startdate"), "yyyyMMdd");
            case "enddate":
                return SWCDateTimeUtils.format(calPeriod.getDate("enddate"), "yyyyMMdd");
            default:
                return "";
        }
    }
}
