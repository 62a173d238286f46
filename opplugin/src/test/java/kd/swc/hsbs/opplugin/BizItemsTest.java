/*
 * Exercises the save, submit, audit and delete operation plugins for business items, attendance
 * business items, item templates and item properties by passing JSON case descriptions to run from
 * CaseTestBase. Each case names the entity, the plugin class, the records and an optional store of
 * existing rows; assertions read messages through errors and errorRecords and the rows after the
 * operation through stored.
 */
package kd.swc.hsbs.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.google.gson.JsonObject;

import org.junit.Test;

/** Jobs J27-J32 of JOBS.md: business items, attendance business items, item groups, item properties. */
public class BizItemsTest extends CaseTestBase {

    private static final String PKG = "kd.swc.hsbs.opplugin.web.basedata.";

    /**
     * Left open so each case adds operation, records and store and closes the brace.
     */
    private static final String BIZ_SAVE = "{entity:'hsbs_bizitem', plugins:['" + PKG + "bizitem.BizItemSaveOp'],";

    private static String numberItem(String fields) {
        // Base valid numeric item; fields is spliced before the closing brace so a case can add or
        // restate keys, such as another number or a wrong range.
        return "{id:0, number:'A001', name:'加班时长', enable:'10', datatype:{id:1010, name:'数值'}, inputminval:'0', inputmaxval:'100.5',"
                + " scalelimit:'2', cycle:'0', multipleinput:'0', maxinputtime:1, consumemethod:'5', areatype:'1', country:null,"
                + " issalarystd:'0', isextprop:false, datalength:0, ctrlstrategy:''" + fields + "}";
    }

    @Test
    public void j27BizItemSaveFillsDerivedFieldsAndChecksRange() throws Exception {
        // Record 0 is valid, record 1 has minimum 10 above maximum 5, and record 2 has a
        // non-numeric minimum, giving exactly the two messages in order.
        JsonObject result = run(BIZ_SAVE + " operation:'save', records:[" + numberItem("") + ","
                + numberItem(", number:'A002', inputminval:'10', inputmaxval:'5'") + "," + numberItem(", number:'A003', inputminval:'abc'") + "]}");
        assertEquals(Arrays.asList("最大输入值不可小于最小输入值。", "最大输入值或最小输入值不合法，要求整数部分不能大于13位，小数部分不能大于10位。"),
                errors(result));
        JsonObject saved = stored(result, "hsbs_bizitem").get(0).getAsJsonObject();
        // The valid record's stored form: the unique code is BS_ plus the number, the control
        // strategy becomes 5, the input range lands in minvalue and maxvalue, and datalength is
        // cleared for a numeric item.
        assertEquals("BS_A001", saved.get("uniquecode").getAsString());
        assertEquals("5", saved.get("ctrlstrategy").getAsString());
        assertEquals(0, saved.get("minvalue").getAsInt());
        assertEquals("100.5", saved.get("maxvalue").getAsString());
        assertTrue(saved.get("datalength").isJsonNull());
    }

    @Test
    public void j27BizItemAuditAndRename() throws Exception {
        // Auditing record 1001 sets enable to 1 and marks its property entries as audited; the
        // second entry is checked.
        JsonObject result = run(BIZ_SAVE + " operation:'audit', records:[{id:1001, enable:'10', bizitempropentry:[{id:1, propisaudit:'0'}, {id:2, propisaudit:'0'}]}]}");
        JsonObject audited = stored(result, "hsbs_bizitem", 1001);
        assertEquals("1", audited.get("enable").getAsString());
        assertEquals("1", audited.getAsJsonArray("bizitempropentry").get(1).getAsJsonObject().get("propisaudit").getAsString());

        // Renaming the item with unique code BS_A001 rewrites formula 9, which lists that code, so
        // its expression now uses the new name.
        result = run(BIZ_SAVE + " operation:'save', records:[" + numberItem(", id:1001, name:'加班小时'") + "],"
                + " store:{hsbs_bizitem:[{id:1001, name:'加班时长', uniquecode:'BS_A001', enable:'10', areatype:'1'}],"
                + " hsbp_formula:[{id:9, name:'OT', expression:'BS.[加班时长]*2', items:[{uniquecode:'BS_A001'}]}]}}");
        assertEquals("BS.[加班小时]*2", stored(result, "hsbp_formula", 9).get("expression").getAsString());
    }

