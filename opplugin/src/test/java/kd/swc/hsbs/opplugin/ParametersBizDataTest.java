/*
 * Runs the save and audit plug-ins for salary parameter pages, business data dimensions and rules,
 * attendance mapping schemes and payroll activities through the CaseTestBase runner. Most
 * parameter cases share a seeded hsbp_salaryparam node whose param already holds other:'x'. That
 * key shows whether a plug-in merges into the stored param or rebuilds it. Cases with side effects
 * seed extra store tables or raw SQL rows, then check the stored records, the cache and those
 * tables.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Jobs J44-J59 of JOBS.md: salary parameters and business data settings. */
public class ParametersBizDataTest extends CaseTestBase {

    /**
     * Prefix for the basedata plug-ins; PayRollActSaveOP lies outside it and is named in full.
     */
    private static final String PKG = "kd.swc.hsbs.opplugin.web.basedata.";

    /**
     * Opens the store with parameter node 1001 and leaves it open, so callers can append more
     * tables before saveParam closes it.
     */
    private static final String NODE = " store:{hsbp_salaryparam:[{id:1001, number:'node', param:{other:'x'}}]";

    /** Saves the parameter record through the plug-in with option id 1001; extra store tables after the node. */
    private static JsonObject saveParam(String plugin, String record, String store) throws Exception {
        // Option id 1001 matches the seeded node, which is where the plug-in is expected to write.
        // The closing braces end the store and the request.
        return run("{entity:'hsbs_param', operation:'save', plugins:['" + PKG + plugin + "'], option:{id:'1001'},"
                + " records:[" + record + "]," + NODE + store + "}}");
    }

    /**
     * The tests read this even after a refused save, to show that nothing was written.
     */
    private static JsonObject param(JsonObject result) {
        return stored(result, "hsbp_salaryparam", 1001).getAsJsonObject("param");
    }

    @Test
    public void j44AdjSalSynParamStoresTheEnabledOrgsAndCountries() throws Exception {
        // One row for org 10 with countries 86 and 1 becomes entity[0] = {orgId:10,
        // countryId:[86,1]}, with the countries in row order, while other stays.
        JsonObject result = saveParam("salaryparameter.AdjSalSynParamSaveOp", "{id:0, enablerange:'2', entryentity:[{org:{id:10},"
                + " country:[{fbasedataid:{id:86}, fbasedataid_id:86}, {fbasedataid:{id:1}, fbasedataid_id:1}]}]}", "");
        assertEquals("x", param(result).get("other").getAsString());
        assertEquals("2", param(result).get("enablerange").getAsString());
        JsonObject entity = param(result).getAsJsonArray("entity").get(0).getAsJsonObject();
        assertEquals(10, entity.get("orgId").getAsInt());
        assertEquals("[86,1]", entity.get("countryId").toString());

        // An empty list is refused, and the param gains no enablerange key.
        result = saveParam("salaryparameter.AdjSalSynParamSaveOp", "{id:0, enablerange:'2', entryentity:[]}", "");
        assertEquals(Collections.singletonList("请填写“启用列表”。"), errors(result));
        assertFalse(param(result).has("enablerange"));
    }

    @Test
    public void j45ToJ48AndJ55FlagParamsLandUnderTheirKeys() throws Exception {
        // Record fields map to their own param keys. For example, isenablecostradio becomes
        // enableCost, and the text '1' of enablefinance is read as true, while controltypegroup
        // stays the text "1".
        assertTrue(param(saveParam("salaryparameter.EnableCostParamSaveOp", "{isenablecostradio:true}", "")).get("enableCost").getAsBoolean());
        assertTrue(param(saveParam("salaryparameter.FinanceParamSaveOp", "{enablefinance:'1'}", "")).get("enablefinance").getAsBoolean());
        assertTrue(param(saveParam("salaryparameter.PaySubjectParamSaveOp", "{needlaw:true}", "")).get("needlaw").getAsBoolean());
        JsonObject bankCard = param(saveParam("salaryparameter.PerBankCardParamSaveOp", "{needaudit:true, needupdateset:false}", ""));
        assertTrue(bankCard.get("needaudit").getAsBoolean());
        assertFalse(bankCard.get("needupdateset").getAsBoolean());
        assertEquals("x", bankCard.get("other").getAsString());
        assertEquals("1", param(saveParam("bizdatabill.BizDataBillParameterSaveOp", "{controltypegroup:'1'}", ""))
                .get("controltypegroup").getAsString());
    }

    /**
     * One secret key and two slip records: 123 with salarystatus 1 and 124 with salarystatus 2.
     */
    private static final String SLIP_STORE = ", hsas_secretkey:[{id:1, secretkey:'k1'}], hsas_calsalarysliprecord:[{id:123, salarystatus:'1'}, {id:124, salarystatus:'2'}]";

