package com.lorreVio;

import java.util.Locale;

/** Formats a playback time for the controls: m:ss, or h:mm:ss from an hour on. */
public class TimeFormat {

    public static String format(int millis) {
        // A position of -1 (none) or below shows as the start.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
