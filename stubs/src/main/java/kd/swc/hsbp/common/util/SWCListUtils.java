package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.List;

/** Stand-in for the sibling module's list utilities. */
public class SWCListUtils {

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
