package com.mivorio.dev658544.app673735;

import java.util.Locale;

/**
 * Formats a track position for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 754000 gives "12:34". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
