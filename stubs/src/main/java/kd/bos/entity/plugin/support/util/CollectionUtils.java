package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/** Stand-in for the host platform's collection utilities of the plug-in support package. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
