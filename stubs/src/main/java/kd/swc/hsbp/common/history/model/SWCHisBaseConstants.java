package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the sibling module's versioned base data constants: the data statuses of versions in force ("1") or still to come ("2"). */
public class SWCHisBaseConstants {

    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
