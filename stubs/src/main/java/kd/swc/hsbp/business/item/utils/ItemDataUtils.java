package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

/**
 * Stand-in for the sibling module's item data utilities: the rounding of a data-round record.
 * Its ids here: 1 rounds half up, 2 rounds up, 3 rounds down; any other id (none set) half up.
 */
public class ItemDataUtils {

    public static RoundingMode getRoundingMode(long dataRoundId) {
        if (dataRoundId == 2L) {
            return RoundingMode.UP;
        }
        if (dataRoundId == 3L) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }
}