    @Test
    public void j27BizItemRulesOnEnabledItemsParamsNamesAndTemplates() throws Exception {
        JsonObject result = run(BIZ_SAVE + " operation:'submit', records:["
                + numberItem(", id:1001, enable:'1', datatype:{id:1030, name:'文本'}, datalength:10") + ","
                + numberItem(", id:1002, inputminval:'8', inputmaxval:'60'") + ","
                + numberItem(", number:'A003', name:'名【1】', multipleinput:'1', maxinputtime:1") + ","
                + numberItem(", number:'A004', cycle:'1', consumemethod:'5', multipleinput:'0', maxinputtime:0") + ","
                + numberItem(", id:1003, inputminval:'8', scalelimit:''") + "],"
                + " store:{hsbs_bizitem:[{id:1001, enable:'1', datatype:{id:1010}, datalength:0, cycle:'0'},"
                + " {id:1002, enable:'10', datatype:{id:1010}, scalelimit:'2', cycle:'0'}, {id:1003, enable:'10', datatype:{id:1010}, cycle:'0'}],"
                + " hsbs_bizitemgroup:[{id:1, entryentity:[{bizitem:{id:1002}, submitminvalue:10, submitmaxvalue:50}, {bizitem:{id:1003}, submitminvalue:5}]},"
                + " {id:2, entryentity:[{bizitem:{id:1002}, submitminvalue:5, submitmaxvalue:80}, {bizitem:{id:9}, submitminvalue:0}]}]}}");
        // The index list means one error on records 0, 3 and 4 and two each on records 1 and 2.
        assertEquals(Arrays.asList(0, 1, 1, 2, 2, 3, 4), errorRecords(result));
        assertEquals("数据类型为数值时，小数位数限制必填。", errors(result, 4).get(0));
        // Item 1002 appears in two stored templates with minimums 10 and 5 and maximums 50 and 80,
        // so its new range 8 to 60 misses the widest limits 5 and 80; the entry for item 9 is
        // ignored.
        assertTrue(errors(result).get(1).contains("5.00"));
        assertTrue(errors(result).get(2).contains("80.00"));
        // Flat index 4 is record 2's second message, raised by the bracket characters in its name.
        assertEquals("名称不能包含特殊字符（[【、】]）。", errors(result).get(4));
    }

    @Test
    public void j28BizItemDeleteBlockedByBusinessData() throws Exception {
        // Item 2001 is referenced from hsas_recurbizdata and 2003 from hsas_nonrecurbizdata, so
        // both deletions fail naming the person whose data refers to them; 2002 has no reference.
        JsonObject result = run("{entity:'hsbs_bizitem', operation:'delete', plugins:['" + PKG + "bizitem.BizItemDeleteOp'],"
                + " records:[{id:2001, cycle:'1', uniquecode:'BS_B001'}, {id:2002, cycle:'0', uniquecode:'BS_B002'}, {id:2003, cycle:'0', uniquecode:'BS_B003'}],"
                + " store:{hsbs_bizitem:[{id:2001}, {id:2002}, {id:2003}],"
                + " hsas_recurbizdata:[{id:1, bizitem:{id:2001}, salaryfile:{person:{name:'张三'}}}],"
                + " hsas_nonrecurbizdata:[{id:2, bizitem:{id:2003}, salaryfile:{person:{name:'李四'}}}]}}");
        assertEquals(Arrays.asList("存在引用不能被删除，张三的业务数据引用了此资料数据。", "存在引用不能被删除，李四的业务数据引用了此资料数据。"),
                errors(result));
        // Only 2002 is deleted, leaving two of the three stored rows.
        assertNull(stored(result, "hsbs_bizitem", 2002));
        assertEquals(2, stored(result, "hsbs_bizitem").size());
    }

