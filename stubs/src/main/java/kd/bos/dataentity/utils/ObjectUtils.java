/*
 * Treats null and empty collections, maps, object arrays or text as empty.
 */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the host platform's object utilities. */
public class ObjectUtils {

    public static boolean isEmpty(Object obj) {
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        }
        return obj == null || obj instanceof CharSequence && ((CharSequence) obj).length() == 0;
    }
}
