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

    private static final String PKG = "kd.swc.hsbs.opplugin.web.";

    @Test
    public void j01PayMethodSaveStoresNewAndRefusesEnabled() throws Exception {
        JsonObject result = run("{entity:'hsbs_paymethod', operation:'save', plugins:['" + PKG + "basedata.PayMethodSaveOp'],"
                + " records:[{id:0, number:'PM1', enable:'10'}, {id:5, number:'PM5', enable:'1', name:'changed'}],"
                + " store:{hsbs_paymethod:[{id:5, number:'PM5', enable:'1'}]}}");
        assertEquals(Collections.singletonList("数据不为待启用状态，不允许更新。"), errors(result));
        JsonArray rows = stored(result, "hsbs_paymethod");
        assertEquals(2, rows.size());
        assertEquals("PM1", rows.get(1).getAsJsonObject().get("number").getAsString());
        assertTrue(rows.get(1).getAsJsonObject().get("id").getAsLong() > 5);
        assertFalse(stored(result, "hsbs_paymethod", 5).has("name"));
    }

    @Test
    public void j02StandardItemSaveSetsCodeTrimsNameAndChecksArea() throws Exception {
        JsonObject result = run("{entity:'hsbs_standarditem', operation:'save', plugins:['" + PKG + "basedata.StandardItemSaveOp'],"
                + " records:[{id:0, number:'S01', name:'  Grade ', areatype:'2', country:{id:1}, biztype:',1,2,', fixeditem:'F1', enable:'10'},"
                + " {id:0, number:'S02', name:'Two', areatype:'1', biztype:',2,', enable:'10'},"
                + " {id:0, number:'S03', name:'Three', areatype:'2', country:null, biztype:',2,', enable:'10'}]}");
        assertEquals(Collections.singletonList("国家/地区类型为“指定”时国家/地区为必录信息，请录入国家/地区"), errors(result));
        JsonArray rows = stored(result, "hsbs_standarditem");
        assertEquals(2, rows.size());
        assertEquals("SD_S01", rows.get(0).getAsJsonObject().get("uniquecode").getAsString());
        assertEquals("Grade", rows.get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(rows.get(1).getAsJsonObject().get("fixeditem").isJsonNull());
    }

    @Test
    public void j02StandardItemRulesOnFixedItemNamesAndGeneralArea() throws Exception {
        JsonObject result = run("{entity:'hsbs_standarditem', operation:'submit', plugins:['" + PKG + "basedata.StandardItemSaveOp'],"
                + " records:[{id:0, number:'S1', name:'A', areatype:'1', biztype:',1,', enable:'10'},"
                + " {id:0, number:'S2', name:'B[1]', areatype:'1', biztype:',3,', enable:'10'},"
                + " {id:0, number:'S3', name:'C', areatype:'1', country:{id:1}, biztype:'2,3', fixeditem:'F', enable:'10'}]}");
        assertEquals(Arrays.asList("适用业务类型为“薪酬管理”时固定项目为必录信息，请录入固定项目", "名称不能包含特殊字符（[、]）",
                "国家/地区类型为“通用”时不允许填写国家/地区信息"), errors(result));
    }

    @Test
    public void j03StandardItemAuditEnables() throws Exception {
        JsonObject result = run("{entity:'hsbs_standarditem', operation:'audit', plugins:['" + PKG + "basedata.StandardItemAuditOp'],"
                + " records:[{id:9, enable:'10', status:'B'}], store:{hsbs_standarditem:[{id:9, enable:'10', status:'B'}]}}");
        JsonObject row = stored(result, "hsbs_standarditem", 9);
        assertEquals("1", row.get("enable").getAsString());
        assertEquals("C", row.get("status").getAsString());
    }

    @Test
    public void j04StandardItemDeleteOnlyPending() throws Exception {
        JsonObject result = run("{entity:'hsbs_standarditem', operation:'delete', plugins:['" + PKG + "basedata.StandardItemDelOp'],"
                + " records:[{id:9, enable:'10'}, {id:10, enable:'1'}],"
                + " store:{hsbs_standarditem:[{id:9, enable:'10'}, {id:10, enable:'1'}]}}");
        assertEquals(Collections.singletonList("只能删除待启用数据"), errors(result));
        assertNull(stored(result, "hsbs_standarditem", 9));
        assertEquals("1", stored(result, "hsbs_standarditem", 10).get("enable").getAsString());
    }

    @Test
    public void j05OpClsTypeSaveStoresStatusC() throws Exception {
        JsonObject result = run("{entity:'hsbs_opclstype', operation:'save', plugins:['" + PKG + "basedata.OpClsTypeStatusSaveOp'],"
                + " records:[{id:0, status:'A'}]}");
        assertEquals("C", stored(result, "hsbs_opclstype").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void j06EnumConfigSaveRefusesRepeatsAndEmptyEntries() throws Exception {
        JsonObject result = run("{entity:'hsbs_enumconfig', operation:'save', plugins:['" + PKG + "formula.EnumConfigSavaOp'],"
                + " records:[{id:0, entryentity:[{enumvalue:'1', enumname:'Yes'}, {enumvalue:'2', enumname:'No'}, {enumvalue:'3', enumname:''}, {enumvalue:'4', enumname:''}]},"
                + " {id:0, entryentity:[{enumvalue:'1', enumname:'Yes'}, {enumvalue:'1', enumname:'No'}]},"
                + " {id:0, entryentity:[{enumvalue:'1', enumname:'Yes'}, {enumvalue:'2', enumname:'Yes'}]},"
                + " {id:0, entryentity:[]}]}");
        assertEquals(Arrays.asList("值[1]重复，请检查!", "显示名称[Yes]重复，请检查!", "枚举分录不能为空"), errors(result));
        assertEquals(1, stored(result, "hsbs_enumconfig").size());
    }
}
