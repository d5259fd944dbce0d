/*
 * Turns an epoch-millisecond instant into two text timestamps and into separate calendar fields,
 * all in the device's default time zone. Each call builds its own SimpleDateFormat or Calendar, so
 * no formatter state is shared between calls.
 */
package com.iab.omid.library.startapp;

import com.startapp.sdk.common.time.DateTimeParts;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats an instant in the device's time zone.
 */
public class TimeFormatter {
    /** The Tableau date-time form: 2026-12-17 22:05:09.042 */
    public static String formatTableau(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /** ISO 8601 with the offset: 2026-12-17T22:05:09.042+01:00 */
    public static String formatDateTime(long millis) {
        // The XXX pattern prints the zone offset with a colon between hours and minutes, or Z when
        // the offset is zero.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(millis));
    }

    public static DateTimeParts toDateTimeParts(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        DateTimeParts parts = new DateTimeParts();
        parts.year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so adding 1 gives the 1 to 12 range: January reads 0 and
        // is stored as 1.
        parts.month = calendar.get(Calendar.MONTH) + 1;
        parts.day = calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY runs 0 to 23, unlike the 12-hour HOUR field.
        parts.hour = calendar.get(Calendar.HOUR_OF_DAY);
        parts.minute = calendar.get(Calendar.MINUTE);
        parts.second = calendar.get(Calendar.SECOND);
        parts.millisecond = calendar.get(Calendar.MILLISECOND);
        return parts;
    }
}
