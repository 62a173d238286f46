/*
 * Runs the operation plugins for pay methods, standard items, enum configs, salary and support
 * items, and functions through the inherited case harness. Each test builds a JSON case that names
 * the entity, the operation, the plugin class, the incoming records and, where needed, a
 * pre-filled store, an option or SQL to execute first. The case goes to run, and the test then
 * checks the returned error messages and the rows left in the store. Expected message lists follow
 * the order of the records that produce them, so reordering records in a case means reordering its
 * expected list too.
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

/** Jobs J01-J15 of JOBS.md: pay methods, standard items, enum configs, salary and support items, functions. */
public class ItemsAndFunctionsTest extends CaseTestBase {

    /**
     * Prefix joined to the relative class names in each case, so that the plugins entry holds
     * fully qualified class names.
     */
    private static final String PKG = "kd.swc.hsbs.opplugin.web.";

    @Test
    public void j01PayMethodSaveStoresNewAndRefusesEnabled() throws Exception {
        // Record id 0 is new, while id 5 already exists in the store with enable '1' and arrives
        // with an added name.
        JsonObject result = run("{entity:'hsbs_paymethod', operation:'save', plugins:['" + PKG + "basedata.PayMethodSaveOp'],"
                + " records:[{id:0, number:'PM1', enable:'10'}, {id:5, number:'PM5', enable:'1', name:'changed'}],"
                + " store:{hsbs_paymethod:[{id:5, number:'PM5', enable:'1'}]}}");
        // Only the update of id 5 is refused, so the new record still goes through.
        assertEquals(Collections.singletonList("数据不为待启用状态，不允许更新。"), errors(result));
        JsonArray rows = stored(result, "hsbs_paymethod");
        // Two rows remain: the stored id 5 first, and PM1 appended after it.
        assertEquals(2, rows.size());
        assertEquals("PM1", rows.get(1).getAsJsonObject().get("number").getAsString());
        // The id 0 of the new record is replaced by a generated id, which here comes out above the
        // existing 5.
        assertTrue(rows.get(1).getAsJsonObject().get("id").getAsLong() > 5);
        // The refused change is not written: the stored row 5 still has no name field.
        assertFalse(stored(result, "hsbs_paymethod", 5).has("name"));
    }

    @Test
    public void j02StandardItemSaveSetsCodeTrimsNameAndChecksArea() throws Exception {
        // S01 (area type '2' with a country) and S02 (area type '1' without one) are valid; S03
        // has area type '2' with a null country and is the single failure.
        JsonObject result = run("{entity:'hsbs_standarditem', operation:'save', plugins:['" + PKG + "basedata.StandardItemSaveOp'],"
                + " records:[{id:0, number:'S01', name:'  Grade ', areatype:'2', country:{id:1}, biztype:',1,2,', fixeditem:'F1', enable:'10'},"
                + " {id:0, number:'S02', name:'Two', areatype:'1', biztype:',2,', enable:'10'},"
                + " {id:0, number:'S03', name:'Three', areatype:'2', country:null, biztype:',2,', enable:'10'}]}");
        assertEquals(Collections.singletonList("国家/地区类型为“指定”时国家/地区为必录信息，请录入国家/地区"), errors(result));
        JsonArray rows = stored(result, "hsbs_standarditem");
        assertEquals(2, rows.size());
        // The unique code is the number with the SD_ prefix, so S01 gives SD_S01.
        assertEquals("SD_S01", rows.get(0).getAsJsonObject().get("uniquecode").getAsString());
        assertEquals("Grade", rows.get(0).getAsJsonObject().get("name").getAsString());
        // S02 was sent without a fixeditem key, yet its stored row holds an explicit JSON null for
        // it.
        assertTrue(rows.get(1).getAsJsonObject().get("fixeditem").isJsonNull());
    }

