package com.BrideFen;

/** Formats a playback position in seconds as m:ss. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int seconds) {
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
