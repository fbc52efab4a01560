/*
 * Formats a playback position in milliseconds as a clock string.
 */
package com.mivorio.dev619794.app683962;

import java.util.Locale;

final class TimeFormat {

    /** Milliseconds as m:ss, or as h:mm:ss from an hour. */
    static String format(int millis) {
        // Negative input counts as 0; for example 3,725,000 ms gives 3725 s and "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
