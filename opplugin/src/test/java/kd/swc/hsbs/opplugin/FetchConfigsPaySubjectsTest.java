/*
 * Runs fetch config, custom and calculation-result fetch config, fetch item, data reader, pay
 * subject, change reason, mail sender, on-hold message and attendance mapping plugins on inline
 * cases, checking messages, the records they hit and what remains stored. The three fetch config
 * kinds keep rows in the shared item table ITEMS, which point back to their owner through
 * fetchconfig or custfetchconfig and carry configtype '0', '2' or '1'. CONFIG_STORE seeds that
 * table, fetchConfig reuses it for bulk operations, and paySubject with DEFAULT_ROW builds pay
 * subject records.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Jobs J33-J43 of JOBS.md: fetch configs and items, data readers, pay subjects and the other configs. */
public class FetchConfigsPaySubjectsTest extends CaseTestBase {

    /**
     * The trailing dot lets plugin class names be appended directly.
     */
    private static final String PKG = "kd.swc.hsbs.opplugin.web.basedata.";

    private static final String ITEMS = "hsbs_fetchconfigitem";

    /**
     * Config 500 is at enable '10' and 510 at '1'. Items 1 and 2 link by fetchconfig with type
     * '0', and item 3 links to 510 by custfetchconfig with type '2'. The string closes the whole
     * case.
     */
    private static final String CONFIG_STORE = " store:{hsbs_fetchconfig:[{id:500, enable:'10'}, {id:510, enable:'1'}],"
            + " hsbs_fetchconfigitem:[{id:1, fetchconfig:500, fetchitem:9001, enable:'10', configtype:'0'},"
            + " {id:2, fetchconfig:510, fetchitem:9002, enable:'1', configtype:'0'}, {id:3, custfetchconfig:510, fetchitem:9002, enable:'1', configtype:'2'}]}}";

    /**
     * Runs the given operation on both stored configs 500 and 510.
     */
    private static JsonObject fetchConfig(String operation) throws Exception {
        return run("{entity:'hsbs_fetchconfig', operation:'" + operation + "', plugins:['" + PKG + "fetchconfig.FetchConfigOp'],"
                + " records:[{id:500}, {id:510}]," + CONFIG_STORE);
    }

    @Test
    public void j33FetchConfigKeepsItsItemRecordsInStep() throws Exception {
        // Saves 500 with entries 501 (item 9003) and 502 (no item), plus new config 520 with entry
        // 521.
        JsonObject result = run("{entity:'hsbs_fetchconfig', operation:'save', plugins:['" + PKG + "fetchconfig.FetchConfigOp'],"
                + " records:[{id:500, enable:'10', fetchfieldentry:[{id:501, fetchitem:{id:9003}}, {id:502, fetchitem:null}]},"
                + " {id:520, enable:'10', fetchfieldentry:[{id:521, fetchitem:{id:9004}}]}]," + CONFIG_STORE);
        JsonArray items = stored(result, ITEMS);
        // Four items result: three fixtures, minus 500's old item 1, plus one for 501 and one for
        // 521. Entry 502 adds nothing because it has no fetch item.
        assertEquals(4, items.size());
        assertEquals(520, items.get(3).getAsJsonObject().get("fetchconfig").getAsInt());
        JsonObject item = items.get(2).getAsJsonObject();
        assertEquals(500, item.get("fetchconfig").getAsInt());
        assertEquals(501, item.get("fetchfieldentry").getAsInt());
        assertEquals(9003, item.get("fetchitem").getAsInt());
        // An item created for a plain fetch config gets configtype '0', and fetchfieldentry
        // records its entry id.
        assertEquals("0", item.get("configtype").getAsString());

        result = fetchConfig("disable");
        // 500 is not enabled ('10') and is refused, while 510 is disabled.
        assertEquals(Collections.singletonList("只能禁用已启用的数据。"), errors(result));
        assertEquals("0", stored(result, ITEMS, 2).get("enable").getAsString());
        // Only item 2, linked by fetchconfig, is disabled with 510. Item 3 links to 510 through
        // custfetchconfig and keeps '1'.
        assertEquals("1", stored(result, ITEMS, 3).get("enable").getAsString());

        result = fetchConfig("delete");
        // 510 has been enabled and cannot be deleted. 500, still at '10', is deleted together with
        // its item 1.
        assertEquals(Collections.singletonList("只有待启用的数据才可以删除,启用过的数据只能禁用。"), errors(result));
        assertNull(stored(result, ITEMS, 1));
        assertEquals(2, stored(result, ITEMS).size());
    }

