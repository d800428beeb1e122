package com.ixtato.harmonizeunonov;

import java.util.Locale;

/**
 * Track times as minutes and seconds.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", e.g. 61000 as "1:01". */
    public static String format(int milliseconds) {
        // Integer division drops the fraction, and there is no hours field: 61999 gives "1:01",
        // 3661000 gives "61:01".
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