    @Test
    public void j29AttBizItemSaveSetsCodesAndChecksConsumeMethod() throws Exception {
        // Opened without a closing brace, so each record appends its changes and closes it.
        String item = "{id:0, number:'ATT01', name:'出勤天数', enable:'10', datatype:{id:1010, name:'数值'}, inputminval:'', inputmaxval:'31',"
                + " scalelimit:'0', consumemethod:'5', areatype:'1', ctrlstrategy:''";
        // Record 1 uses consume method 1 on a numeric item, record 2 has area type 2 with no
        // country, and record 3 changes the number of enabled stored item 5 from OLD to CHG.
        JsonObject result = run("{entity:'hsbs_attbizitem', operation:'save', plugins:['" + PKG + "attbizitem.AttBizItemSaveOp'],"
                + " records:[" + item + "}, " + item + ", number:'ATT02', consumemethod:'1'}, " + item + ", number:'ATT03', areatype:'2'},"
                + item + ", id:5, number:'CHG', enable:'1'}],"
                + " store:{hsbs_attbizitem:[{id:5, number:'OLD', enable:'1', classification:'1', datatype:{id:1010}, consumemethod:'5', ctrlstrategy:'', areatype:'1'}]}}");
        assertEquals(Collections.singletonList("数据类型为数值、金额时，计算取值方式只能选择汇总。"), errors(result, 1));
        assertEquals(Collections.singletonList("国家/地区类型为指定时，国家/地区不可为空。"), errors(result, 2));
        assertEquals(Collections.singletonList("不可更新编码。"), errors(result, 3));
        JsonObject saved = stored(result, "hsbs_attbizitem").get(1).getAsJsonObject();
        // Record 0's saved form gets unique code BS_ATT01 and control strategy 7.
        assertEquals("BS_ATT01", saved.get("uniquecode").getAsString());
        assertEquals("7", saved.get("ctrlstrategy").getAsString());
    }

    @Test
    public void j30AttBizItemDeleteRemovesIt() throws Exception {
        JsonObject result = run("{entity:'hsbs_attbizitem', operation:'delete', plugins:['" + PKG + "attbizitem.AttBizItemDeleteOp'],"
                + " records:[{id:3001, uniquecode:'BS_ATT01'}], store:{hsbs_attbizitem:[{id:3001, uniquecode:'BS_ATT01'}]}}");
        // A delete with no references succeeds and empties the store.
        assertTrue(result.get("success").getAsBoolean());
        assertEquals(0, stored(result, "hsbs_attbizitem").size());
    }

    /**
     * Template entry for numeric item 1001 with item range 0 to 100 and submit minimum 10; the
     * string stops after submitmaxvalue, so a case appends the maximum and the closing brace.
     */
    private static final String NUMBER_ENTRY = "{seq:1, bizitem:{id:1001, number:'A001', name:'加班时长', cycle:'0', datatype:{id:1010}, scalelimit:'2',"
            + " isminvalnull:'0', minvalue:0, ismaxvalnull:'0', maxvalue:100}, submitminvalue:10, submitmaxvalue:";

    /**
     * Builds a template with fixed currency, organization and period-type fields; fields follow
     * them and entries fill entryentity.
     */
    private static String template(String number, String fields, String entries) {
        return "{id:0, number:'" + number + "', modeltype:'1', currencyfilltype:'2', sysfillcurrency:{id:1}, createorg:{id:100}, calperiodtype:{id:10}"
                + fields + ", entryentity:[" + entries + "]}";
    }