    @Test
    public void j34CustFetchConfigChecksParamsAndLinksItems() throws Exception {
        JsonObject result = run("{entity:'hsbs_custfetchconfig', operation:'save', plugins:['" + PKG + "fetchconfig.CustFetchConfigOp'],"
                + " records:[{id:600, enable:'10', fetchfieldentry:[{id:601, outputparam:'amount', outputparamname:'Amount', fetchitem:{id:9002}}],"
                + " inputfieldentry:[{inputparam:'empId', inputparamname:'Employee'}]},"
                + " {id:610, enable:'10', fetchfieldentry:[{id:611, outputparam:'amount1', outputparamname:'Amount', fetchitem:{id:9002}}]},"
                + " {id:620, enable:'10', fetchfieldentry:[{id:621, outputparam:'bonus', outputparamname:'Bonus', fetchitem:{id:9003}}]}]}");
        // Only 610 fails, because its output parameter contains a digit.
        assertEquals(Collections.singletonList("出参[amount1]只能填写英文字母。"), errors(result));
        JsonObject item = stored(result, ITEMS).get(0).getAsJsonObject();
        assertEquals(600, item.get("custfetchconfig").getAsInt());
        assertEquals("2", item.get("configtype").getAsString());
        // Items are created for 600 and 620 in record order with configtype '2'.
        assertEquals(620, stored(result, ITEMS).get(1).getAsJsonObject().get("custfetchconfig").getAsInt());

        result = run("{entity:'hsbs_custfetchconfig', operation:'delete', plugins:['" + PKG + "fetchconfig.CustFetchConfigOp'],"
                + " records:[{id:500}, {id:510}]," + CONFIG_STORE.replace("hsbs_fetchconfig:", "hsbs_custfetchconfig:").replace("{id:510, enable:'1'}", "{id:510, enable:'10'}")
                .replace("{id:1, fetchconfig:500", "{id:1, custfetchconfig:500").replace("configtype:'0'}, {id:2", "configtype:'2'}, {id:2"));
        assertTrue(errors(result).isEmpty());
        assertNull(stored(result, ITEMS, 1));
        assertNull(stored(result, ITEMS, 3));
        // Items 1 and 3, both linked by custfetchconfig, go with their configs. Item 2 of
        // fetchconfig 510 stays.
        assertEquals(1, stored(result, ITEMS).size());
    }

