/*
 * Drives save, audit, delete, form, import and task plugins by building case JSON inline, then
 * checks the result's errors, stored records, cache and generated rows. Each test joins an entity,
 * an operation, plugin class names under PKG, input records and an optional existing store into
 * one case, passes it to run, and reads the outcome with errors, errorRecords and stored. The
 * helpers weeks, periodType, form and periods build or summarise cases. SCHEDULE_STORE and TAG_A
 * are shared fixtures, and some tests change them with String.replace before running.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Jobs J16-J26 of JOBS.md: calc frequencies and periods, schedule configs, statistics tags. */
public class CalendarSchedulesTagsTest extends CaseTestBase {

    /**
     * The trailing dot matters because every plugin name is appended directly, giving for example
     * kd.swc.hsbs.opplugin.web.basedata.cal.CalFrequencySaveOp.
     */
    private static final String PKG = "kd.swc.hsbs.opplugin.web.basedata.";

    /**
     * The prefix is left open and ends in a comma, so callers must append a records clause and a
     * store clause that closes the outer braces, as weeks does with "]}}".
     */
    private static final String FREQUENCY = "{entity:'hsbs_calfrequency', operation:'save', plugins:['" + PKG + "cal.CalFrequencySaveOp'],";

    /**
     * Builds a store clause holding four WEEK frequencies for country 1. Only the fourth takes the
     * given enable value and the first three are fixed at '0', so weeks("1") stores exactly one
     * enabled weekly frequency and weeks("0") stores none.
     */
    private static String weeks(String enable) {
        StringBuilder stored = new StringBuilder("store:{hsbs_calfrequency:[");
        for (int i = 1; i <= 4; i++) {
            // The id is "1" followed by i, so ids run 11 to 14 and names W1 to W4. The last
            // element gets "'}" with no comma so the array stays valid.
            stored.append("{id:1").append(i).append(", name:'W").append(i).append("', type:'WEEK', country:{id:1}, enable:'")
                    .append(i == 4 ? enable : "0").append(i == 4 ? "'}" : "'},");
        }
        // Closes the frequency array, the store object and the whole case.
        return stored.append("]}}").toString();
    }

    @Test
    public void j16CalFrequencySaveNumbersByCountryAndType() throws Exception {
        // The record is new (id 0) with an empty number, so any number in the result must have
        // been generated by the plugin.
        String record = " records:[{id:0, name:'Weekly CN', type:'WEEK', country:{id:1, number:'001'}, enable:'1', number:''}],";
        JsonObject result = run(FREQUENCY + record + weeks("0"));
        assertTrue(errors(result).isEmpty());
        // Four weekly frequencies are already stored for country 1, and the expected generated
        // number is country number 001, type letter W and serial 005.
        assertEquals("001_W_005", result.getAsJsonArray("records").get(0).getAsJsonObject().get("number").getAsString());

        // The same record is run again, but now stored W4 is enabled, so an enabled weekly
        // frequency already exists for country 1.
        result = run(FREQUENCY + record + weeks("1"));
        assertEquals(Collections.singletonList("同一国家/地区已存在多条频度类型为周、使用状态为可用的数据。"), errors(result));
        // The store still holds only the four fixtures, so the refused record was not written.
        assertEquals(4, stored(result, "hsbs_calfrequency").size());

        // Two OTHER records are saved in one batch while 001_O_001 and 001_O_003 are stored.
        result = run(FREQUENCY + " records:[{id:0, name:'A', type:'OTHER', country:{id:1, number:'001'}, number:''},"
                + " {id:0, name:'B', type:'OTHER', country:{id:1, number:'001'}, number:''}],"
                + " store:{hsbs_calfrequency:[{id:11, number:'001_O_001', type:'OTHER', country:{id:1}}, {id:13, number:'001_O_003', type:'OTHER', country:{id:1}}]}}");
        // The serial continues after the highest stored one (3) and does not fill the gap at 2.
        // The second record in the batch then gets one more, 005.
        assertEquals("001_O_004", result.getAsJsonArray("records").get(0).getAsJsonObject().get("number").getAsString());
        assertEquals("001_O_005", result.getAsJsonArray("records").get(1).getAsJsonObject().get("number").getAsString());
    }

