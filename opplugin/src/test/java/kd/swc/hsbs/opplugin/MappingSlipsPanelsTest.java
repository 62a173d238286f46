/*
 * Drives operation plug-ins for tax and insurance item mapping schemes, salary slip print and view
 * schemes, summary views and related page settings through the runner inherited from CaseTestBase.
 * Each test builds a request as JSON-like text with unquoted keys and single quotes. The request
 * names the entity, the operation, the plug-in class, the input records and a seeded store. The
 * test then checks the errors, the stored tables or the cache that come back. The builders use
 * fixed ids (org 100, country 1, salary items 2001 to 2005), so the expected messages and row
 * numbers match the seeded data.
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

/** Jobs J60-J70 of JOBS.md: tax and insurance item mapping schemes, salary slip views, related panels. */
public class MappingSlipsPanelsTest extends CaseTestBase {

    /**
     * Every plug-in class named here starts with this prefix, followed by a sub-package and class
     * such as "taxmap.TaxItemMappingSchemeOp".
     */
    private static final String PKG = "kd.swc.hsbs.opplugin.web.";

    /**
     * Builds one salarymapentry row with an enabled, audited salary item named SI plus its id. For
     * example, preRow(1, 2001, 301, 1, 401) is row 1, which maps item 2001 through category 301 of
     * taxpayer type 1 to tax item 401.
     */
    private static String preRow(int seq, int salaryItem, int category, int taxpayerType, int taxItem) {
        return "{seq:" + seq + ", presalaryitem:{id:" + salaryItem + ", enable:'1', status:'C', name:'SI" + salaryItem + "'},"
                + " pretaxcategory:{id:" + category + ", taxpayertype:{id:" + taxpayerType + "}}, pretaxitem:{id:" + taxItem + ", enable:'1', status:'C'}}";
    }

    private static final String AFTER_ROW = "{seq:1, aftersalaryitem:{id:2003, enable:'1', status:'C'}, aftertaxcategory:{id:301, taxpayertype:{id:1}},"
            + " aftertaxitem:{id:402, enable:'1', status:'C'}}";

    /**
     * Wraps the rows into one new scheme (id 0) for org 100 and country 1, and seeds item 2001
     * with no country, 2002 of country 1 and 2003 of country 0. The store text is pasted inside
     * the store object, so it must be empty or start with a comma.
     */
    private static JsonObject taxScheme(String operation, String preRows, String store) throws Exception {
        return run("{entity:'hsbs_taxprojscheme', operation:'" + operation + "', plugins:['" + PKG + "taxmap.TaxItemMappingSchemeOp'],"
                + " records:[{id:0, boid:5001, org:{id:100, name:'Org A'}, country:{id:1}, salarymapentry:[" + preRows + "], taxmapentry:[" + AFTER_ROW + "]}],"
                + " store:{hsbs_salaryitem:[{id:2001, enable:'1', status:'C'}, {id:2002, enable:'1', status:'C', country:{id:1}},"
                + " {id:2003, enable:'1', status:'C', country:{id:0}}]" + store + "}}");
    }

    @Test
    public void j60TaxMappingSchemeSaveGroupsRowsOfAnItem() throws Exception {
        // Rows 1 and 3 share item 2001 but have taxpayer types 1 and 2, so the save passes, and
        // the stored rows come back grouped by item in the order 1, 3, 2.
        JsonObject result = taxScheme("save", preRow(1, 2001, 301, 1, 401) + "," + preRow(2, 2002, 301, 1, 403) + ","
                + preRow(3, 2001, 302, 2, 404), "");
        assertTrue(errors(result).toString(), errors(result).isEmpty());
        JsonArray rows = stored(result, "hsbs_taxprojscheme").get(0).getAsJsonObject().getAsJsonArray("salarymapentry");
        assertEquals(Arrays.asList(1, 3, 2), Arrays.asList(rows.get(0).getAsJsonObject().get("seq").getAsInt(),
                rows.get(1).getAsJsonObject().get("seq").getAsInt(), rows.get(2).getAsJsonObject().get("seq").getAsInt()));
    }

