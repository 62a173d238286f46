package kd.swc.hsbp.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Stand-in for the sibling module's business item constants: the characters names may not hold. */
public class BizItemConstants {

    public static final List<String> SPECIAL_CHAR_LIST = Collections.unmodifiableList(Arrays.asList("[", "]", "【", "】"));
}