    @Test
    public void j16CalFrequencyUniquenessOfTypesAndNames() throws Exception {
        // Seven records are checked against stored 21 (enabled MONTH, country 2), 30 (name Bonus,
        // country 2) and 31 (name Week, country 3).
        JsonObject result = run(FREQUENCY + " records:[{id:21, name:'Month', type:'MONTH', country:{id:2}, enable:'1', number:'M1'},"
                + " {id:22, name:'Month 2', type:'MONTH', country:{id:2}, enable:'1', number:'M2'},"
                + " {id:23, name:'Bonus', type:'OTHER', country:{id:2}, enable:'1', number:'O1'},"
                + " {id:24, name:'Extra', type:'OTHER', country:{id:3}, enable:'1', number:'O2'},"
                + " {id:25, name:'Week', type:'MONTH', country:{id:3}, enable:'1', number:'M3'},"
                + " {id:26, name:'Extra', type:'OTHER', country:{id:3}, enable:'1', number:'O3'}, {id:27, name:'Tip', type:'OTHER', country:{id:2}, enable:'1', number:'O4'}],"
                + " store:{hsbs_calfrequency:[{id:21, name:'Month', type:'MONTH', country:{id:2}, enable:'1'},"
                + " {id:30, name:'Bonus', type:'OTHER', country:{id:2}, enable:'1'}, {id:31, name:'Week', type:'WEEK', country:{id:3}, enable:'1'}]}}");
        // Only the first message is the per-type one. The other three share one text, which is
        // raised for a repeated name in the same country.
        assertEquals(Arrays.asList("同一国家/地区已存在多条频度类型为月、使用状态为可用的数据。", "同一国家/地区已存在多条频度相同、使用状态为可用的数据。",
                "同一国家/地区已存在多条频度相同、使用状态为可用的数据。", "同一国家/地区已存在多条频度相同、使用状态为可用的数据。"), errors(result));
        // Record 0 passes because its only match is its own stored id 21. Record 1 is a second
        // enabled MONTH in country 2. Record 2 repeats stored name Bonus and record 4 repeats
        // stored Week in country 3. Record 5 repeats record 3's Extra in the batch, and only the
        // later one is flagged.
        assertEquals(Arrays.asList(1, 2, 4, 5), errorRecords(result));
    }

    /**
     * Builds a one-record save case for a period type with two period rows, January then February
     * 2024, in ascending order. names gives the two period names, and fields is spliced in after
     * creator to add attributes.
     */
    private static String periodType(String names, String fields) {
        // The limit -1 keeps trailing empty strings. Without it "," would split into an empty
        // array and name[0] would throw.
        String[] name = names.split(",", -1);
        return "{entity:'hsbs_calperiodtype', operation:'save', plugins:['" + PKG + "calperiod.CalPeriodSaveOp'],"
                + " records:[{id:0, number:'CPT01', name:'Monthly', periodnumberprefix:'P', periodnumbersubject:'perioddate', periodnumbersuffix:'',"
                + " serialnumber:0, creator:{id:1001}" + fields + ", entryentity:["
                + "{startdate:'2024-01-01', enddate:'2024-01-31', ratedate:'2024-01-31', paydate:'2024-02-10', perioddate:'2024-01-01', periodname:'" + name[0] + "'},"
                + "{startdate:'2024-02-01', enddate:'2024-02-29', ratedate:'2024-02-29', paydate:'2024-03-10', perioddate:'2024-02-01', periodname:'" + name[1] + "'}]}]}";
    }

