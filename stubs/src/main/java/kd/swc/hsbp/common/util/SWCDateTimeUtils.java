package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Stand-in for the sibling module's date utilities. */
public class SWCDateTimeUtils {

    public static Date parseDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    /** Whether the day lies in [start, end]; a null end is open. */
    public static boolean isCover(Date day, Date start, Date end) {
        return !day.before(start) && (end == null || !day.after(end));
    }

    /** Whether [start1, end1] and [start2, end2] share a day; a null end is open. */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        return (end2 == null || !start1.after(end2)) && (end1 == null || !start2.after(end1));
    }
}
