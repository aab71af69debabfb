package com.garmeria.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the servers write them: UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
 */
public class DateUtil {

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static String toUtc(Date date) {
        return date == null ? null : format().format(date);
    }

    /**
     * Reads the server's text; the milliseconds may be missing. Returns null for unreadable text.
     */
    public static Date fromUtc(String text) {
        if (text == null) {
            return null;
        }
        try {
            return format().parse(text.contains(".") ? text : text.replace("Z", ".000Z"));
        } catch (Exception e) {
            return null;
        }
    }
}