    @Test
    public void j31BizItemGroupSubmitChecksRowsAgainstItems() throws Exception {
        // Amount item whose only currency is id 1.
        String amount = "{seq:2, bizitem:{id:1002, number:'A002', name:'补贴', cycle:'0', datatype:{id:1020}, currency:[{fbasedataid:{id:1}}]}}";
        // T1 is valid; T2's submit maximum 150 exceeds the item maximum 100; T3 fills currency 2,
        // which the amount item does not list; T4 lists item 1001 twice.
        JsonObject result = run("{entity:'hsbs_bizitemgroup', operation:'submit', plugins:['" + PKG + "bizitemgroup.BizItemGroupSaveOp'],"
                + " records:[" + template("T1", "", NUMBER_ENTRY + "50}, " + amount) + ","
                + template("T2", "", NUMBER_ENTRY + "150}") + ","
                + template("T3", ", sysfillcurrency:{id:2}", amount) + ","
                + template("T4", "", NUMBER_ENTRY + "50}, " + NUMBER_ENTRY.replace("seq:1", "seq:2") + "60}") + "]}");
        assertEquals(Collections.singletonList("“业务项目构成”第1行：提报最大输入值范围需在项目最大、最小值范围内：0.00~100.00。"), errors(result, 1));
        assertEquals(1, errors(result, 2).size());
        // The duplicate is reported on the second row, where item 1001 repeats.
        assertEquals(Collections.singletonList("第2行分录，业务项目已存在业务数据模版中，不可重复引入"), errors(result, 3));
        assertEquals(0, errors(result, 0).size());
        assertEquals("T1", stored(result, "hsbs_bizitemgroup").get(0).getAsJsonObject().get("number").getAsString());
    }

    @Test
    public void j31BizItemGroupImportNeedsAuditedPeriodTypeAndItems() throws Exception {
        // Both templates use item 1001, stored with status C; T1 uses period type 10 with status C
        // while T2 uses type 11 with status A, so only T2 fails and only T1 is stored.
        JsonObject result = run("{entity:'hsbs_bizitemgroup', operation:'save', plugins:['" + PKG + "bizitemgroup.BizItemGroupSaveOp'],"
                + " records:[" + template("T1", "", NUMBER_ENTRY + "50}") + "," + template("T2", ", calperiodtype:{id:11}", NUMBER_ENTRY + "50}") + "],"
                + " store:{hsbs_calperiodtype:[{id:10, status:'C', enable:'1'}, {id:11, status:'A', enable:'1'}],"
                + " hsbs_bizitem:[{id:1001, status:'C', enable:'1'}]}}");
        assertEquals(Collections.singletonList(1), errorRecords(result));
        assertEquals(1, stored(result, "hsbs_bizitemgroup").size());
    }

    @Test
    public void j32BizItemPropSaveClearsByTypeAndChecksLength() throws Exception {
        // A01 is text with a stray minvalue, A02 has length 600, A03 reuses a system property
        // name, A04 has three decimals under scale 2, and A05 has a non-numeric minimum.
        JsonObject result = run("{entity:'hsbs_bizitemprop', operation:'save', plugins:['" + PKG + "bizitemprop.BizItemPropCheckOp'],"
                + " records:[{id:0, number:'A01', name:'Grade', datatype:{id:1030}, datalength:50, minvalue:5},"
                + " {id:0, number:'A02', name:'Grade2', datatype:{id:1030}, datalength:600},"
                + " {id:0, number:'A03', name:'币别', datatype:{id:1030}, datalength:5},"
                + " {id:0, number:'A04', name:'N', datatype:{id:1010}, inputminval:'1.234', inputmaxval:'2', scalelimit:'2'},"
                + " {id:0, number:'A05', name:'M', datatype:{id:1010}, inputminval:'abc', inputmaxval:'', scalelimit:'2'}]}");
        assertEquals(Collections.singletonList("数据类型为文本时，数据长度的数值范围为(0,500]。"), errors(result, 1));
        assertEquals(Collections.singletonList("最大输入值或最小输入值不合法，要求整数部分不能大于13位，小数部分不能大于10位。"), errors(result, 4));
        assertEquals(Collections.singletonList("名称不能与系统通用属性名称相同：生效日期、失效日期、币别、频度、备注"), errors(result, 2));
        assertEquals(Collections.singletonList("最小输入值不符合小数位数限制。"), errors(result, 3));
        JsonObject saved = stored(result, "hsbs_bizitemprop").get(0).getAsJsonObject();
        // A01 is stored with code BSP_ plus its number, and its numeric minimum is reset to 0 and
        // flagged as null, as the type is text.
        assertEquals("BSP_A01", saved.get("propuniquecode").getAsString());
        assertEquals(0, saved.get("minvalue").getAsInt());
        assertEquals("1", saved.get("isminvalnull").getAsString());
    }
}
