/*
 * The origins that a TimeInfo's TimeSource field can name.
 */
package com.startapp.networkTest.enums;

public enum TimeSources {
    GPS, NTP, Device
}
