package kd.bos.dataentity.utils;

import java.util.Objects;

/** Stand-in for the host platform's text utilities. */
public class StringUtils {

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