    @Test
    public void j17CalPeriodTypeSaveOrdersNumbersAndNamesPeriods() throws Exception {
        // Both period names are empty, so the plugin has to supply them.
        JsonObject result = run(periodType(",", ""));
        JsonObject type = stored(result, "hsbs_calperiodtype").get(0).getAsJsonObject();
        // calperiodcount equals the number of entry rows, here 2.
        assertEquals(2, type.get("calperiodcount").getAsInt());
        JsonArray rows = type.getAsJsonArray("entryentity");
        // Rows come back latest first. February's number is prefix P, yyyyMM of its perioddate and
        // the empty suffix, giving P202402, and the empty name is filled with that number.
        assertEquals("P202402", rows.get(0).getAsJsonObject().get("periodnumber").getAsString());
        assertEquals("P202402", rows.get(0).getAsJsonObject().get("periodname").getAsString());
        assertEquals("P202401", rows.get(1).getAsJsonObject().get("periodname").getAsString());
        // After reordering, the January row sits at index 1 and keeps periodindex 1.
        assertEquals(1, rows.get(1).getAsJsonObject().get("periodindex").getAsInt());
        // The end date gets the time 23:59:59 added.
        assertEquals("2024-01-31 23:59:59", rows.get(1).getAsJsonObject().get("enddate").getAsString());
        // The row's periodcreator is copied from the record's creator id 1001.
        assertEquals(1001, rows.get(1).getAsJsonObject().get("periodcreator").getAsInt());

        // The batch drops the trailing "]}" of the single case and appends a copy of its record
        // renamed CPT02. indexOf plus 9 skips the nine characters of "records:[", so only the
        // record object is copied.
        String single = periodType(",", "");
        String batch = single.substring(0, single.length() - 2) + ","
                + single.substring(single.indexOf("records:[") + 9, single.length() - 2).replace("CPT01", "CPT02") + "]}";
        rows = stored(run(batch), "hsbs_calperiodtype").get(1).getAsJsonObject().getAsJsonArray("entryentity");
        // The second record of a batch is also numbered and named, so per-record processing does
        // not stop after the first.
        assertEquals("P202402", rows.get(0).getAsJsonObject().get("periodname").getAsString());

        // A repeated period name fails the whole operation.
        result = run(periodType("Jan,Jan", ""));
        assertFalse(result.get("success").getAsBoolean());
        // The message gives the type number, the clashing row numbers 1 and 2 and the name.
        assertEquals("CPT01: 期间信息第1,2行: 期间名称重复: Jan", result.get("message").getAsString());
        // Nothing is stored, so the valid part of the request is not kept either.
        assertEquals(0, stored(result, "hsbs_calperiodtype").size());
    }

    @Test
    public void j17CalPeriodSerialNumbersContinueFromStoredOnes() throws Exception {
        // The stored type 40 has serialnumber 3 and row 41 already numbered S202401001. A new row
        // with the same perioddate month is added.
        JsonObject result = run("{entity:'hsbs_calperiodtype', operation:'save', plugins:['" + PKG + "calperiod.CalPeriodSaveOp'],"
                + " records:[{id:40, number:'CPT02', name:'Semi', periodnumberprefix:'S', periodnumbersubject:'perioddate', periodnumbersuffix:'', serialnumber:3,"
                + " entryentity:[{id:41, startdate:'2024-01-01', enddate:'2024-01-15', ratedate:'2024-01-15', paydate:'2024-01-20', perioddate:'2024-01-01', periodnumber:'S202401001', periodname:'first'},"
                + " {startdate:'2024-01-16', enddate:'2024-01-31', ratedate:'2024-01-31', paydate:'2024-02-05', perioddate:'2024-01-01', periodname:'second'}]}],"
                + " store:{hsbs_calperiodtype:[{id:40, entryentity:[{id:41, perioddate:'2024-01-01', periodnumber:'S202401001'}]}]}}");
        JsonArray rows = stored(result, "hsbs_calperiodtype", 40).getAsJsonArray("entryentity");
        // The new row takes the next serial for January 2024 (S + 202401 + 002), and the stored
        // row keeps its 001.
        assertEquals("S202401002", rows.get(0).getAsJsonObject().get("periodnumber").getAsString());
        assertEquals("S202401001", rows.get(1).getAsJsonObject().get("periodnumber").getAsString());
    }