    @Test
    public void j60TaxMappingSchemeRulesOnTaxpayerTypesSchemesAndUnaudit() throws Exception {
        // Rows 1 and 3 map item 2001 under the same taxpayer type 1, through categories 301 and
        // 303, so the error names rows [1, 3].
        JsonObject result = taxScheme("save", preRow(1, 2001, 301, 1, 401) + "," + preRow(2, 2002, 301, 1, 403) + ","
                + preRow(3, 2001, 303, 1, 404), "");
        assertEquals(Collections.singletonList("薪酬项目到个税项目设置中，第[1, 3]行薪酬项目对应的纳税人类型不能相同"), errors(result));

        // The store already holds scheme 9 with another boid, enabled and current, for the same
        // org 100 and country 1, so submit is refused.
        result = taxScheme("submit", preRow(1, 2001, 301, 1, 401), ", hsbs_taxprojscheme:[{id:9, boid:6000, org:{id:100}, country:{id:1},"
                + " enable:'1', iscurrentversion:'1'}]");
        assertEquals(Collections.singletonList("相同组织与国家/地区下已存在其他映射方案，请切换算发薪管理组织或修改已有方案。"), errors(result));

        result = taxScheme("unaudit", preRow(1, 2001, 301, 1, 401), "");
        assertEquals(Collections.singletonList("不支持反审核。"), errors(result));
    }

    /**
     * Shared head of the insurance requests, left open so each call adds its operation, records
     * and optional store, then closes the brace.
     */
    private static final String INSURANCE = "{entity:'hsbs_insurproscheme', plugins:['" + PKG + "insurancemap.InsuranceItemMappingSchemeOp'],";

    @Test
    public void j61InsuranceMappingSchemeAuditIsOnePerOrgAndCountry() throws Exception {
        String scheme = "{id:1, boid:7001, org:{id:100}, country:{id:1}, status:'B', enable:'1'}";
        // The only other audited scheme is for country 2, so there is no clash: the audit succeeds
        // and record 1 is stored with status C.
        JsonObject result = run(INSURANCE + " operation:'audit', records:[" + scheme + "], store:{hsbs_insurproscheme:[" + scheme
                + ", {id:2, boid:7100, org:{id:100}, country:{id:2}, status:'C', enable:'1', iscurrentversion:'1'}]}}");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("C", stored(result, "hsbs_insurproscheme", 1).get("status").getAsString());

        result = run(INSURANCE + " operation:'audit', records:[" + scheme + "], store:{hsbs_insurproscheme:[" + scheme
                + ", {id:2, boid:7100, org:{id:100}, country:{id:1}, status:'C', enable:'1', iscurrentversion:'1'}]}}");
        assertEquals(Collections.singletonList("相同算发薪管理组织、相同国家/地区下已存在已审核可用的社保项目映射方案，操作失败。"), errors(result));

        // With no store, two schemes for one org and country in the same batch are each refused,
        // giving two errors. The replacements turn the copy into id 3 with boid 7002.
        result = run(INSURANCE + " operation:'audit', records:[" + scheme + ", " + scheme.replace("id:1,", "id:3,").replace("7001", "7002") + "]}");
        assertEquals(2, errors(result).size());
    }

    @Test
    public void j62InsuranceMappingSchemeSaveRefusesRepeatedItems() throws Exception {
        // The first record lists SI001 and SI002 once each and passes. The second repeats SI001,
        // so only the record at index 1 fails.
        JsonObject result = run("{entity:'hsbs_insurproscheme', operation:'save', plugins:['" + PKG + "insurancemap.InsuranceItemMappingSchemeSaveOp'],"
                + " records:[{id:0, entityentity:[{salaryitem:{number:'SI001'}}, {salaryitem:{number:'SI002'}}]},"
                + " {id:0, entityentity:[{salaryitem:{number:'SI001'}}, {salaryitem:{number:'SI001'}}]}]}");
        assertEquals(Collections.singletonList("SI001：薪酬项目重复，请调整。"), errors(result));
        assertEquals(Collections.singletonList(1), errorRecords(result));
    }

    private static String printRow(String name, int salaryItem, int country) {
        return "{displayname:'" + name + "', salaryitem:{id:" + salaryItem + ", name:'SI" + salaryItem + "', country:{id:" + country + "}}}";
    }

