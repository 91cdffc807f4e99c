/*
 * Negative input is clamped to 0, and minutes are not wrapped into hours: 3725000 ms gives
 * "62:05".
 */
package com.pelreVan;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public class TimeFormat {
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