    @Test
    public void j35CalResultFetchConfigNeedsMatchesAndFreeItems() throws Exception {
        String op = "{entity:'hsbs_calresultfetchconfig', plugins:['" + PKG + "fetchconfig.CalResultFetchConfigOp'],";
        JsonObject result = run(op + " operation:'save', records:[{id:700, enable:'10', calitemmatchentry:[{id:701, matchfetchitem:{id:9003}}]},"
                + " {id:710, enable:'10', calitemmatchentry:[]}, {id:720, enable:'10', calitemmatchentry:[{id:721, matchfetchitem:{id:9004}}]}]}");
        // Only 710 is refused, because its match entry is empty.
        assertEquals(Collections.singletonList("计算项目映射取数项目不能为空"), errors(result));
        // Items created here get configtype '1' and link by fetchconfig.
        assertEquals("1", stored(result, ITEMS).get(0).getAsJsonObject().get("configtype").getAsString());
        assertEquals(720, stored(result, ITEMS).get(1).getAsJsonObject().get("fetchconfig").getAsInt());

        result = run(op + " operation:'delete', records:[{id:700}, {id:720}], store:{hsbs_calresultfetchconfig:[{id:700, enable:'10'}, {id:720, enable:'10'}],"
                + " hsbs_fetchconfigitem:[{id:1, fetchconfig:700, fetchitem:9003, enable:'10', configtype:'1'}, {id:2, fetchconfig:720, fetchitem:9004, enable:'10', configtype:'1'}]}}");
        // Deleting both configs removes both of their items.
        assertEquals(0, stored(result, ITEMS).size());

        result = run(op + " operation:'enable', records:[{id:700}], store:{hsbs_calresultfetchconfig:[{id:700, enable:'0'}],"
                + " hsbs_fetchitem:[{id:9003, name:'Bonus'}], hsbs_fetchconfigitem:[{id:1, fetchconfig:700, fetchitem:9003, enable:'0', configtype:'1'},"
                + " {id:2, fetchconfig:510, fetchitem:9003, enable:'1', configtype:'0'}]}}");
        // Enabling 700 is refused because fetch item 9003 is already on enabled item 2 of another
        // config. The message lists it by the name stored in hsbs_fetchitem.
        assertEquals(Collections.singletonList("存在以下取数项目已经被使用：Bonus，请确认后重试"), errors(result));
    }

    @Test
    public void j36FetchItemSaveRenamesFormulasAndChecksArea() throws Exception {
        // 9001 is renamed from Basic pay to Base pay. F002 is area type '2' with no country, and
        // "F 3" has a space in its number.
        JsonObject result = run("{entity:'hsbs_fetchitem', operation:'save', plugins:['" + PKG + "fetchconfig.FetchItemSaveOp'],"
                + " records:[{id:9001, number:'F001', name:'Base pay', areatype:'1', datatype:{id:1030}, dataprecision:{id:2}},"
                + " {id:0, number:'F002', name:'X', areatype:'2', datatype:{id:1010}}, {id:0, number:'F 3', name:'Y', areatype:'1', datatype:{id:1010}}],"
                + " store:{hsbs_fetchitem:[{id:9001, number:'F001', name:'Basic pay', uniquecode:'FT_F001'}],"
                + " hsbp_formula:[{id:1, name:'Net', expression:'FT.[Basic pay] - 1', items:[{uniquecode:'FT_F001'}]}]}}");
        assertEquals(Arrays.asList("当国家/地区类型是指定时，国家/地区编码不能为空。", "编码不能包含特殊字符、空格。"), errors(result));
        // The stored uniquecode FT_F001 is kept, and dataprecision is cleared to JSON null.
        assertEquals("FT_F001", stored(result, "hsbs_fetchitem", 9001).get("uniquecode").getAsString());
        assertTrue(stored(result, "hsbs_fetchitem", 9001).get("dataprecision").isJsonNull());
        // The formula that lists FT_F001 has its bracketed name updated from [Basic pay] to [Base
        // pay].
        assertEquals("FT.[Base pay] - 1", stored(result, "hsbp_formula", 1).get("expression").getAsString());
    }

    @Test
    public void j36FetchItemOverrideImportLocksOnlyEnabledStoredItems() throws Exception {
        // In an override import, stored 7 is disabled and changes its datatype, while stored 8 is
        // enabled and changes its number from F8 to F8x.
        JsonObject result = run("{entity:'hsbs_fetchitem', operation:'save', option:{importtype:'override'}, plugins:['" + PKG + "fetchconfig.FetchItemSaveOp'],"
                + " records:[{id:0, number:'F1', name:'A', enable:'1', areatype:'1', datatype:{id:1010}}, {id:7, number:'F7', name:'B', enable:'1', areatype:'1', datatype:{id:1010}},"
                + " {id:8, number:'F8x', name:'C', enable:'1', areatype:'1', datatype:{id:1010}}],"
                + " store:{hsbs_fetchitem:[{id:7, number:'F7', enable:'0', areatype:'1', datatype:{id:1030}}, {id:8, number:'F8', enable:'1', areatype:'1', datatype:{id:1010}}]}}");
        assertEquals(Collections.singletonList("启用后不允许修改编码。"), errors(result));
        assertEquals(Collections.singletonList(2), errorRecords(result));
        // Only record index 2 is refused. Item 7's datatype change is stored, and the store holds
        // 7, 8 and the new item.
        assertEquals(1010, stored(result, "hsbs_fetchitem", 7).getAsJsonObject("datatype").get("id").getAsInt());
        assertEquals(3, stored(result, "hsbs_fetchitem").size());
    }

