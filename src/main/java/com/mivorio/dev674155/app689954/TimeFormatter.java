/*
 * Turns milliseconds into a clock string by integer division alone.
 */
package com.mivorio.dev674155.app689954;

import java.util.Locale;

/**
 * Formats a player time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Integer division drops leftover milliseconds. For example, 3725000 gives 3725 s: 1 h, 2
        // min and 5 s, so "1:02:05". 65000 gives "1:05", with the minutes unpadded.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
