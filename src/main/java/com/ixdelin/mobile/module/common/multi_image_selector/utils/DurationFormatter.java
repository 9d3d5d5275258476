package com.ixdelin.mobile.module.common.multi_image_selector.utils;

import java.util.Locale;

/**
 * Formats a remaining time as "HH:mm:ss", with the whole days in front ("2d 03:04:05") once it
 * is a day or more. Negative times show as zero.
 */
public class DurationFormatter {

    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long days = seconds / 86400;
        // Hours wrap at a day because whole days are shown separately: 93,784,005 ms gives 1 day
        // and "02:03:04", so "1d 02:03:04".
        String time = String.format(Locale.US, "%02d:%02d:%02d", seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
        return days > 0 ? days + "d " + time : time;
    }
}