    @Test
    public void j37DataReaderSaveChecksItsEntries() throws Exception {
        // Record 0 queries with no field rows and a filter row lacking its unique code. Record 1
        // has a start item code but no end one, and record 2 has both.
        JsonObject result = run("{entity:'hsbs_datareader', operation:'save', plugins:['" + PKG + "datareader.DataReaderSaveOp'],"
                + " records:[{id:0, selecttype:'0', readerfieldentry:[], readerfilterentry:[{fieldtype:'1'}, {fieldtype:'0', filteruniquecode:''}]},"
                + " {id:0, selecttype:'1', calitemmatchentry:[{id:1}], startitemcode:'A'},"
                + " {id:0, selecttype:'1', calitemmatchentry:[{id:1}], startitemcode:'A', enditemcode:'B'}]}");
        assertEquals(Arrays.asList("取数方法为查询取数时，字段信息分录必须填写", "过滤条件第2行分录，值字段必须通过搜索按钮设置"), errors(result, 0));
        assertEquals(1, errors(result, 1).size());
        // Only record 2 is stored.
        assertEquals(1, stored(result, "hsbs_datareader").size());
    }

    /**
     * A pay subject whose boid equals its id. Its validity starts 2024-01-01 and has no end date,
     * and payorgent rows are inserted as given.
     */
    private static String paySubject(long id, long lawEntity, String rows) {
        return "{id:" + id + ", boid:" + id + ", number:'PS" + id + "', lawentity:{id:" + lawEntity + "}, bsed:'2024-01-01', bsled:null,"
                + " cashintergration:'kingdee', payorgent:[" + rows + "]}";
    }

    /**
     * A default pay row on fund org 10 with its scope and the four multi-value fields filled.
     */
    private static final String DEFAULT_ROW = "{seq:1, agentpayorg:{id:10, name:'Fund A'}, isdefault:true, applicationscope:'1', salaryitemmul:'x',"
            + " paymethodmul:'y', currencymul:'z', bankpurposemul:'w'}";

    @Test
    public void j38PaySubjectSaveChecksPayOrgsAndClearsDefaultScope() throws Exception {
        // Ids 1 to 7 sit at record indexes 0 to 6. Only orgs 10 and 11 are stored as fund
        // receivers, and stored subject 9 on law entity 302 ended 2023-12-31.
        JsonObject result = run("{entity:'hsbs_paysubject', operation:'save', plugins:['" + PKG + "paysubject.PaySubjectSaveOp'],"
                + " records:[" + paySubject(1, 300, DEFAULT_ROW) + ","
                + paySubject(2, 301, "{seq:1, agentpayorg:{id:10, name:'Fund A'}, isdefault:false, applicationscope:'1'}") + ","
                + paySubject(3, 302, DEFAULT_ROW + ", {seq:2, agentpayorg:{id:11, name:'Fund B'}, isdefault:false}") + ","
                + paySubject(4, 303, DEFAULT_ROW.replace("id:10", "id:12")) + "," + paySubject(5, 300, DEFAULT_ROW) + ","
                + paySubject(6, 0, DEFAULT_ROW) + "," + paySubject(7, 0, DEFAULT_ROW) + "],"
                + " store:{bos_org:[{id:10, fundreceive:'1', enable:'1'}, {id:11, fundreceive:'1', enable:'1'}],"
                + " hsbs_paysubject:[{id:9, boid:9, lawentity:{id:302}, bsed:'2020-01-01', bsled:'2023-12-31', datastatus:'1', iscurrentversion:'0'}]}}");
        // Index 1 has no default row. Index 2's second row lacks a scope. Index 3 uses org 12,
        // which is not stored. Index 4 repeats index 0's law entity 300, and only the later record
        // is flagged.
        assertEquals(Collections.singletonList("请设置一个默认的付款资金组织。"), errors(result, 1));
        assertEquals(Collections.singletonList("请填写“付款信息”第2行“适用范围”。"), errors(result, 2));
        assertEquals(Collections.singletonList("请输入正确的付款资金组织。"), errors(result, 3));
        assertEquals(Collections.singletonList("法律实体与其他引入数据重复，请确认调整。"), errors(result, 4));
        // No other record is refused, including the two with law entity 0 and id 3 on 302.
        assertEquals(4, errorRecords(result).size());
        // Record 1's default row has applicationscope and bankpurposemul cleared.
        JsonObject row = stored(result, "hsbs_paysubject", 1).getAsJsonArray("payorgent").get(0).getAsJsonObject();
        assertTrue(row.get("applicationscope").isJsonNull());
        assertTrue(row.get("bankpurposemul").isJsonNull());
    }

