package kd.swc.hsbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

/** Stand-in for the sibling module's object utilities. */
public class SWCObjectUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean equals(Object left, Object right) {
        return Objects.equals(left, right);
    }
}
