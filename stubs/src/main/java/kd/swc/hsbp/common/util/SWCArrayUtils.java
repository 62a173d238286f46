package kd.swc.hsbp.common.util;

/** Stand-in for the sibling module's array utilities. */
public class SWCArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