    /**
     * Raw rows outside the store: slips whose first column is 1 and 3, and persons whose first
     * column is 4 and 2. The assertions read them back by index in this order.
     */
    private static final String SLIP_SQL = ", sql:[\"INSERT INTO T_HSAS_SALARYSLIP VALUES ('1', NULL)\", \"INSERT INTO T_HSAS_SALARYSLIP VALUES ('3', NULL)\","
            + " \"INSERT INTO T_HSAS_CALPERSON_S VALUES ('4')\", \"INSERT INTO T_HSAS_CALPERSON_S VALUES ('2')\"]";

    @Test
    public void j49SalarySlipParamClearsKeyCancelsTasksAndMovesStatuses() throws Exception {
        // With the query row unlocked, the key and query tables are emptied. Only record 123 gets
        // a cancel flag, because 124 has status 2. The slip at 1 turns to 4 and gets a modify
        // time, while 3 stays. The person at 4 turns to 5, while 2 stays.
        JsonObject result = run("{entity:'hsbs_param', operation:'save', plugins:['" + PKG + "salaryparameter.SalarySlipParameterSaveOp'],"
                + " option:{id:'1001'}, records:[{encryptlevelgroup:'0'}]," + NODE + SLIP_STORE
                + ", hspp_salaryslipquery:[{id:7, person:'p'}]}" + SLIP_SQL + "}");
        assertEquals("0", param(result).get("encryptlevel").getAsString());
        assertEquals(0, stored(result, "hsas_secretkey").size());
        assertEquals(0, stored(result, "hspp_salaryslipquery").size());
        assertEquals("{\"SWC_CAL_SALARY_123\":{\"isCancel_123\":true}}", result.get("cache").toString());
        JsonArray slips = result.getAsJsonObject("tables").getAsJsonArray("T_HSAS_SALARYSLIP");
        assertEquals("4", slips.get(0).getAsJsonObject().get("FISSEND").getAsString());
        assertFalse(slips.get(0).getAsJsonObject().get("FMODIFYTIME").isJsonNull());
        assertEquals("3", slips.get(1).getAsJsonObject().get("FISSEND").getAsString());
        JsonArray persons = result.getAsJsonObject("tables").getAsJsonArray("T_HSAS_CALPERSON_S");
        assertEquals("5", persons.get(0).getAsJsonObject().get("FSALARYSTATUS").getAsString());
        assertEquals("2", persons.get(1).getAsJsonObject().get("FSALARYSTATUS").getAsString());

        // With the query row locked, the save fails and the test expects no side effect: the cache
        // is empty, the key is kept and slip row 0 is still 1.
        result = run("{entity:'hsbs_param', operation:'save', plugins:['" + PKG + "salaryparameter.SalarySlipParameterSaveOp'],"
                + " option:{id:'1001'}, records:[{encryptlevelgroup:'0'}]," + NODE + SLIP_STORE
                + ", hspp_salaryslipquery:[{id:7, locked:true}]}" + SLIP_SQL + "}");
        assertFalse(result.get("success").getAsBoolean());
        assertEquals("{}", result.get("cache").toString());
        assertEquals(1, stored(result, "hsas_secretkey").size());
        assertEquals("1", result.getAsJsonObject("tables").getAsJsonArray("T_HSAS_SALARYSLIP").get(0).getAsJsonObject().get("FISSEND").getAsString());
    }

    @Test
    public void j50AndJ54CopyEveryFieldOfTheRecord() throws Exception {
        // Both plug-ins copy the whole record into param next to other, including its id and the
        // null b.
        for (String plugin : new String[] {"salaryparameter.SalarySlipQueryParamSaveOp", "salaryparameter.sit.TaxUnitParamSaveOp"}) {
            JsonObject param = param(saveParam(plugin, "{id:0, a:'1', b:null}", ""));
            assertEquals("x", param.get("other").getAsString());
            assertEquals("1", param.get("a").getAsString());
            assertTrue(param.get("b").isJsonNull());
            assertTrue(param.has("id"));
        }
    }

