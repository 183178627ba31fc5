package com.mivorio.dev385961.app363563;

import java.util.Locale;

/**
 * Formats a play position or a duration for the player's time labels.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from an hour on. */
    static String format(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