    /**
     * Builds and runs a form case against the period type entity. impl names a class under the
     * calperiod business package, and model and info are raw JSON fragments inserted as they are.
     */
    private static JsonObject form(String impl, String model, String info) throws Exception {
        return run("{kind:'form', entity:'hsbs_calperiodtype', plugin:'kd.swc.hsbs.business.calperiod." + impl + "',"
                + " model:" + model + ", info:" + info + "}");
    }

    /**
     * Summarises generated rows as start~end pairs separated by spaces. substring(5) strips
     * "yyyy-" from yyyy-MM-dd values, and trim removes the final space.
     */
    private static String periods(JsonObject result) {
        StringBuilder periods = new StringBuilder();
        result.getAsJsonObject("model").getAsJsonArray("entryentity").forEach(row -> periods
                .append(row.getAsJsonObject().get("startdate").getAsString().substring(5)).append('~')
                .append(row.getAsJsonObject().get("enddate").getAsString().substring(5)).append(' '));
        return periods.toString().trim();
    }

    @Test
    public void j18PeriodsGeneratedByFrequency() throws Exception {
        // A month frequency starts on 2024-01-15 with monthDay 15 and three rows, so each period
        // runs from the 15th to the 14th of the next month.
        JsonObject month = form("CalPeriodMonthFrequencyImpl", "{monthday:15, areatype:'2'}",
                "{startDate:'2024-01-15', createRowCount:3, monthDay:15, payDateUseField:'enddate', payDateRule:'2', payDateDay:5,"
                        + " periodDateUseField:'startdate', calFrequencyPkValue:77, calFrequencyType:'MONTH'}");
        assertEquals("01-15~02-14 02-15~03-14 03-15~04-14", periods(month));
        // firstPeriod and lastPeriod are the start and end of the first and last generated rows.
        assertEquals("[\"2024-01-15\",\"2024-02-14\"]", month.get("firstPeriod").toString());
        assertEquals("[\"2024-03-15\",\"2024-04-14\"]", month.get("lastPeriod").toString());
        JsonObject row = month.getAsJsonObject("model").getAsJsonArray("entryentity").get(0).getAsJsonObject();
        // The pay date counts from the row's enddate (payDateUseField): 2024-02-14 plus payDateDay
        // 5 gives 2024-02-19.
        assertEquals("2024-02-19", row.get("paydate").getAsString());
        // The period date comes from the startdate field, 2024-01-15, and falls on the first of
        // that month.
        assertEquals("2024-01-01", row.get("perioddate").getAsString());
        assertEquals(77, row.get("calfrequency").getAsInt());
        assertTrue(month.getAsJsonObject("visible").get("monthfrequencyrule").getAsBoolean());
        assertTrue(month.getAsJsonObject("mustInput").get("country").getAsBoolean());

        // WEEK periods span 7 days and DOUBLEWEEK periods 14, both from the start date.
        assertEquals("01-01~01-07 01-08~01-14", periods(form("CalPeriodWeekFrequencyImpl", "{weekday:1}",
                "{startDate:'2024-01-01', createRowCount:2, calFrequencyType:'WEEK'}")));
        assertEquals("01-01~01-14", periods(form("CalPeriodWeekFrequencyImpl", "{weekday:1}",
                "{startDate:'2024-01-01', createRowCount:1, calFrequencyType:'DOUBLEWEEK'}")));
        // Half-month days 15 and 31 in 2023. The second cut is January 31 and then February 28,
        // the last day of that month, which gives 01-31~02-14 and 02-15~02-27.
        assertEquals("01-15~01-30 01-31~02-14 02-15~02-27 02-28~03-14", periods(form("CalPeriodHalfMonthFrequencyImpl",
                "{halfmonthfirstday:15, halfmonthsecday:31}",
                "{startDate:'2023-01-15', createRowCount:4, halfMonthFirstDay:15, halfMonthSecDay:31}")));
        // A start on 02-28 already sits on February's second cut, so the first period runs to
        // 03-14.
        assertEquals("02-28~03-14 03-15~03-30", periods(form("CalPeriodHalfMonthFrequencyImpl", "{halfmonthfirstday:15, halfmonthsecday:31}",
                "{startDate:'2023-02-28', createRowCount:2, halfMonthFirstDay:15, halfMonthSecDay:31}")));
        // With second day 30, February's cut falls back to 02-28 while March uses 03-30, so the
        // last period ends 03-29.
        assertEquals("01-30~02-14 02-15~02-27 02-28~03-14 03-15~03-29", periods(form("CalPeriodHalfMonthFrequencyImpl",
                "{halfmonthfirstday:15, halfmonthsecday:30}", "{startDate:'2023-01-30', createRowCount:4, halfMonthFirstDay:15, halfMonthSecDay:30}")));
        // Days 14 and 30 from 2023-02-14 give one period that ends the day before the 02-28 cut.
        assertEquals("02-14~02-27", periods(form("CalPeriodHalfMonthFrequencyImpl", "{halfmonthfirstday:14, halfmonthsecday:30}",
                "{startDate:'2023-02-14', createRowCount:1, halfMonthFirstDay:14, halfMonthSecDay:30}")));
        // Day frequency gives one-day periods, each starting and ending on the same date.
        assertEquals("03-01~03-01 03-02~03-02 03-03~03-03", periods(form("CalPeriodDayFrequencyImpl", "{}",
                "{startDate:'2024-03-01', createRowCount:3}")));

        // First day 1 and second day 20 with empty info is refused. cancel is set, the check code
        // is -2, and no periods are produced.
        JsonObject refused = form("CalPeriodHalfMonthFrequencyImpl", "{halfmonthfirstday:1, halfmonthsecday:20}", "{}");
        assertTrue(refused.getAsJsonObject("results").get("cancel").getAsBoolean());
        assertEquals(-2, refused.getAsJsonObject("results").getAsJsonObject("checkButtonEnableMap").get("code").getAsInt());
        assertFalse(refused.has("firstPeriod"));
    }