    @Test
    public void j51SalaryTaxParamStampsChangedCountriesOnly() throws Exception {
        // Option 1008 points at its own node, whose countryInfo had China and country 2 on,
        // stamped by user 55.
        JsonObject result = run("{entity:'hsbs_param', operation:'save', plugins:['" + PKG + "salaryparameter.SalaryTaxParamSaveOp'], option:{id:'1008'},"
                + " records:[{countryentryentity:[{countryid:86, countrynumber:'CN', countryname:'中国', opentaxcal:true},"
                + " {countryid:1, countrynumber:'US', countryname:'美国', opentaxcal:false}, {countryid:2, countrynumber:'UK', countryname:'英国', opentaxcal:false}]}],"
                + " store:{hsbp_salaryparam:[{id:1008, param:{other:'x', countryInfo:[{countryId:86, enableTaxCal:true, operatorId:55, operateTime:'2024-01-01 10:00:00'},"
                + " {countryId:2, enableTaxCal:true, operatorId:55, operateTime:'2024-01-01 10:00:00'}]}}]}}");
        JsonObject param = stored(result, "hsbp_salaryparam", 1008).getAsJsonObject("param");
        // Node 1008's param is rebuilt from the record, so other is gone.
        assertFalse(param.has("other"));
        JsonArray countries = param.getAsJsonArray("countryInfo");
        JsonObject china = countries.get(0).getAsJsonObject();
        assertEquals(55, china.get("operatorId").getAsInt());
        assertEquals("2024-01-01 10:00:00", china.get("operateTime").getAsString());
        assertEquals("0", china.get("taxCalModel").getAsString());
        // Country 1, not listed before, and country 2, now turned off, are stamped with user 1,
        // the fixed user of RequestContext; China is unchanged and keeps user 55.
        assertEquals(1, countries.get(1).getAsJsonObject().get("operatorId").getAsInt());
        assertEquals(1, countries.get(2).getAsJsonObject().get("operatorId").getAsInt());
        assertFalse(countries.get(2).getAsJsonObject().get("enableTaxCal").getAsBoolean());
    }

    @Test
    public void j52WtcInteCfgParamStoresSchemeAndRules() throws Exception {
        // The text '1' becomes the number 1, and each entry row becomes a mapRuleList item holding
        // ids 200 and 300, with containssub as the text true.
        JsonObject param = param(saveParam("salaryparameter.WtcInteCfgParamSaveOp", "{isenablewtcinte:true, scheme:'1',"
                + " entryentity:[{adminorghr:{id:200}, containssub:true, attintegmapscm:{id:300}}]}", ""));
        assertEquals(1, param.get("scheme").getAsInt());
        JsonObject rule = param.getAsJsonArray("mapRuleList").get(0).getAsJsonObject();
        assertEquals(200, rule.get("adminorghr").getAsInt());
        assertEquals("true", rule.get("containssub").getAsString());
        assertEquals(300, rule.get("attintegmapscm").getAsInt());
        param = param(saveParam("salaryparameter.WtcInteCfgParamSaveOp", "{isenablewtcinte:false}", ""));
        assertFalse(param.get("enableWtcInte").getAsBoolean());
        assertFalse(param.has("scheme"));
    }

    @Test
    public void j53SinsurCalPayerParamWaitsForClosedTasks() throws Exception {
        // Two tasks with status 1, with the list left open so the second call can add a third.
        String tasks = ", hcsi_sinsurtask:[{id:1, taskstatus:'1'}, {id:2, taskstatus:'1'}";
        JsonObject result = saveParam("salaryparameter.sit.SinsurCalPayerParamSaveOp", "{welfarepayerdependon:'1'}", tasks + "]");
        assertEquals("1", param(result).get("welfarepayerdependon").getAsString());
        // A third task with status 0 blocks the switch, and welfarepayerdependon is not written.
        result = saveParam("salaryparameter.sit.SinsurCalPayerParamSaveOp", "{welfarepayerdependon:'1'}", tasks + ", {id:3, taskstatus:'0'}]");
        assertEquals(Collections.singletonList("所有社保任务的计算状态都为【关闭】之后，才允许切换参数配置。"), errors(result));
        assertFalse(param(result).has("welfarepayerdependon"));
    }

    @Test
    public void j56BizDataDimNeedsAValidUnchangedPayrollGroup() throws Exception {
        // Record 1's group 9002 is disabled and has no org, so it is not found. Record 2 is stored
        // with group 9001 but now names 9003, so the change is refused. Record 0 keeps the valid
        // group 9001 and is saved.
        JsonObject result = run("{entity:'hsbs_bizdatadim', operation:'save', plugins:['" + PKG + "bizdatadim.BizDataDimSaveOp'],"
                + " records:[{id:5001, number:'DIM001', name:'维度1', payrollgroup:{id:9001, number:'PG001'}, org:{id:100}},"
                + " {id:5002, number:'DIM002', name:'维度2', payrollgroup:{id:9002, number:'PG002'}, org:{id:100}},"
                + " {id:5003, number:'DIM003', name:'维度3', payrollgroup:{id:9003, number:'PG003'}, org:{id:100}}],"
                + " store:{hsas_payrollgrp:[{id:9001, number:'PG001', enable:'1', status:'C', org:{id:100}},"
                + " {id:9002, number:'PG002', enable:'0', status:'C'}, {id:9003, number:'PG003', enable:'1', status:'C', org:{id:100}}],"
                + " hsbs_bizdatadim:[{id:5001, number:'DIM001', payrollgroup:{id:9001}}, {id:5003, number:'DIM003', payrollgroup:{id:9001}}]}}");
        assertEquals(Collections.singletonList("找不到薪资核算组.编码=PG002的薪资核算组"), errors(result, 1));
        assertEquals(Collections.singletonList("更新引入不可修改薪资核算组"), errors(result, 2));
        assertEquals("维度1", stored(result, "hsbs_bizdatadim", 5001).get("name").getAsString());
    }

