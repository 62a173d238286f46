package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

/**
 * Stand-in for the sibling module's formula cache. A stored formula is a record of FORMULA_ENTITY:
 * its name, its expression text, and in "items" one row per item it uses ({uniquecode}).
 */
public class FormulaCacheUtils {

    public static final String FORMULA_ENTITY = "hsbp_formula";

    /** For each given uniquecode that some stored formula uses, the names of those formulas. */
    public static Map<String, Set<String>> checkItemIsUsedForFormula(List<String> uniqueCodes, String itemType) {
        Map<String, Set<String>> used = new HashMap<>();
        for (DynamicObject formula : Store.query(FORMULA_ENTITY)) {
            for (String uniqueCode : uniqueCodes) {
                if (uses(formula, uniqueCode)) {
                    used.computeIfAbsent(uniqueCode, code -> new TreeSet<>()).add(formula.getString("name"));
                }
            }
        }
        return used;
    }

    /** Whether the formula uses the item with that uniquecode. */
    public static boolean uses(DynamicObject formula, String uniqueCode) {
        return formula.getDynamicObjectCollection("items").stream()
                .anyMatch(item -> Objects.equals(item.getString("uniquecode"), uniqueCode));
    }
}
