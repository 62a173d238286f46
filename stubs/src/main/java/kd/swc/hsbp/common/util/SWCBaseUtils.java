package kd.swc.hsbp.common.util;

import java.util.Date;

/** Stand-in for the sibling module's base data utilities: the end date of an open-ended version. */
public class SWCBaseUtils {

    public static Date getMaxLoseEffectDate() {
        return SWCDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
    }
}
