package kd.swc.hsbp.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;

/**
 * Stand-in for the sibling module's formula helper: carries renames of items into the stored
 * formulas (FormulaCacheUtils.FORMULA_ENTITY) that use them, where an item is written ".[name]".
 */
public class FormulaHelper {

    /** The entities of the items of each item type; business items include the attendance ones. */
    private static final Map<String, List<String>> ITEM_ENTITIES = new HashMap<>();

    static {
        ITEM_ENTITIES.put("SL", Collections.singletonList("hsbs_salaryitem"));
        ITEM_ENTITIES.put("SP", Collections.singletonList("hsbs_supportitem"));
        ITEM_ENTITIES.put("BS", Arrays.asList("hsbs_bizitem", "hsbs_attbizitem"));
        ITEM_ENTITIES.put("FT", Collections.singletonList("hsbs_fetchitem"));
    }

    /**
     * Compares the new names (by item id) with the stored ones. For each renamed item it gives
     * ".[old]" -> ".[new]", and puts ".[old]" -> the item's uniquecode into uniqueCodeRelMap.
     */
    public static Map<String, String> getChangeMap(Map<Long, String> dataMap, String itemType,
            Map<String, String> uniqueCodeRelMap) {
        Map<String, String> changeMap = new HashMap<>();
        if (dataMap.isEmpty()) {
            return changeMap;
        }
        List<DynamicObject> storedItems = new ArrayList<>();
        ITEM_ENTITIES.get(itemType).forEach(entity -> storedItems.addAll(Store.query(entity, new QFilter("id", "in", dataMap.keySet()))));
        for (DynamicObject stored : storedItems) {
            String oldName = stored.getString("name");
            String newName = dataMap.get(stored.getLong("id"));
            if (!Objects.equals(oldName, newName)) {
                String oldKey = String.format(Locale.ROOT, ".[%s]", oldName);
                changeMap.put(oldKey, String.format(Locale.ROOT, ".[%s]", newName));
                uniqueCodeRelMap.put(oldKey, stored.getString("uniquecode"));
            }
        }
        return changeMap;
    }

    /** Rewrites ".[old]" to ".[new]" in the expression of each stored formula that uses the renamed item. */
    public static void updateCalElementName(Map<String, String> changeMap, Map<String, String> uniqueCodeRelMap,
            String itemType) {
        for (DynamicObject formula : Store.query(FormulaCacheUtils.FORMULA_ENTITY)) {
            String expression = formula.getString("expression");
            for (Map.Entry<String, String> change : changeMap.entrySet()) {
                if (FormulaCacheUtils.uses(formula, uniqueCodeRelMap.get(change.getKey()))) {
                    expression = expression.replace(change.getKey(), change.getValue());
                }
            }
            if (!expression.equals(formula.getString("expression"))) {
                formula.set("expression", expression);
                Store.save(FormulaCacheUtils.FORMULA_ENTITY, formula);
            }
        }
    }
}
