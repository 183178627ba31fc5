package com.mivorio.dev385961.app363563;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed tables store them: text in one fixed format (UTC), which also sorts as text.
 */
public final class DateUtils {
    private DateUtils() {
    }

    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatNow() {
        return newFormat().format(new Date());
    }

    /** Returns the date the text stands for, or null when it is not in the format. */
    public static Date parseDate(String dateStr) {
        try {
            return newFormat().parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }
}