    /**
     * Schedule S1 (status '0', job J1) and S2 (job J2), both jobs, and config 5 on S1 with status
     * B and enable '0'. status:'0' appears only on S1, so replacing it changes only that schedule.
     */
    private static final String SCHEDULE_STORE = " store:{sch_schedule:[{id:'S1', status:'0', job:{id:'J1'}}, {id:'S2', job:{id:'J2'}}],"
            + " sch_job:[{id:'J1'}, {id:'J2'}], hsbs_schconfig:[{id:5, schedule:'S1', status:'B', enable:'0'}]}}";

    @Test
    public void j19j20SchConfigSaveAndSubmitNeedAStoredSchedule() throws Exception {
        // op is lowercased for the operation name and used as given inside the class names
        // SchConfigSaveOp and SchConfigSubmitOp.
        for (String op : new String[] {"Save", "Submit"}) {
            JsonObject result = run("{entity:'hsbs_schconfig', operation:'" + op.toLowerCase() + "', plugins:['" + PKG + "schedule.SchConfig" + op + "Op'],"
                    + " records:[{id:0, schedule:'S1'}, {id:0, schedule:'S9'}, {id:0, schedule:''}]," + SCHEDULE_STORE);
            // Schedule S9 is not stored and the third record has no schedule, so each gets one
            // error. Only the S1 record passes.
            assertEquals(Arrays.asList("调度计划对应数据被删除，请重新维护。", "调度计划对应数据被删除，请重新维护。"), errors(result));
            // Two configs remain: fixture 5 and the new one on S1.
            assertEquals(2, stored(result, "hsbs_schconfig").size());
        }
    }

