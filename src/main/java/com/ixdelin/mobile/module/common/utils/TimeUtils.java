package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.res.Resources;

import com.ixdelin.mobile.module.live.R;

/**
 * Relative time texts such as "5 minutes ago".
 */
public class TimeUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * How long before now the moment then was (a broadcast's end): "just now" under a minute,
     * then minutes, hours, days, months and years. An unknown time (0 or less) gives "".
     */
    public static String getTimeText(Context context, long now, long then) {
        if (then <= 0) {
            return "";
        }
        Resources res = context.getResources();
        // A then in the future gives a negative diff, shown as "just now".
        long diff = now - then;
        if (diff < MINUTE) {
            return res.getString(R.string.common_time_just_now);
        }
        int id;
        long count;
        if (diff < HOUR) {
            id = R.plurals.common_time_minutes_ago;
            count = diff / MINUTE;
        } else if (diff < DAY) {
            id = R.plurals.common_time_hours_ago;
            count = diff / HOUR;
        } else if (diff < 30 * DAY) {
            id = R.plurals.common_time_days_ago;
            count = diff / DAY;
        } else if (diff < 365 * DAY) {
            id = R.plurals.common_time_months_ago;
            count = diff / (30 * DAY);
        } else {
            id = R.plurals.common_time_years_ago;
            count = diff / (365 * DAY);
        }
        // count is passed twice: once to choose the plural form, once to fill its number.
        return res.getQuantityString(id, (int) count, (int) count);
    }
}