    @Test
    public void j57BizDataRuleNeedsFillModes() throws Exception {
        // Heads of the entry rows for bizdate and empnumber; each use adds the fill mode and
        // closes the row.
        String bizdate = "{bizobjruleconf:{number:'bizdate', name:'业务归属日期'}, fillmode:";
        String empNumber = "{bizobjruleconf:{number:'empnumber', name:'工号'}, fillmode:";
        // Record 0 is valid. Record 1 sets bizdate to fill mode 2, which its message forbids.
        // Record 2 leaves the empnumber mode blank.
        JsonObject result = run("{entity:'hsbs_bizdatarule', operation:'save', plugins:['" + PKG + "bizdatarule.BizDataRuleSaveOP'],"
                + " records:[{id:0, entryentity:[" + bizdate + "'1'}, " + empNumber + "'0'}]}, {id:0, entryentity:[" + bizdate + "'2'}]},"
                + " {id:0, entryentity:[" + bizdate + "'1'}, " + empNumber + "''}]}]}");
        assertEquals(Collections.singletonList("业务归属日期为输入字段，请勿设置为“不填写”。"), errors(result, 1));
        assertEquals(Collections.singletonList("人员任职显示及引入字段”工号“的“引入填写方式“不能为空。"), errors(result, 2));
        assertEquals(1, stored(result, "hsbs_bizdatarule").size());
    }

    /**
     * Scheme 7001 is disabled, has status B, and has one summary row mapping attendance item 11 to
     * business item 21. The fields text comes last and replaces any of these keys.
     */
    private static String scheme(String fields) {
        return "{id:7001, number:'M001', org:{id:100}, itemscope:'0', enable:'0', status:'B',"
                + " sumentryentity:[{seq:1, sumattitem:{id:11}, sumattbizitem:{id:21}}], detailentryentity:[]" + fields + "}";
    }

    private static final String ATT_STORE = " store:{wtc_attitem:[{id:11, itemtype:'3', enable:'1', status:'C', iscurrentversion:'1'}],"
            + " hsbs_attbizitem:[{id:21, status:'C', enable:'1', attitemtype:'1'}, {id:22, status:'C', enable:'1', attitemtype:'0'}],"
            + " hsbs_attintegmapscmnew:[" + scheme("") + "]}}";

    @Test
    public void j58AttIntegMapSchemeNewSavesAndAuditEnables() throws Exception {
        String op = "{entity:'hsbs_attintegmapscmnew', plugins:['" + PKG + "attintegnew.AttIntegMapScmNewOp'],";
        // Scheme 7001 is valid, 7002 has no summary rows, and 7003 maps attendance item 12 on row
        // 1, which is not in the store; 7002 is never stored.
        JsonObject result = run(op + " operation:'save', records:[" + scheme("") + "," + scheme(", id:7002, sumentryentity:[]") + ","
                + scheme(", id:7003, sumentryentity:[{seq:1, sumattitem:{id:12}, sumattbizitem:{id:22}}]") + "]," + ATT_STORE);
        assertEquals(Collections.singletonList("请填写“汇总项目分录”。"), errors(result, 1));
        assertEquals(Collections.singletonList("第1行分录，必填项“考勤项目.名称”不存在，请调整。"), errors(result, 2));
        assertNull(stored(result, "hsbs_attintegmapscmnew", 7002));

        result = run(op + " operation:'audit', records:[" + scheme("") + "]," + ATT_STORE);
        assertEquals("1", stored(result, "hsbs_attintegmapscmnew", 7001).get("enable").getAsString());
        assertEquals("C", stored(result, "hsbs_attintegmapscmnew", 7001).get("status").getAsString());
    }

    @Test
    public void j59PayRollActNeedsTriggerCollaOnEveryRow() throws Exception {
        // The second record leaves its row 2 collaboration null, so it fails and only the first
        // record is stored.
        JsonObject result = run("{entity:'hsbs_payrollact', operation:'save', plugins:['kd.swc.hsbs.opplugin.web.cloudcolla.PayRollActSaveOP'],"
                + " records:[{id:0, entryentity:[{triggercolla:{id:1}}, {triggercolla:{id:2}}]}, {id:0, entryentity:[{triggercolla:{id:1}}, {triggercolla:null}]}]}");
        assertEquals(Collections.singletonList("协作操作信息分录第2行，协作操作必填。"), errors(result, 1));
        assertEquals(1, stored(result, "hsbs_payrollact").size());
    }
}