    @Test
    public void j21SchConfigAuditAndUnauditSwitchTheSchedule() throws Exception {
        String audit = "{entity:'hsbs_schconfig', plugins:['" + PKG + "schedule.SchConfigAuditOp'],";
        // Record 6 points to the missing S9, while record 5 is the stored, unaudited config on S1.
        JsonObject result = run(audit + " operation:'audit', records:[{id:5, schedule:'S1', status:'B', enable:'0'}, {id:6, schedule:'S9'}],"
                + SCHEDULE_STORE);
        assertEquals(Collections.singletonList("调度计划对应数据被删除，请重新维护。"), errors(result));
        // Audit sets the config to enable '1' and status C.
        assertEquals("1", stored(result, "hsbs_schconfig", 5).get("enable").getAsString());
        assertEquals("C", stored(result, "hsbs_schconfig", 5).get("status").getAsString());
        // Audit also sets schedule S1's status from '0' to '1'.
        assertEquals("1", stored(result, "sch_schedule").get(0).getAsJsonObject().get("status").getAsString());

        // The store is changed so S1 starts at status '1', which unaudit sets back to '0'.
        result = run(audit + " operation:'unaudit', records:[{id:5, schedule:'S1', status:'C', enable:'1'}],"
                + SCHEDULE_STORE.replace("status:'0'", "status:'1'"));
        assertEquals("0", stored(result, "sch_schedule").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void j22SchConfigDeleteRemovesItsScheduleAndJob() throws Exception {
        // Deleting config 5 also deletes its schedule S1 and that schedule's job J1, and leaves S2
        // and J2.
        JsonObject result = run("{entity:'hsbs_schconfig', operation:'delete', plugins:['" + PKG + "schedule.SchConfigDeleteOp'],"
                + " records:[{id:5, schedule:'S1'}]," + SCHEDULE_STORE);
        assertEquals(0, stored(result, "hsbs_schconfig").size());
        assertEquals("S2", stored(result, "sch_schedule").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, stored(result, "sch_schedule").size());
        assertEquals("J2", stored(result, "sch_job").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, stored(result, "sch_job").size());
    }

    @Test
    public void j23SchUseObjDeleteRefusesPresetOnes() throws Exception {
        // Record 1 is preset and record 2 is not.
        JsonObject result = run("{entity:'hsbs_schuseobj', operation:'delete', plugins:['" + PKG + "schedule.SchUseObjOp'],"
                + " records:[{id:1, issyspreset:true}, {id:2, issyspreset:false}],"
                + " store:{hsbs_schuseobj:[{id:1, issyspreset:true}, {id:2, issyspreset:false}]}}");
        // Only the preset record is refused. Record 2 is deleted and the preset one stays.
        assertEquals(Collections.singletonList("系统预置数据不允许删除。"), errors(result));
        assertNull(stored(result, "hsbs_schuseobj", 2));
        assertEquals(1, stored(result, "hsbs_schuseobj").size());
    }

    /**
     * Stored level-1 leaf tag A (id 1, org 100), used as the parent in the tag tests.
     */
    private static final String TAG_A = "{id:1, number:'A', name:'Alpha', taglevel:{id:1, level:1}, longnumber:'A', fullname:'Alpha', isleaf:'1',"
            + " enable:'1', enableaddjunior:'1', createorg:{id:100}}";

    @Test
    public void j24StatisticsTagSaveLinksParentAndDeleteDropsCache() throws Exception {
        // B is valid under A. C has '[' in its name and "B 1" has a space in its number.
        JsonObject result = run("{entity:'hsbs_statisticstag', operation:'save', plugins:['" + PKG + "statisticstag.StatisticsTagSaveOp'],"
                + " records:[{id:0, number:'B', name:'Beta', taglevel:{id:2, level:2}, parenttagnumber:'A'},"
                + " {id:0, number:'C', name:'Be[ta', taglevel:{id:2, level:2}, parenttagnumber:'A'}, {id:0, number:'B 1', name:'B1', taglevel:{id:1, level:1}}],"
                + " store:{hsbs_statisticstag:[" + TAG_A + "]}}");
        assertEquals(Arrays.asList("名称不能包含特殊字符（[、]）。", "编码不能包含空格和特殊字符。"), errors(result));
        // Index 1 is B, right after fixture A, so the two refused records were not stored.
        JsonObject beta = stored(result, "hsbs_statisticstag").get(1).getAsJsonObject();
        assertEquals(2, beta.get("level").getAsInt());
        // Linking to A sets parent to A's id 1, builds longnumber and fullname by joining with
        // '.', and turns A into a non-leaf.
        assertEquals(1, beta.get("parent").getAsInt());
        assertEquals("A.B", beta.get("longnumber").getAsString());
        assertEquals("Alpha.Beta", beta.get("fullname").getAsString());
        assertEquals("0", stored(result, "hsbs_statisticstag", 1).get("isleaf").getAsString());

        // Delete runs through the same save plugin. It removes the cache entry keyed by the
        // deleted tag's longnumber A.B and keeps A.
        result = run("{entity:'hsbs_statisticstag', operation:'delete', plugins:['" + PKG + "statisticstag.StatisticsTagSaveOp'],"
                + " records:[{id:2, longnumber:'A.B'}], store:{hsbs_statisticstag:[{id:2, longnumber:'A.B'}]},"
                + " cache:{hsbs_statisticstag:{'A.B':'Beta', A:'Alpha'}}}");
        assertEquals("{\"A\":\"Alpha\"}", result.getAsJsonObject("cache").get("hsbs_statisticstag").toString());
    }

    @Test
    public void j24StatisticsTagModifyAndImportTreeRules() throws Exception {
        // Both records carry isleaf '0'. A changes its level from 1 to 2 and D changes
        // enableaddjunior from '1' to '0', and each is refused with its own error.
        JsonObject result = run("{entity:'hsbs_statisticstag', operation:'save', plugins:['" + PKG + "statisticstag.StatisticsTagSaveOp'],"
                + " records:[{id:1, number:'A', name:'Alpha', taglevel:{id:2, level:2}, isleaf:'0', enableaddjunior:'1'},"
                + " {id:3, number:'D', name:'D', taglevel:{id:1, level:1}, isleaf:'0', enableaddjunior:'0'}],"
                + " store:{hsbs_statisticstag:[" + TAG_A + ", {id:3, number:'D', taglevel:{id:1}, enableaddjunior:'1'}]}}");
        assertEquals(Arrays.asList("已有下级类别，不允许修改“类别层级”。", "已有下级类别，不允许修改“允许增加下级类别”。"), errors(result));

        // An open row prefix at level 2 under org 100. Each record appends its own fields, and
        // some of them (areatype, taglevel, createorg) repeat a key from the prefix to vary it.
        String row = "{id:0, taglevel:{id:2, level:2}, areatype:'1', createorg:{id:100}, ";
        result = run("{kind:'import', entity:'hsbs_statisticstag', plugin:'" + PKG + "statisticstag.StatisticsTagImportBatchPlugin',"
                + " plugins:['" + PKG + "statisticstag.StatisticsTagSaveOp'], option:{importtype:'new'},"
                + " records:[" + row + "number:'E', name:'E', parenttagnumber:'Z'}, " + row + "number:'F', name:'F', areatype:'2', parenttagnumber:'A'},"
                + row + "number:'G', name:'G', taglevel:{id:3, level:3}, parenttagnumber:'A'}, " + row + "number:'H', name:'H', parenttagnumber:'A', createorg:{id:200}},"
                + row + "number:'I', name:'I', parenttagnumber:'A', createorg:{id:300}}],"
                + " store:{hsbs_statisticstag:[" + TAG_A + "], bos_org:[{id:300, parent:{id:100}}, {id:100}]}}");
        // The messages are not in record order. F's country message comes first, then missing
        // parents for E (parent Z) and H (org 200), then G's mismatch, because G is level 3 under
        // level-1 A.
        assertEquals(Arrays.asList("请正确填写国家/地区内容。", "不存在该上级类别，请重新检查后再引入数据。",
                "不存在该上级类别，请重新检查后再引入数据。",
                "上级类别的类别层级与薪酬项目统计类别的类别层级不匹配，应填写当前层级的上一级类别，请重新检查后再引入数据。"), errors(result));
        assertEquals("A.I", stored(result, "hsbs_statisticstag").get(1).getAsJsonObject().get("longnumber").getAsString());
    }

    @Test
    public void j25StatisticsTagImportGoesInBatches() throws Exception {
        // The root L1 is not in the store, so its children must find it within the same import.
        StringBuilder records = new StringBuilder("{id:0, number:'L1', name:'L1', taglevel:{id:1, level:1}, areatype:'1', createorg:{id:100},"
                + " enable:'1', enableaddjunior:'1', longnumber:'L1', fullname:'L1'}");
        // Adds 4498 children, N0 to N4497, all under L1.
        for (int i = 0; i < 4498; i++) {
            records.append(", {id:0, number:'N").append(i).append("', name:'N").append(i)
                    .append("', taglevel:{id:2, level:2}, areatype:'1', parenttagnumber:'L1', createorg:{id:100}}");
        }
        // X names no parent, which gives the one expected error.
        records.append(", {id:0, number:'X', name:'X', taglevel:{id:2, level:2}, areatype:'1', createorg:{id:100}}");
        JsonObject result = run("{kind:'import', entity:'hsbs_statisticstag', plugin:'" + PKG + "statisticstag.StatisticsTagImportBatchPlugin',"
                + " plugins:['" + PKG + "statisticstag.StatisticsTagSaveOp'], option:{importtype:'new'}, records:[" + records + "]}");
        // The 4500 records split into batches of at most 2000: 2000, 2000 and 500.
        assertEquals("[2000,2000,500]", result.get("batches").toString());
        assertEquals(Collections.singletonList("上级类别未填写，请重新检查后再引入数据。"), errors(result));
        JsonArray tags = stored(result, "hsbs_statisticstag");
        // 4499 tags are stored: L1 plus 4498 children, with X refused.
        assertEquals(4499, tags.size());
        // N4497 is in the last batch yet still links to L1, which was stored by the first.
        assertEquals("L1.N4497", tags.get(4498).getAsJsonObject().get("longnumber").getAsString());
    }

    @Test
    public void j26UpgradeTaskCreatesConfigsThenDisablesItself() throws Exception {
        // Template 302 already has config 9 and template 301 has none. Task T1 runs through job J1
        // and schedule S1.
        JsonObject result = run("{kind:'task', task:'kd.swc.hsbs.business.task.SchConfigUpgradeTask', taskId:'T1',"
                + " store:{sch_task:[{id:'T1', job:'J1', schedule:'S1'}], sch_job:[{id:'J1', enable:'1'}], sch_schedule:[{id:'S1', job:{id:'J1'}, status:'1'}],"
                + " hsas_caltasktpl:[{id:301, number:'TPL1', name:'Monthly run'}, {id:302, number:'TPL2', name:'Bonus run'}],"
                + " hsbs_schconfig:[{id:9, caltasktpl:{id:302}, schedule:'S0', status:'C', enable:'1'}]}}");
        assertTrue(result.get("success").getAsBoolean());
        JsonArray configs = stored(result, "hsbs_schconfig");
        // Exactly one config is created, for template 301.
        assertEquals(2, configs.size());
        JsonObject created = configs.get(1).getAsJsonObject();
        assertEquals(301, created.get("caltasktpl").getAsInt());
        assertEquals("C", created.get("status").getAsString());
        assertEquals("1", created.get("enable").getAsString());
        String schedule = created.get("schedule").getAsString();
        JsonObject newSchedule = stored(result, "sch_schedule").get(1).getAsJsonObject();
        // The new config points to a newly stored schedule, and that schedule's job is a newly
        // stored job.
        assertEquals(schedule, newSchedule.get("id").getAsString());
        assertEquals(newSchedule.get("job").getAsString(), stored(result, "sch_job").get(1).getAsJsonObject().get("id").getAsString());
        // After creating the configs, the task disables its own job J1 and sets its schedule S1 to
        // status '0'.
        assertEquals("0", stored(result, "sch_job").get(0).getAsJsonObject().get("enable").getAsString());
        assertEquals("0", stored(result, "sch_schedule").get(0).getAsJsonObject().get("status").getAsString());
    }
}