    @Test
    public void j02StandardItemRulesOnFixedItemNamesAndGeneralArea() throws Exception {
        // Each record breaks one rule, in the order of the expected messages. S1 has biztype ',1,'
        // without a fixed item, S2's name contains brackets, and S3 sends a country with area type
        // '1'. S9 changes the stored area type and country. S10 has enable '1' and changes its
        // stored biztype from ',1,2,' to ',2,1,'.
        JsonObject result = run("{entity:'hsbs_standarditem', operation:'submit', plugins:['" + PKG + "basedata.StandardItemSaveOp'],"
                + " records:[{id:0, number:'S1', name:'A', areatype:'1', biztype:',1,', enable:'10'},"
                + " {id:0, number:'S2', name:'B[1]', areatype:'1', biztype:',3,', enable:'10'},"
                + " {id:0, number:'S3', name:'C', areatype:'1', country:{id:1}, biztype:'2,3', fixeditem:'F', enable:'10'},"
                + " {id:9, number:'S9', name:'D', areatype:'2', country:{id:86}, biztype:',1,2,', fixeditem:'F2', enable:'1'},"
                + " {id:10, number:'S10', name:'E', areatype:'1', biztype:',2,1,', fixeditem:'F1', enable:'1'}],"
                + " store:{hsbs_standarditem:[{id:9, areatype:'1', country:null, biztype:',1,', fixeditem:'F1', enable:'1'},"
                + " {id:10, areatype:'1', biztype:',1,2,', fixeditem:'F1', enable:'1'}]}}");
        assertEquals(Arrays.asList("适用业务类型为“薪酬管理”时固定项目为必录信息，请录入固定项目", "名称不能包含特殊字符（[、]）",
                "国家/地区类型为“通用”时不允许填写国家/地区信息", "不能修改国家“国家/地区类型”、“国家/地区”",
                "只能修改待启用数据的“适用业务类型”、“固定项目”字段！"), errors(result));
    }

    @Test
    public void j03StandardItemAuditEnables() throws Exception {
        // The audit should move enable from '10' to '1' and status from 'B' to 'C' on the stored
        // row.
        JsonObject result = run("{entity:'hsbs_standarditem', operation:'audit', plugins:['" + PKG + "basedata.StandardItemAuditOp'],"
                + " records:[{id:9, enable:'10', status:'B'}], store:{hsbs_standarditem:[{id:9, enable:'10', status:'B'}]}}");
        JsonObject row = stored(result, "hsbs_standarditem", 9);
        assertEquals("1", row.get("enable").getAsString());
        assertEquals("C", row.get("status").getAsString());
    }

    @Test
    public void j04StandardItemDeleteOnlyPending() throws Exception {
        // Id 9 with enable '10' is deleted, while id 10 with enable '1' is refused and keeps its
        // stored value.
        JsonObject result = run("{entity:'hsbs_standarditem', operation:'delete', plugins:['" + PKG + "basedata.StandardItemDelOp'],"
                + " records:[{id:9, enable:'10'}, {id:10, enable:'1'}],"
                + " store:{hsbs_standarditem:[{id:9, enable:'10'}, {id:10, enable:'1'}]}}");
        assertEquals(Collections.singletonList("只能删除待启用数据"), errors(result));
        assertNull(stored(result, "hsbs_standarditem", 9));
        assertEquals("1", stored(result, "hsbs_standarditem", 10).get("enable").getAsString());
    }