    @Test
    public void j38PaySubjectLawEntityRulesAndConfirmChange() throws Exception {
        // Stored current subject 8 already uses law entity 300. The salary parameter needlaw
        // requires a law entity, which record 1 (id 0) lacks.
        JsonObject result = run("{entity:'hsbs_paysubject', operation:'confirmchange', plugins:['" + PKG + "paysubject.PaySubjectSaveOp'],"
                + " records:[" + paySubject(1, 300, DEFAULT_ROW) + "," + paySubject(2, 0, DEFAULT_ROW) + "],"
                + " store:{bos_org:[{id:10, fundreceive:'1', enable:'1'}], hsbp_salaryparam:[{id:1004, number:'paysubject', param:{needlaw:true}}],"
                + " hsbs_paysubject:[{id:8, boid:8, lawentity:{id:300}, bsed:'2023-06-01', bsled:null, status:'B', iscurrentversion:'1'}]}}");
        assertEquals(Collections.singletonList("法律实体已被引用，请重新选择。"), errors(result, 0));
        assertEquals(Collections.singletonList("请填写“关联法律实体”。"), errors(result, 1));

        result = run("{entity:'hsbs_paysubject', operation:'confirmchange', plugins:['" + PKG + "paysubject.PaySubjectSaveOp'],"
                + " records:[" + paySubject(1, 300, DEFAULT_ROW) + "], store:{bos_org:[{id:10, fundreceive:'1', enable:'1'}]}}");
        // With no conflicting subject stored, confirmchange writes a law entity relation for 300.
        assertEquals(300, stored(result, "hbss_lawentityrel").get(0).getAsJsonObject().get("lawentity").getAsInt());
    }

    @Test
    public void j39PaySubjectAuditRelatesLegalEntityInForce() throws Exception {
        // Only record 1 has a law entity and a range reaching past today. Record 2 has none, and
        // record 3's range ended in 2020.
        JsonObject result = run("{entity:'hsbs_paysubject', operation:'audit', plugins:['" + PKG + "paysubject.PaySubjectAuditOp'],"
                + " records:[{id:1, boid:1, lawentity:{id:300}, bsed:'2024-01-01', bsled:'2999-12-31'}, {id:2, boid:2, lawentity:null, bsed:'2024-01-01'},"
                + " {id:3, boid:3, lawentity:{id:301}, bsed:'2020-01-01', bsled:'2020-12-31'}]}");
        JsonArray relations = stored(result, "hbss_lawentityrel");
        assertEquals(1, relations.size());
        assertEquals(1, relations.get(0).getAsJsonObject().get("boid").getAsInt());
        assertEquals(300, relations.get(0).getAsJsonObject().get("lawentity").getAsInt());
    }

