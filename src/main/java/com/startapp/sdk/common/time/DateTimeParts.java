package com.startapp.sdk.common.time;

/**
 * The parts of an instant in the device's time zone; month runs from 1 to 12.
 */
public class DateTimeParts {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;
}
