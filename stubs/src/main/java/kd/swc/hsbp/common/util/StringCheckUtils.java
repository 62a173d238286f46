package kd.swc.hsbp.common.util;

/** Stand-in for the sibling module's checks of names and numbers. */
public class StringCheckUtils {

    /** Whether the name holds a square bracket, the characters formulas quote names with. */
    public static boolean checkNameIsContainSpecialChar(String name) {
        return name != null && (name.contains("[") || name.contains("]"));
    }
}