    @Test
    public void j40ChangeReasonKeepsNumberAndBusinessType() throws Exception {
        // 42 changes its number and 43 its business field, so both are refused. 44 changes only
        // its name.
        JsonObject result = run("{entity:'hsbs_changereason', operation:'save', plugins:['" + PKG + "changereason.ChangeReasonSaveOp'],"
                + " records:[{id:42, number:'CR02', name:'New', bussinessfield:{number:'BF01'}}, {id:43, number:'CR03', name:'New', bussinessfield:{number:'BF02'}},"
                + " {id:44, number:'CR04', name:'New', bussinessfield:{number:'BF01'}}],"
                + " store:{hsbs_changereason:[{id:42, number:'CR01', bussinessfield:{number:'BF01'}, name:'Old'},"
                + " {id:43, number:'CR03', bussinessfield:{number:'BF01'}, name:'Old'}, {id:44, number:'CR04', bussinessfield:{number:'BF01'}, name:'Old'}]}}");
        assertEquals(Arrays.asList(0, 1), errorRecords(result));
        assertEquals("不允许修改“编码”和“业务类型”", errors(result).get(0));
        // The name change on 44 is saved.
        assertEquals("New", stored(result, "hsbs_changereason", 44).get("name").getAsString());
    }

    @Test
    public void j41MailSenderSaveStoresTheConfig() throws Exception {
        JsonObject result = run("{entity:'hsbs_mailsender', operation:'save', plugins:['" + PKG + "mailsender.MailSenderSaveOp'],"
                + " records:[{id:0, number:'M1', sender:'hr@example.com'}]}");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("M1", stored(result, "hsbs_mailsender").get(0).getAsJsonObject().get("number").getAsString());
    }

    @Test
    public void j42OnHoldMsgConfigIsUniquePerOrgAndTemplate() throws Exception {
        // Record 0 repeats stored 55's org and template. Record 2 is 55 itself, and record 1 uses
        // another template.
        JsonObject result = run("{entity:'hsbs_onholdmsgcfg', operation:'save', plugins:['" + PKG + "onholdmsgcfg.OnHoldMsgConfigSaveOp'],"
                + " records:[{id:0, createorg:{id:100}, msgtemplate:{id:200}}, {id:0, createorg:{id:100}, msgtemplate:{id:201}}, {id:55, createorg:{id:100}, msgtemplate:{id:200}}],"
                + " store:{hsbs_onholdmsgcfg:[{id:55, createorg:{id:100}, msgtemplate:{id:200}}]}}");
        assertEquals(Collections.singletonList("创建组织下已存在此消息模板、推送渠道、推送类型"), errors(result));
        assertEquals(Collections.singletonList(0), errorRecords(result));
        // Two configs are stored: 55 and the new one on template 201.
        assertEquals(2, stored(result, "hsbs_onholdmsgcfg").size());
    }

    @Test
    public void j43AttIntegMapSchemeEnablesOnePerOrgAndCountry() throws Exception {
        String op = "{entity:'hsbs_attintegmapscm', operation:'enable', plugins:['" + PKG + "attinteg.AttIntegMapScmOp'],";
        String scheme = "{id:1, enable:'0', country:{id:1000001}, org:{id:100}}";
        // Stored 2 is already enabled for the same org 100 and country, so enabling 1 is refused.
        JsonObject result = run(op + " records:[" + scheme + "], store:{hsbs_attintegmapscm:[" + scheme + ","
                + " {id:2, enable:'1', country:{id:1000001}, org:{id:100}}]}}");
        assertEquals(Collections.singletonList("启用失败，一个算发薪管理组织一个国家/地区下仅可存在1个可用状态的映射方案。"), errors(result));

        // When stored 2 is in another country, 1 is enabled.
        result = run(op + " records:[" + scheme + "], store:{hsbs_attintegmapscm:[" + scheme + ", {id:2, enable:'1', country:{id:86}, org:{id:100}}]}}");
        assertEquals("1", stored(result, "hsbs_attintegmapscm", 1).get("enable").getAsString());

        // Two records in one enable request are refused for the whole operation, reported in
        // message rather than per record.
        result = run(op + " records:[" + scheme + ", {id:3, enable:'1'}]}");
        assertEquals("不允许批量启用，请重新选择数据。", result.get("message").getAsString());
    }
}