    @Test
    public void j05OpClsTypeSaveStoresStatusC() throws Exception {
        // The plugin overrides the incoming status 'A', storing 'C' for the new row.
        JsonObject result = run("{entity:'hsbs_opclstype', operation:'save', plugins:['" + PKG + "basedata.OpClsTypeStatusSaveOp'],"
                + " records:[{id:0, status:'A'}]}");
        assertEquals("C", stored(result, "hsbs_opclstype").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void j06EnumConfigSaveRefusesRepeatsAndEmptyEntries() throws Exception {
        // The first record repeats an empty display name twice yet raises no error, so empty names
        // are not counted as repeats. The next three records fail on a repeated value, a repeated
        // name and an empty entry list, in that order.
        JsonObject result = run("{entity:'hsbs_enumconfig', operation:'save', plugins:['" + PKG + "formula.EnumConfigSavaOp'],"
                + " records:[{id:0, entryentity:[{enumvalue:'1', enumname:'Yes'}, {enumvalue:'2', enumname:'No'}, {enumvalue:'3', enumname:''}, {enumvalue:'4', enumname:''}]},"
                + " {id:0, entryentity:[{enumvalue:'1', enumname:'Yes'}, {enumvalue:'1', enumname:'No'}]},"
                + " {id:0, entryentity:[{enumvalue:'1', enumname:'Yes'}, {enumvalue:'2', enumname:'Yes'}]},"
                + " {id:0, entryentity:[]}]}");
        assertEquals(Arrays.asList("值[1]重复，请检查!", "显示名称[Yes]重复，请检查!", "枚举分录不能为空"), errors(result));
        // Only the first record is saved, since each of the other three fails.
        assertEquals(1, stored(result, "hsbs_enumconfig").size());
    }

    /**
     * Shared valid salary item: datatype 1020, a precision and length, payout flag '1', and a
     * salary item type 7 whose calblock is CB1.
     */
    private static final String SALARY_ITEM = "{id:0, number:'A01', name:'Base', datatype:{id:1020}, dataprecision:{id:2}, dataround:{id:1},"
            + " datalength:5, areatype:'1', country:null, taxtag:'0', ispayoutitem:'1', salaryitemtype:{id:7, calblock:'CB1'}}";

    @Test
    public void j07SalaryItemSaveSetsCodesAndCarriesRenameIntoFormulas() throws Exception {
        // Three records: the valid template, a rename of stored item 100 from Old to New that also
        // tries to change type, calblock and area, and A02, which pairs datatype 1010 with payout
        // flag '1' and is refused.
        JsonObject result = run("{entity:'hsbs_salaryitem', operation:'save', plugins:['" + PKG + "basedata.SalaryItemSaveOp'],"
                + " records:[" + SALARY_ITEM + ","
                + " {id:100, number:'B01', name:'New', datatype:{id:1020}, dataround:{id:1}, areatype:'2', country:{id:86}, taxtag:'0', ispayoutitem:'0', salaryitemtype:{id:8, calblock:'CB2'}},"
                + " {id:0, number:'A02', name:'Bad', datatype:{id:1010}, dataprecision:{id:2}, dataround:{id:1}, areatype:'1', taxtag:'0', ispayoutitem:'1', salaryitemtype:{id:7}}],"
                + " store:{hsbs_salaryitem:[{id:100, number:'B01', uniquecode:'SL_B01', enable:'1', datatype:{id:1020}, datalength:0, salaryitemtype:{id:7, calblock:'CB1'}, areatype:'1', country:null, name:'Old'}],"
                + " hsbp_formula:[{id:900, name:'Gross', expression:'SL.[Old] + SL.[Base]', items:[{uniquecode:'SL_B01'}]},"
                + " {id:901, name:'Other', expression:'SL.[Old]', items:[{uniquecode:'SL_X'}]}]}}");
        assertEquals(Collections.singletonList("薪酬项目如果是实发项目，数据类型需为金额型"), errors(result));
        // Index 1 is A01, because the stored item 100 stays at index 0.
        JsonObject saved = stored(result, "hsbs_salaryitem").get(1).getAsJsonObject();
        // The precision {id:2} and length 5 sent for A01 are not kept: precision is stored as null
        // and length as 0.
        assertTrue(saved.get("dataprecision").isJsonNull());
        assertEquals(0, saved.get("datalength").getAsInt());
        assertEquals("SL_A01", saved.get("uniquecode").getAsString());
        // The calblock is taken from the salary item type (7 gives CB1), since the record itself
        // had none.
        assertEquals("CB1", saved.get("calblock").getAsString());
        JsonObject renamed = stored(result, "hsbs_salaryitem", 100);
        // The stored item keeps type 7, calblock CB1 and area type '1', even though the request
        // asked for type 8, CB2 and area '2'.
        assertEquals(7, renamed.getAsJsonObject("salaryitemtype").get("id").getAsInt());
        assertEquals("CB1", renamed.get("calblock").getAsString());
        assertEquals("1", renamed.get("areatype").getAsString());
        // The rename is carried into each formula whose items reference the renamed item:
        // 'SL.[Old] + SL.[Base]' becomes 'SL.[New] + SL.[Base]' in formula 900. Formula 901 keeps
        // its text because its items do not list SL_B01.
        assertEquals("SL.[New] + SL.[Base]", stored(result, "hsbp_formula", 900).get("expression").getAsString());
        assertEquals("SL.[Old]", stored(result, "hsbp_formula", 901).get("expression").getAsString());
    }

    @Test
    public void j07SalaryItemRulesOnTypesTaxAreasAndTags() throws Exception {
        // The shared prefix is left open so that each record can append or repeat keys, with the
        // repeated value winning, as in T4's area type '1'.
        String item = "{id:0, name:'N', datatype:{id:1020}, dataround:{id:1}, areatype:'2', country:{id:86}, ispayoutitem:'0', salaryitemtype:{id:7}";
        JsonObject result = run("{entity:'hsbs_salaryitem', operation:'submit', plugins:['" + PKG + "basedata.SalaryItemSaveOp'],"
                + " records:[" + item + ", number:'T1', taxtag:'2', ispayoutitem:'1'},"
                + item + ", number:'T2', taxtag:'1', country:{id:1}},"
                + item + ", number:'T3', taxtag:'0', datatype:{id:1030}},"
                + item + ", number:'T4', taxtag:'0', areatype:'1'},"
                + item + ", number:'T 5', taxtag:'0', statisticstag:{id:3, areatype:'2', country:{id:1}, taglevel:{id:41}}},"
                + item + ", number:'T6', taxtag:'1', statisticstag:{id:4, areatype:'1', taglevel:{id:40}}}],"
                + " store:{hsbs_statisticstaglevel:[{id:40, enable:'1'}, {id:41, enable:'0'}],"
                + " hsbp_salaryparam:[{id:1008, number:'taxparam', param:{countryInfo:[{countryId:86, enableTaxCal:true}, {countryId:1, enableTaxCal:false}]}}]}}");
        assertEquals(Arrays.asList("当个税标签为个税结果项目时，实发项目只能为否。",
                "个税服务开关未开启，无法使用个税标签功能。",
                "数据类型为文本时，数据长度不能为空且不能为0",
                "请正确填写国家/地区内容。",
                "编码不能包含空格和特殊字符",
                "薪酬项目统计类别的国家/地区与薪酬项目的国家/地区不匹配，请重新检查后再引入数据。",
                "该薪酬项目统计类别不在用户权限内，请检查权限后再引入数据。"), errors(result));
        // T5 yields three messages: the space in 'T 5', a tag country of 1 against its item's 86,
        // and tag level 41, which has enable '0'. T1 to T4 fail once each, so T6 is the only saved
        // row.
        assertEquals("T6", stored(result, "hsbs_salaryitem").get(0).getAsJsonObject().get("number").getAsString());
    }

    @Test
    public void j07SalaryItemImportOverrideLocksTaxFieldsOfStoredItems() throws Exception {
        // With the override import option, records are matched to stored items by number: A01 to
        // stored id 1 (enable '1') and A02 to stored id 2 (enable '10').
        JsonObject result = run("{entity:'hsbs_salaryitem', operation:'save', option:{importtype:'override'},"
                + " plugins:['" + PKG + "basedata.SalaryItemSaveOp'],"
                + " records:[{id:0, number:'A01', name:'A', datatype:{id:1020}, dataround:{id:1}, areatype:'1', taxtag:'0', calblock:'CB9', ispayoutitem:'0', salaryitemtype:{id:7}},"
                + " {id:0, number:'A02', name:'B', datatype:{id:1020}, dataround:{id:1}, areatype:'1', taxtag:'0', calblock:'CB1', ispayoutitem:'0', salaryitemtype:{id:7}},"
                + " {id:0, number:'A03', name:'C', datatype:{id:1020}, dataround:{id:1}, areatype:'1', taxtag:'0', ispayoutitem:'0', salaryitemtype:{id:7},"
                + " statisticstag:{id:4, areatype:'1', taglevel:{id:41}}}],"
                + " store:{hsbs_salaryitem:[{id:1, number:'A01', status:'A', enable:'1', taxtag:'0', calblock:'CB1'},"
                + " {id:2, number:'A02', status:'A', enable:'10', taxtag:'0', calblock:'CB1'}],"
                + " hsbs_statisticstaglevel:[{id:41, enable:'0'}]}}");
        assertEquals(Arrays.asList("未启用个税云计算服务，不能修改个税相关字段。", "该薪酬项目统计类别不在用户权限内，请检查权限后再引入数据。"),
                errors(result));
        // Errors are tied to record positions: A01 at index 0 and A03, whose tag level 41 has
        // enable '0', at index 2.
        assertEquals(Arrays.asList(0, 2), errorRecords(result));
    }

    @Test
    public void j08SalaryItemAuditEnablesOnlyPending() throws Exception {
        // No store is given; the two records still end up stored after the audit.
        JsonObject result = run("{entity:'hsbs_salaryitem', operation:'audit', plugins:['" + PKG + "basedata.SalaryItemAuditOp'],"
                + " records:[{id:100, enable:'10'}, {id:101, enable:'0'}]}");
        assertEquals("1", stored(result, "hsbs_salaryitem", 100).get("enable").getAsString());
        // Only enable '10' is switched to '1'; the record with '0' is stored unchanged.
        assertEquals("0", stored(result, "hsbs_salaryitem", 101).get("enable").getAsString());
    }

    @Test
    public void j09SalaryItemUnauditHandsOnToTheBase() throws Exception {
        JsonObject result = run("{entity:'hsbs_salaryitem', operation:'unaudit', plugins:['" + PKG + "basedata.SalaryItemUnAuditOp'],"
                + " records:[{id:100, enable:'1', status:'C'}], store:{hsbs_salaryitem:[{id:100, enable:'1', status:'C'}]}}");
        // The unaudit succeeds and sets the stored status from 'C' back to 'A'.
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("A", stored(result, "hsbs_salaryitem", 100).get("status").getAsString());
    }

    @Test
    public void j10SalaryItemDeleteBlockedByFormulasAndMigration() throws Exception {
        // Item 100 is referenced through the items of two formulas, while 101 and 102 each get a
        // migration row from the SQL step.
        JsonObject result = run("{entity:'hsbs_salaryitem', operation:'delete', plugins:['" + PKG + "basedata.SalaryItemDeleteOp'],"
                + " records:[{id:100, uniquecode:'SL_A01'}, {id:101, uniquecode:'SL_A02'}, {id:102, uniquecode:'SL_A03'}],"
                + " store:{hsbs_salaryitem:[{id:100, uniquecode:'SL_A01'}, {id:101, uniquecode:'SL_A02'}, {id:102, uniquecode:'SL_A03'}],"
                + " hsbp_formula:[{id:900, name:'Gross', expression:'SL.[A]', items:[{uniquecode:'SL_A01'}]},"
                + " {id:901, name:'Bonus', expression:'SL.[A]', items:[{uniquecode:'SL_A01'}]}]},"
                + " sql:['INSERT INTO T_HSAS_MIGRATIONTPLENT VALUES (101, \\'1\\')', 'INSERT INTO T_HSAS_MIGRATIONTPLENT VALUES (102, \\'2\\')']}");
        // Both referencing formula names are reported in one message, as Bonus,Gross, which is not
        // their store order of Gross then Bonus. Only one migration message appears: the row for
        // 101 with '1' blocks it, while 102 with '2' does not.
        assertEquals(Arrays.asList("存在引用不能被删除，[计算公式]的[Bonus,Gross]引用了此资料数据", "该项目已被历史数据迁移引用，不能删除"),
                errors(result));
        assertEquals(2, stored(result, "hsbs_salaryitem").size());
        // Item 102 is the only deleted one, leaving 100 and 101.
        assertNull(stored(result, "hsbs_salaryitem", 102));
    }

    @Test
    public void j11SupportItemSaveRoundsDefaultAndChecksIt() throws Exception {
        // Datatype 1010 with a scale of 2 rounds the default 1.005 to 1.01; the second record's
        // default 'abc' is not numeric and is refused.
        JsonObject result = run("{entity:'hsbs_supportitem', operation:'save', plugins:['" + PKG + "basedata.supportitem.SupportItemSaveOp'],"
                + " records:[{id:0, number:'1001', name:'Days', areatype:'1', datatype:{id:1010}, dataprecision:{scale:2}, dataround:{id:1}, defaultvalue:'1.005'},"
                + " {id:0, number:'1002', name:'Bad', areatype:'1', datatype:{id:1010}, dataprecision:{scale:2}, dataround:{id:1}, defaultvalue:'abc'}]}");
        assertEquals(Collections.singletonList("默认值不是数值类型，数据类型为数值时，默认值必须是数值类型。"), errors(result));
        JsonObject saved = stored(result, "hsbs_supportitem").get(0).getAsJsonObject();
        assertEquals("1.01", saved.get("defaultvalue").getAsString());
        // The saved row gets length 0 and unique code SP_ plus the number, here SP_1001.
        assertEquals(0, saved.get("datalength").getAsInt());
        assertEquals("SP_1001", saved.get("uniquecode").getAsString());
    }

    @Test
    public void j11SupportItemRulesOnStoredItemsTextsAndDates() throws Exception {
        // S7 is the stored enabled item, now sent with a new country and datatype plus a
        // 4-character default against a length of 3. These give the first three messages.
        JsonObject result = run("{entity:'hsbs_supportitem', operation:'save', plugins:['" + PKG + "basedata.supportitem.SupportItemSaveOp'],"
                + " records:[{id:7, number:'S7', name:'S7', areatype:'2', country:{id:1}, datatype:{id:1030}, datalength:3, defaultvalue:'abcd'},"
                + " {id:0, number:'S8', name:'S8', areatype:'1', datatype:{id:1050}, defaultvalue:'2024-13-01'},"
                + " {id:0, number:'S9', name:'S9', areatype:'1', datatype:{id:1050}, defaultvalue:'2024-02-29'},"
                + " {id:0, number:'S10', name:'S10', areatype:'1', datatype:{id:1020}}],"
                + " store:{hsbs_supportitem:[{id:7, number:'S7', enable:'1', country:{id:86}, datatype:{id:1010}}]}}");
        assertEquals(Arrays.asList("国家/地区不允许修改", "使用状态为可用时，数据类型不允许修改", "默认值不能超过支持项目设置的数据长度。",
                "默认值不是日期类型，数据类型为日期时，默认值必须是日期类型。", "数据类型只能是数值/文本/日期"), errors(result));
        // Index 0 is the stored S7 left as it was, and index 1 is S9, the only new row saved.
        assertEquals("S9", stored(result, "hsbs_supportitem").get(1).getAsJsonObject().get("number").getAsString());
    }

    @Test
    public void j12SupportItemAuditEnables() throws Exception {
        JsonObject result = run("{entity:'hsbs_supportitem', operation:'audit', plugins:['" + PKG + "basedata.supportitem.SupportItemAuditOp'],"
                + " records:[{id:300, enable:'10'}]}");
        // The audit switches enable from '10' to '1' even without a pre-filled store.
        assertEquals("1", stored(result, "hsbs_supportitem", 300).get("enable").getAsString());
    }

    @Test
    public void j13SupportItemDeleteBlockedByMigration() throws Exception {
        // Only item 300 has a migration row, with the value '2'. Support items are blocked by it,
        // whereas salary item 102 with the same value was deleted.
        JsonObject result = run("{entity:'hsbs_supportitem', operation:'delete', plugins:['" + PKG + "basedata.supportitem.SupportItemDelOp'],"
                + " records:[{id:300}, {id:301}], store:{hsbs_supportitem:[{id:300}, {id:301}]},"
                + " sql:['INSERT INTO T_HSAS_MIGRATIONTPLENT VALUES (300, \\'2\\')']}");
        assertEquals(Collections.singletonList("该项目已被历史数据迁移引用，不能删除"), errors(result));
        assertEquals(1, stored(result, "hsbs_supportitem").size());
        assertNull(stored(result, "hsbs_supportitem", 301));
    }

    /**
     * Builds a valid function record: add returns int, takes two int parameters and has a two-line
     * body, with \\n in Java becoming a JSON newline escape. The extra fields are appended after
     * the defaults, so a case can repeat a key such as funcdatatype, and the tests expect the
     * repeated value to be the one used.
     */
    private static String function(String fields) {
        return "{id:0, name:'Add', define:'add', funcdatatype:'int', funcexp:'public int add(int a, int b){\\n  return a+b;\\n}',"
                + " entryentity:[{paramdatatype:'int'}, {paramdatatype:'int'}]" + fields + "}";
    }

    @Test
    public void j14FunctionSaveChecksHeadAndCompilesBody() throws Exception {
        // The three records are valid, a declared String return type against an int body, and a
        // body that uses an undefined c.
        JsonObject result = run("{entity:'hsbs_funcdefine', operation:'save', plugins:['" + PKG + "formula.function.FuncDefineSaveOp'],"
                + " records:[" + function("") + "," + function(", funcdatatype:'String'") + ","
                + function(", funcexp:'public int add(int a, int b){\\n  return a+c;\\n}'") + "]}");
        assertEquals(2, result.getAsJsonArray("errors").size());
        assertEquals("函数体中返回值类型与单据头中维护的不一致", errors(result).get(0));
        // The compile failure is reported through the compiler's own diagnostic text, so only the
        // 'cannot find symbol' part is checked.
        assertTrue(errors(result).get(1).contains("cannot find symbol"));
        assertEquals(1, stored(result, "hsbs_funcdefine").size());
    }

    @Test
    public void j14FunctionRulesOnDeclarationParametersAndUse() throws Exception {
        // Each variant breaks one rule, in message order: the digit in add1, one parameter entry
        // for a two-parameter body, long against int at position 2, a body calling delete, and a
        // body with no return. The last is a change to stored function 50, which formula 9
        // references through its items.
        JsonObject result = run("{entity:'hsbs_funcdefine', operation:'save', plugins:['" + PKG + "formula.function.FuncDefineSaveOp'],"
                + " records:[" + function(", define:'add1'") + "," + function(", entryentity:[{paramdatatype:'int'}]") + ","
                + function(", entryentity:[{paramdatatype:'int'}, {paramdatatype:'long'}]") + ","
                + function(", funcexp:'public int add(int a, int b){\\n  delete(a);\\n}'") + ","
                + function(", funcexp:'public int add(int a, int b){\\n  int c = a;\\n}'") + ","
                + function(", id:50, uniquecode:'FC_add'") + "],"
                + " store:{hsbs_funcdefine:[{id:50, uniquecode:'FC_add'}], hsbp_formula:[{id:9, name:'NetPay', items:[{uniquecode:'FC_add'}]}]}}");
        assertEquals(Arrays.asList("函数定义只能维护英文字符", "函数体中参数个数与参数列表中的不一致", "函数体中第2个参数类型与参数列表中的不一致",
                "函数体不能维护query、drop和delete等关键字", "函数体内缺少返回值",
                "函数已被计算公式引用，无法修改，如需要更新函数，请另外新建函数然后修改计算公式引用新的函数"), errors(result));
    }

    @Test
    public void j15FunctionDeleteBlockedWhenAFormulaUsesIt() throws Exception {
        // FC_add has no referencing formula and is deleted; FC_sub is listed in formula 900's
        // items and is refused with that formula's name.
        JsonObject result = run("{entity:'hsbs_funcdefine', operation:'delete', plugins:['" + PKG + "formula.function.FuncDefineDeleteOp'],"
                + " records:[{id:50, uniquecode:'FC_add'}, {id:51, uniquecode:'FC_sub'}],"
                + " store:{hsbs_funcdefine:[{id:50, uniquecode:'FC_add'}, {id:51, uniquecode:'FC_sub'}],"
                + " hsbp_formula:[{id:900, name:'NetPay', expression:'FC.[sub]', items:[{uniquecode:'FC_sub'}]}]}}");
        assertEquals(Collections.singletonList("存在引用不能被删除，[计算公式]的[NetPay]引用了此资料数据"), errors(result));
        assertNull(stored(result, "hsbs_funcdefine", 50));
        assertEquals(1, stored(result, "hsbs_funcdefine").size());
    }
}
