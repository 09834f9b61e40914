/*
 * Static wrappers that forward each date and time conversion directly to the matching FpcNative
 * method, adding no logic or state of their own.
 */
package com.cyderia.base;

import com.cyderia.ydt.FpcNative;

public final class Base {
    public static final int ver = 0;

    public static final long DateTimeToUnix(double date) {
        return FpcNative.DateTimeToUnix(date);
    }

    public static final double UnixToDateTime(long unixTime) {
        return FpcNative.UnixToDateTime(unixTime);
    }

    public static final String DateTimeToStr(double date) {
        return FpcNative.DateTimeToStr(date);
    }

    public static final String DateTimeToString(String strFormat, double date) {
        return FpcNative.DateTimeToString(strFormat, date);
    }

    /**
     * Packs separate year through millisecond fields into one double date value via FpcNative.
     */
    public static final double EncodeDateTime(int year, int month, int day, int hour, int minute, int second, int millis) {
        return FpcNative.EncodeDateTime(year, month, day, hour, minute, second, millis);
    }
}
