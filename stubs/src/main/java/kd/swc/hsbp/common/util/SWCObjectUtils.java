package kd.swc.hsbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;

/** Stand-in for the sibling module's object utilities. */
public class SWCObjectUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    /** Null-safe; two records are equal when their ids are. */
    public static boolean equals(Object left, Object right) {
        if (left instanceof DynamicObject && right instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) left).getPkValue(), ((DynamicObject) right).getPkValue());
        }
        return Objects.equals(left, right);
    }
}