    @Test
    public void j63SalarySlipPrintSchemeChecksRowsAndTemplate() throws Exception {
        // Head of a country 1 print scheme using template PT1 of form hsas_calperson, left open
        // inside entryentity; each use closes it with "]}".
        String scheme = "{id:0, country:{id:1}, printtpl:{id:'PT1', number:'PT-001', formid:{number:'hsas_calperson'}}, entryentity:[";
        // Record 0 is valid, and its item of country 0 passes in a country 1 scheme. Record 1
        // repeats the display name Basic. Record 2 uses item 2005 of country 2. Record 3 switches
        // to PT2, which the bos_manageprinttpl store does not list. Only record 0 is stored.
        JsonObject result = run("{entity:'hsbs_salaryslipprint', operation:'save', plugins:['" + PKG + "view.SalarySlipPrintSaveOp'],"
                + " records:[" + scheme + printRow("Basic", 2001, 0) + "," + printRow("Bonus", 2003, 1) + "]},"
                + scheme + printRow("Basic", 2001, 0) + "," + printRow("Basic", 2003, 1) + "]},"
                + scheme + printRow("Tax", 2005, 2) + "]}," + scheme.replace("PT1", "PT2") + printRow("Basic", 2001, 0) + "]}],"
                + " store:{bos_manageprinttpl:[{id:1, printtplid:{id:'PT1'}, billformid:'hsas_calperson', enable:'1'}]}}");
        assertEquals(Collections.singletonList("薪酬项目显示名称“Basic”重复，请修改。"), errors(result, 1));
        assertEquals(1, errors(result, 2).size());
        assertEquals(1, errors(result, 3).size());
        assertEquals(1, stored(result, "hsbs_salaryslipprint").size());
    }

    /**
     * Builds a valid view: mail on with body text, query limited to 12, and two groups holding
     * items 2001, 2003 and 2005. The fields text comes after every default, and the cases rely on
     * a repeated key replacing the default.
     */
    private static String view(String fields) {
        return "{id:0, issendbymail:true, emailcontent:'Your slip', isunlimited:false, queryduration:12, ispushnotify:false,"
                + " entryentity:[{groupdisplayname:'Income', subentryentity:[{itemdisplayname:'Basic', salaryitem:{id:2001}},"
                + " {itemdisplayname:'Bonus', salaryitem:{id:2003}}]}, {groupdisplayname:'Deductions', subentryentity:[{itemdisplayname:'Tax',"
                + " salaryitem:{id:2005}}]}]" + fields + "}";
    }

    @Test
    public void j64j65SalarySlipViewSaveAndSubmitCheckMailDurationAndItems() throws Exception {
        for (String op : new String[] {"Save", "Submit"}) {
            // Record 0 is valid; record 1 has an empty mail body; record 2 has duration 0, outside
            // (0,366]; record 3 holds item 2001 twice in one group.
            JsonObject result = run("{entity:'hsbs_salaryslipview', operation:'" + op.toLowerCase() + "', plugins:['" + PKG + "view.SalarySlipView" + op + "Op'],"
                    + " records:[" + view("") + "," + view(", emailcontent:''") + "," + view(", queryduration:0") + ","
                    + view(", entryentity:[{groupdisplayname:'G', subentryentity:[{itemdisplayname:'Basic', salaryitem:{id:2001}},"
                    + " {itemdisplayname:'Basic 2', salaryitem:{id:2001}}]}]") + "]}");
            assertEquals(Collections.singletonList("邮件正文不能为空。"), errors(result, 1));
            assertEquals(Collections.singletonList("“查询时长”字段超出数值范围(0,366]，请修改"), errors(result, 2));
            assertEquals(1, errors(result, 3).size());
            assertEquals(0, errors(result, 0).size());
            assertEquals(12, stored(result, "hsbs_salaryslipview").get(0).getAsJsonObject().get("queryduration").getAsInt());
        }
    }

    /**
     * Builds a summary view whose first group is Income with item 2001, and whose second group,
     * holding item 2003, takes the given name.
     */
    private static String sumView(String secondGroup) {
        return "{id:0, entryentity:[{seq:1, groupdisplayname:'Income', subentryentity:[{seq:1, subgroupdisplayname:'Basic', salaryitem:{id:2001}}]},"
                + " {seq:2, groupdisplayname:'" + secondGroup + "', subentryentity:[{seq:1, subgroupdisplayname:'Bonus', salaryitem:{id:2003}}]}]}";
    }

