/*
 * Converts between Unix seconds, epoch milliseconds, Date objects and formatted strings, and does
 * simple calendar arithmetic. Most formatting goes through formatDate, which fixes the zone to
 * GMT, so the duration helpers formatDuration and formatElapsed render a millisecond count as
 * clock fields. formatPattern, formatDay and parseDate use the device zone instead. Each
 * formatting call builds its own SimpleDateFormat, and no method keeps state between calls.
 */
package com.selnotec.xiquku.tool;

import android.annotation.SuppressLint;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({ "SimpleDateFormat"})
public class DateUtils {

    public String formatRelativeTime(int timestamp) {
        // Current time in whole seconds, the same unit as the timestamp argument.
        final long nowUnixTimestamp = (int) (new Date().getTime() / 1000L);
        final int agoSeconds = (int) (nowUnixTimestamp - timestamp);

        long timestampMs = timestamp * 1000L;
        // Under one day (86400 s) shows only the time of day, under 180 days month-day, and
        // anything older the full date, all in GMT. A future timestamp gives a negative age and
        // lands in the first branch. E.g. 7200 seconds ago gives "HH:mm".
        if (agoSeconds < 86400) {
            return formatDate(toDate(timestampMs), "HH:mm");
        } else if (agoSeconds < 86400 * 180) {
            return formatDate(toDate(timestampMs), "MM-dd");
        } else {
            return formatDate(toDate(timestampMs), "yyyy-MM-dd");
        }
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    public static String formatDate(Date date, String pattern) {
        DateFormat format = new SimpleDateFormat(pattern);
        // GMT keeps durations exact: 3,723,000 ms with "HH:mm:ss" gives 01:02:03 whatever the
        // device zone. Real timestamps come out as UTC wall time.
        format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return format.format(date);
    }

    public static String formatPattern(long millis, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(toDate(millis));
    }

    // Zero-pads to three digits: 5 gives "005", 42 gives "042", and 123 or more is unchanged.
    public static String padThree(int msec) {
        if (msec < 10) {
            return "00" + msec;
        } else if (msec < 100) {
            return "0" + msec;
        } else {
            return "" + msec;
        }
    }

    // Zero-pads to two digits: 7 gives "07", and 10 or more is unchanged.
    public static String padTwo(int sec) {
        if (sec < 10) {
            return "0" + sec;
        } else {
            return "" + sec;
        }
    }

    /**
     * 时间转日期
     * 
     * @param time 时间
     * @return
     */
    public static String formatDay(long time) {
        String value = "";
        // Zero or negative time gives "" rather than the epoch date.
        if (time <= 0) {
            return value;
        }
        try {
            value = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String formatMillis(long millis, String format) {
        return formatDate(new Date(millis), format);
    }

    /**
     * 按 step 选择格式输出时长
     * 
     * @param duration
     *            毫秒
     */
    public static String formatDuration(int step, long duration) {
        String format = "mm:ss";
        // At one hour or more, steps 0 and 2 use Chinese unit labels, 2 and 3 add milliseconds,
        // and any other step keeps HH:mm:ss. Under an hour the same steps drop the hour field,
        // except an unknown step, which still shows HH:mm:ss with 00 hours.
        if (duration >= DateUtils.MILLIS_PER_HOUR) {
            format = "HH:mm:ss";
            switch (step) {
                case 0:
                    format = "HH时mm分ss秒";
                    break;
                case 1:
                    format = "HH:mm:ss";
                    break;
                case 2:
                    format = "HH时mm分ss秒SSS毫秒";
                    break;
                case 3:
                    format = "HH:mm:ss:SSS";
                    break;
                default:
                    break;
            }

        } else {
            switch (step) {
                case 0:
                    format = "mm分ss秒";
                    break;
                case 1:
                    format = "mm:ss";
                    break;
                case 2:
                    format = "mm分ss秒SSS毫秒";
                    break;
                case 3:
                    format = "mm:ss:SSS";
                    break;
                default:
                    format = "HH:mm:ss";
                    break;
            }
        }

        // Formatted in GMT, so a duration of 90,500 with step 3 gives "01:30:500".
        return formatMillis(duration, format);
    }

    public static int currentUnixSeconds() {
        return (int) (new Date().getTime() / 1000L);
    }

    public static int toUnixSeconds(Date date) {
        return (int) (date.getTime() / 1000L);
    }

    public static String formatTimestamp(int timestamp, String pattern) {
        // timestamp is Unix seconds. Multiplying by 1000L widens it to long, so the product does
        // not overflow int.
        return formatDate(new Date(timestamp * 1000L), pattern);
    }

    public static Date parseMillis(String str) {
        // str must be epoch milliseconds in digits. Long.valueOf throws NumberFormatException on
        // anything else, including null.
        return new Date(Long.valueOf(str));
    }

    public static Date parseDate(String str, String patternStr) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(patternStr);
            // Parses in the device zone. Any failure, including a null string or an invalid
            // pattern, returns null.
            return dateFormat.parse(str);
        } catch (Exception ex) {
            return null;
        }
    }

    public static long currentMillis() {
        return new Date().getTime();
    }

    public static Long toMillis(Date date) {
        return date.getTime();
    }

    public static Date addYears(Date date, int years) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.YEAR, years);
        return calendar.getTime();
    }

    public static Date addMonths(Date date, int months) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Calendar.add carries into larger fields and clamps the day, so one month after the 31st
        // of January gives the last day of February. Negative amounts subtract.
        calendar.add(GregorianCalendar.MONTH, months);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(GregorianCalendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * Converts sqlTimestamp value to Unix timestamp and then format date using pattern
     * 
     * @param sqlTimestamp
     *            SQL timestamp value
     * @param pattern
     *            Format pattern
     * @return Formatted date.
     */
    public static String formatSqlTimestamp(Timestamp sqlTimestamp, String pattern) {
        return formatDate(new Date(sqlTimestamp.getTime()), pattern);
    }

    // One hour in milliseconds (3,600,000). formatDuration and formatElapsed switch to the
    // hour-bearing formats at or above it.
    private static final long MILLIS_PER_HOUR = 60L * 60L * 1000L;

    public static String formatElapsed(long millis) {
        // 3,599,999 ms gives 59:59 and 3,600,000 gives 01:00:00. Durations of 24 hours or more
        // wrap, because HH counts hours within a day only.
        if (millis >= MILLIS_PER_HOUR) {
            return formatMillis(millis, "HH:mm:ss");
        } else {
            return formatMillis(millis, "mm:ss");
        }
    }
}
