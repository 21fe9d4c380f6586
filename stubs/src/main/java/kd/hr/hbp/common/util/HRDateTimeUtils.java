// Stand-in for the HR platform's date helper: only the members this project calls.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** The current moment. */
    public static Date getNowDate() {
        return new Date();
    }

    /** True when a falls on a later calendar day than b; false when either is null. */
    public static boolean dayAfter(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return dayStart(a).after(dayStart(b));
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null or blank gives null. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                return parseDate(text, pattern);
            } catch (ParseException e) {
                // try the next, shorter pattern
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    private static Date dayStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
