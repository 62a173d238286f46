package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.StringUtils;

/** Stand-in for the sibling module's text utilities, handing on to commons-lang3. */
public class SWCStringUtils {

    public static boolean equals(String left, String right) {
        return StringUtils.equals(left, right);
    }

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        return StringUtils.endsWithIgnoreCase(text, suffix);
    }

    public static int indexOfIgnoreCase(String text, String searched) {
        return StringUtils.indexOfIgnoreCase(text, searched);
    }
}