    @Test
    public void j66SalarySlipSumViewRefusesRepeatedGroupNames() throws Exception {
        // Record 0 has a blank second group name, record 1 has no groups, record 2 has two groups
        // named Income, and record 3 is valid; only record 3 is stored.
        JsonObject result = run("{entity:'hsbs_salaryslipsumview', operation:'save', plugins:['" + PKG + "view.SalarySlipSumViewSaveOp'],"
                + " records:[" + sumView("") + ", {id:0, entryentity:[]}," + sumView("Income") + "," + sumView("Expenses") + "]}");
        assertEquals(Collections.singletonList("请按要求填写“显示名称”。"), errors(result, 0));
        assertEquals(Collections.singletonList("请至少添加一个薪酬项目分组。"), errors(result, 1));
        assertEquals(Collections.singletonList("薪酬项目分组显示名称“Income”重复，请修改。"), errors(result, 2));
        assertEquals(1, stored(result, "hsbs_salaryslipsumview").size());
    }

    @Test
    public void j67SalarySlipSumViewAuditMarksItAudited() throws Exception {
        JsonObject result = run("{entity:'hsbs_salaryslipsumview', operation:'audit', plugins:['" + PKG + "view.SalarySlipSumViewAuditOp'],"
                + " records:[{id:8, isaudit:false, status:'B'}], store:{hsbs_salaryslipsumview:[{id:8, isaudit:false, status:'B'}]}}");
        assertTrue(stored(result, "hsbs_salaryslipsumview", 8).get("isaudit").getAsBoolean());
        assertEquals("C", stored(result, "hsbs_salaryslipsumview", 8).get("status").getAsString());
    }

    @Test
    public void j68j69RelatedPageSettingsEnableAndDisable() throws Exception {
        // Each row gives the class suffix, the operation and the enable value expected on both
        // pages. The seeded value 5 matches neither, so any write shows.
        for (String[] op : new String[][] {{"Enable", "enable", "1"}, {"Disable", "disable", "0"}}) {
            JsonObject result = run("{entity:'hsbs_relatepage', operation:'" + op[1] + "', plugins:['" + PKG + "relatepanel.FileDetailDisplaySet" + op[0] + "Op'],"
                    + " records:[{id:1, enable:'5'}, {id:2, enable:'5'}], store:{hsbs_relatepage:[{id:1, enable:'5'}, {id:2, enable:'5'}]}}");
            assertEquals(op[2], stored(result, "hsbs_relatepage", 1).get("enable").getAsString());
            assertEquals(op[2], stored(result, "hsbs_relatepage", 2).get("enable").getAsString());
        }
    }

    @Test
    public void j70RelatedPageDeleteRemovesItsPanelsAndCache() throws Exception {
        // Deleting PAGE01 must drop panel set 21, which points at PAGE01, and keep 22, which
        // points at PAGE02. Of the zh_CN cache entries, only the one for entity type 11 (status C)
        // is expected to go; type 12 has status A.
        JsonObject result = run("{entity:'hsbs_relatepage', operation:'delete', plugins:['" + PKG + "relatepanel.FileDetailDisplaySetDeleteOp'],"
                + " records:[{id:1, pagenumber:'PAGE01'}], store:{hsbs_relatepage:[{id:1, pagenumber:'PAGE01'}],"
                + " hsbs_relatepanelset:[{id:21, pageinfo:{number:'PAGE01'}}, {id:22, pageinfo:{number:'PAGE02'}}],"
                + " hsbs_entitytype:[{id:11, status:'C', enable:'1'}, {id:12, status:'A', enable:'1'}]},"
                + " cache:{hsbp:{relatePage_11zh_CN:'x', relatePage_12zh_CN:'y'}}}");
        assertNull(stored(result, "hsbs_relatepanelset", 21));
        assertFalse(stored(result, "hsbs_relatepanelset", 22) == null);
        assertEquals("{\"relatePage_12zh_CN\":\"y\"}", result.getAsJsonObject("cache").get("hsbp").toString());
        assertEquals(0, stored(result, "hsbs_relatepage").size());
    }
}
